/*
 * Restores every clip of a bulk restore in one service call. run casts the context, service and
 * state to their archive types and calls restoreClips. restoreClips pages through the child clip
 * restore jobs and collects their clips, then has the service fetch them all at once, resuming an
 * earlier transfer when the service can. Any exception is printed and reported to the service as a
 * job error event.
 */
package telvabex.plugins.archive.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

/**
 * Parent job for a bulk restore: its child clips are fetched in one call to the service.
 */
public class BulkRestoreJob extends BulkArchiveJob {

    public BulkRestoreJob(ArchiveServiceConfig archiveServiceConfig, int userId) {
        super(TYPE_BULK_RESTORE, TYPE_BULK_RESTORE + " from " + archiveServiceConfig.getName(), archiveServiceConfig, userId);
    }

    @Override
    public void run(JobContext jobContext, Service service, ServiceState serviceState) {
        try {
            restoreClips((ArchiveJobContext)jobContext, (ArchiveService)service, (ArchiveServiceState)serviceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // Reporting the error can fail too; that failure is only printed, so run itself
                // never throws.
                service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    private void restoreClips(ArchiveJobContext jobContext, ArchiveService archiveService,
            ArchiveServiceState archiveServiceState) throws Exception {
        // A completed job returns here, so running it again does not fetch the clips a second
        // time.
        if (this.getStatusCode() == Job.STATUS_CODE_COMPLETE)
            return;
        // The TreeMap is keyed by job ID, so values() gives the service the clips in ascending job
        // order.
        Map<Integer, ServiceMediaFile> jobIdToRestorables = new TreeMap<Integer, ServiceMediaFile>();
        // The listener uses this map to get back from the source media ID of a transfer to the
        // child job to update; two clips with the same source media ID keep only the later job.
        Map<Integer, Integer> sourceMediaIDsToJobIDs = new HashMap<Integer, Integer>();
        int offset = 0;
        final int jobsPerPage = 50;
        List<Job> jobs;
        // Reads pages at offsets 0, 50, 100 and so on until a page is empty; for example, 120
        // children take pages of 50, 50 and 20, and then one more call that returns nothing.
        do {
            jobs = jobContext.findChildJobs(this.getId(), offset, jobsPerPage);
            for (Job job : jobs) {
                // Every child is cast to ClipRestoreJob; a child of any other type throws
                // ClassCastException, which run reports as a job error.
                ClipRestoreJob clipRestoreJob = (ClipRestoreJob)job;
                jobIdToRestorables.put(job.getId(), clipRestoreJob.getClip());
                sourceMediaIDsToJobIDs.put(clipRestoreJob.getClip().getSourceMediaID(), clipRestoreJob.getId());
            }
            offset += jobsPerPage;
        } while (jobs.size() > 0);

        BulkArchiveJob.BulkTransferListener listener = new BulkArchiveJob.BulkTransferListener(jobContext, archiveService, archiveServiceState, sourceMediaIDsToJobIDs);
        if (!archiveService.canResume(this)) {
            archiveService.getObjects(this, jobIdToRestorables.values(), listener);
        } else {
            archiveService.resumeGetObjects(this, jobIdToRestorables.values(), listener);
        }
    }
}
