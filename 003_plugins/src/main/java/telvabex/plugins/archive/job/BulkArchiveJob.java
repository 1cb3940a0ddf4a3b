/*
 * Represents one batch transfer as a parent job whose work is done by its child clip jobs. It
 * reports that it has children, names itself after the first child's destination, and leaves the
 * clip-specific overrides empty. The nested listener receives the service's per-file reports and
 * routes each one to the child job holding that file, looked up through a map from source media ID
 * to job ID. For a completed child of the archive job type, it first purges that child's clip and
 * then reports the completion with the purge result.
 */
package telvabex.plugins.archive.job;

import java.util.Map;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Parent job of a batch of clip jobs, transferred in one call to the service. It has no clip of
 * its own; its children carry the clips and their status.
 */
public abstract class BulkArchiveJob extends ArchiveJob {

    /**
     * Backs the overridden `setId` and `getId`.
     */
    protected int id;

    public BulkArchiveJob(String jobType, String description, ArchiveServiceConfig archiveServiceConfig, int userId) {
        super(jobType, description, archiveServiceConfig, userId, null);
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean hasChildJobs() {
        // Always true, since the batch's files and status live in its child jobs.
        return true;
    }

    /**
     * Names the batch after its first child's destination, e.g. "Bulk copy of 3 files to S/A".
     */
    public void updateDescription(ServiceClip firstChildClip, int numFiles) {
        // The first child's params must be `ArchiveParameters` with non-null account identifier
        // and grouping. For example, service "S", account "A" and empty grouping give "S/A", so
        // jobType "Bulk copy", 3 files and an archive job give "Bulk copy of 3 files to S/A"; one
        // file gives "file", and a non-archive job uses "from".
        ArchiveParameters params = (ArchiveParameters)firstChildClip.getParams();
        String destination = params.getServiceName()
                + (!params.getAccountIdentifier().isEmpty() ? '/' + params.getAccountIdentifier() : "")
                + (!params.getGrouping().isEmpty() ? '/' + params.getGrouping() : "");
        setDescription(jobType + " of " + numFiles + " file" + (numFiles != 1 ? "s" : "")
                + (isArchiveJob() ? " to " : " from ") + destination);
    }

    /**
     * Left empty because the batch has no clip whose media parameters could change.
     */
    @Override
    public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) {
    }

    @Override
    public JSONObject getClipSourceMediaJson() {
        return new JSONObject();
    }

    /**
     * Passes what the service reports for each file on to the child job holding that file, found
     * by source media ID. A completed move child has its local file purged first.
     */
    public static class BulkTransferListener implements ServiceJobListener {
        private ArchiveJobContext jobContext;
        private ArchiveService archiveService;
        private ArchiveServiceState archiveServiceState;
        private Map<Integer, Integer> sourceMediaIDsToJobIDs;

        public BulkTransferListener(ArchiveJobContext jobContext, ArchiveService archiveService,
                ArchiveServiceState archiveServiceState, Map<Integer, Integer> sourceMediaIDsToJobIDs) {
            this.jobContext = jobContext;
            this.archiveService = archiveService;
            this.archiveServiceState = archiveServiceState;
            this.sourceMediaIDsToJobIDs = sourceMediaIDsToJobIDs;
        }

        @Override
        public void keyUpdated(ServiceMediaFile serviceMediaFile, String key) {
            try {
                // The file must be a `ServiceClip`; any failure is rethrown unchecked with its
                // message.
                jobContext.updateClipArchiveKey((ServiceClip)serviceMediaFile, serviceMediaFile.getParams().getServiceType(), key);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
            }
        }

        @Override
        public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {
            try {
                // A file with no mapped job ID, or whose job is no longer found, is ignored.
                Integer childJobID = sourceMediaIDsToJobIDs.get(serviceMediaFile.getSourceMediaID());
                Job childJob = (childJobID != null) ? jobContext.getJob(childJobID) : null;
                if (childJob == null) {
                    return;
                }
                // Only a complete event for a child of archive job type purges the child's clip;
                // the event is then replaced by a complete event carrying the purge's error.
                if (jobEvent.getEventType().equals(JobEvent.TYPE_COMPLETE) && childJob.getJobType().equals(TYPE_ARCHIVE)) {
                    JobError purgeError = ((ArchiveJob)childJob).purgeClip(childJob.getClip(), jobContext, archiveServiceState);
                    jobEvent = new JobEvent(JobEvent.TYPE_COMPLETE, purgeError);
                }
                // The service is given the child job, not this batch, so the child's status is the
                // one updated.
                archiveService.jobProgressChanged(jobContext, childJob, jobEvent);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to update bulk transfer progress: " + ex.getMessage());
            }
        }

        @Override
        public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent) {
            // Each file is routed on its own; a `RuntimeException` for one file stops the files
            // after it.
            for (ServiceMediaFile serviceMediaFile : serviceMediaFiles) {
                progressChanged(serviceMediaFile, jobEvent);
            }
        }
    }
}
