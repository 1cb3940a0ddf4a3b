package telvabex.plugins.job;

/**
 * Rebuilds a job of one job type from its stored status.
 */
public interface JobFactory
{
    Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
                  int userId, Integer clipId) throws Exception;
}
