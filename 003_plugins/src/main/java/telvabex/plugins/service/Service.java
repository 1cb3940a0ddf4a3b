package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobEvent;

/**
 * A service that runs jobs. Jobs report their events back through jobProgressChanged.
 */
public interface Service {

    void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception;

    void close() throws Exception;
}
