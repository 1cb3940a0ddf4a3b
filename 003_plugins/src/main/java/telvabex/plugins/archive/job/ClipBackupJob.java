/*
 * Copies or moves one clip to the archive service. run dispatches: a completed job does nothing, a
 * clip named "Clip not found" fails fatally, a folder completes at once, and a file goes to
 * ArchiveService.putObject with a BackupListener. The listener stores the returned archive key on
 * the clip and forwards progress. For a "Move" job, the listener turns the completion event into a
 * purge of the source clip, then a completion event that carries any purge error. archiveFolder is
 * package-visible and is also called by BulkBackupJob for folder children.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public class ClipBackupJob extends ClipArchiveJob {

    /**
     * Loads the clip by id from the context and uses the constructor that applies the stored
     * status code and description.
     */
    public static class BackupJobFactory implements JobFactory {
        @Override
        public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
                int userId, Integer clipId) throws Exception {
            ArchiveJobContext archiveJobContext = (ArchiveJobContext)jobContext;
            ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
            ServiceClip clip = archiveJobContext.getClip(clipId);
            return new ClipBackupJob(jobType, statusCode, statusDescription, archiveServiceConfig, clip, userId);
        }
    }

    public ClipBackupJob(String jobType, ArchiveServiceConfig archiveServiceConfig,
            ArchiveParameters archiveParameters, ServiceClip jobClip, int userId) {
        // The clip's params status starts as the default description for STATUS_CODE_QUEUED,
        // matching the queued status set after it.
        super(jobType, archiveServiceConfig, archiveParameters, jobClip, userId);
        // The clip params status starts as the default description for STATUS_CODE_QUEUED,
        // matching setStatus below.
        this.clip.getParams().setStatus(Job.JobHelper.getDefaultStatusDescription(jobType, Job.STATUS_CODE_QUEUED));
        ((ArchiveParameters)this.clip.getParams()).setNumArchives(archiveParameters.getNumArchives());
        this.setStatus(Job.STATUS_CODE_QUEUED);
    }

    public ClipBackupJob(String jobType, int statusCode, String statusDescription, ArchiveServiceConfig archiveServiceConfig,
            ServiceClip clip, int userId) {
        super(jobType, statusCode, statusDescription, archiveServiceConfig, clip, userId);
    }

    @Override
    public void run(JobContext jobContext, Service service, ServiceState serviceState) {
        // Any exception is reported as a JobError event; if that report throws, it is only
        // printed.
        try {
            archiveClip((ArchiveJobContext)jobContext, (ArchiveService)service, (ArchiveServiceState)serviceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    private void archiveClip(ArchiveJobContext jobContext, ArchiveService archiveService,
        ArchiveServiceState archiveServiceState) throws Exception {

        // Nothing to do if the job has already completed
        if (this.getStatusCode() == Job.STATUS_CODE_COMPLETE) {
            return;
        } else if (this.clip.getClipName().equals("Clip not found")) {
            JobError jobError = new JobError("Clip not found");
            jobError.isFatal(true);
            archiveService.jobProgressChanged(jobContext, this, new JobEvent(jobError));
        } else if (this.clip.isFolder()) {
            archiveFolder(jobContext, archiveService, archiveServiceState);
        } else  {
            archiveService.putObject(this, clip,
                new BackupListener(jobContext, archiveService, archiveServiceState));
        }
    }

    /**
     * Reports 100 and "Job complete" without any transfer. For "Move" it then purges the clip; a
     * purge error is only recorded in the job data and returned, not sent as an event here.
     */
    void archiveFolder(ArchiveJobContext jobContext, ArchiveService archiveService,
            ArchiveServiceState archiveServiceState) throws Exception {
        archiveService.jobProgressChanged(jobContext, this, new JobEvent(100));
        archiveService.jobProgressChanged(jobContext, this, new JobEvent("Job complete"));
        if (this.jobType.equals(TYPE_ARCHIVE)) {
            this.purgeClip(this.clip, jobContext, archiveServiceState);
        }
    }

    private class BackupListener implements ServiceJobListener {

        private ArchiveJobContext jobContext;
        private ArchiveService archiveService;
        private ArchiveServiceState archiveServiceState;

        public BackupListener(ArchiveJobContext jobContext, ArchiveService archiveService,
                ArchiveServiceState archiveServiceState) {
            this.jobContext = jobContext;
            this.archiveService = archiveService;
            this.archiveServiceState = archiveServiceState;
        }

        @Override
        public void keyUpdated(ServiceMediaFile serviceMediaFile, String key) {
            try {
                // The file is cast to ServiceClip, and failures are rethrown as a RuntimeException
                // to whoever calls the listener.
                jobContext.updateClipArchiveKey((ServiceClip)serviceMediaFile,
                        serviceMediaFile.getParams().getServiceType(), key);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
            }
        }

        @Override
        public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {
            try {
                // Only "Job complete" on a "Move" job is intercepted. The purge runs before
                // completion is reported, so the event carries the purge error, or null on
                // success. All other events, including completion of a "Copy", pass through
                // unchanged.
                if (jobEvent.getEventType().equals("Job complete")
                        && ClipBackupJob.this.jobType.equals(TYPE_ARCHIVE)) {
                    JobError purgeError = ClipBackupJob.this.purgeClip(ClipBackupJob.this.clip, jobContext, archiveServiceState);
                    archiveService.jobProgressChanged(jobContext, ClipBackupJob.this, new JobEvent("Job complete", purgeError));
                } else {
                    archiveService.jobProgressChanged(jobContext, ClipBackupJob.this, jobEvent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Failed to update archive backup progress for clip: " + ex.getMessage());
            }
        }

        @Override
        public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent) {
        }
    }
}
