package telvabex.plugins.service;

import telvabex.plugins.job.JobContext;

/**
 * The state of a service: its config, as loaded from the host, and the job context built on it.
 */
public interface ServiceState {

    ServiceConfig getConfig();

    // Reloads the config from the host.
    void load() throws ServiceException;

    // Saves the config to the host.
    void save() throws ServiceException;

    JobContext createJobContext() throws Exception;
}
