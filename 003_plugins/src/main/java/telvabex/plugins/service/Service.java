package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A service that runs jobs. Jobs report their events back through jobProgressChanged.
 */
public interface Service {

    void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception;

    // Checks the service can reach its storage; an empty object means it can.
    JSONObject verifyService() throws ServiceException;

    void close() throws Exception;
}
