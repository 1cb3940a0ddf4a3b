package telvabex.plugins.service;

import telvabex.plugins.job.JobEvent;

/**
 * Receives what a service reports while it transfers media files for a job.
 */
public interface ServiceJobListener {

    void keyUpdated(ServiceMediaFile serviceMediaFile, String key);

    void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent);

    void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent);
}
