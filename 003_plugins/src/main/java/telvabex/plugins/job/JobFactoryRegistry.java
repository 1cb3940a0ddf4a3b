/*
 * Keeps one rebuilding factory per job type in a static map; JobContext.createJob calls
 * isRegistered first and skips jobs whose type has no factory.
 */
package telvabex.plugins.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Job factories keyed by job type.
 */
public class JobFactoryRegistry
{
    private static final Map<String, JobFactory> factories = new ConcurrentHashMap<String, JobFactory>();

    public static void register(String jobType, JobFactory jobFactory)
    {
        factories.put(jobType, jobFactory);
    }

    public static boolean isRegistered(String jobType)
    {
        return factories.containsKey(jobType);
    }

    public static Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
                                int userId, Integer clipId) throws Exception
    {
        // The type must be registered: for an unknown type factories.get returns null and this
        // line throws NullPointerException.
        return factories.get(jobType).createJob(jobContext, jobType, statusCode, statusDescription, userId, clipId);
    }
}
