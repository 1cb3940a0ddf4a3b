package telvabex.plugins.archive;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;

/**
 * A service that stores media files in an archive and fetches them back, reporting progress to
 * the listener.
 */
public interface ArchiveService extends Service
{
    void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ServiceJobListener listener);

    void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ServiceJobListener listener);

    void putObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener);

    void getObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener);

    // True when a bulk transfer the job started before can be resumed.
    boolean canResume(ArchiveJob archiveJob);

    void resumePutObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener);

    void resumeGetObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener);
}
