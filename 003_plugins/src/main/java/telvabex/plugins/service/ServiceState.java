package telvabex.plugins.service;

import telvabex.plugins.job.JobContext;

/**
 * The state of a service: its config, loaded from and saved to the host, and the job context
 * built on it.
 */
public interface ServiceState {

    ServiceConfig getConfig();

    void load() throws ServiceException;

    void save() throws ServiceException;

    JobContext createJobContext() throws Exception;
}
