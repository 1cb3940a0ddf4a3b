/*
 * Runs a bulk copy or move by paging through its child ClipBackupJobs. Folder children are
 * completed at once; every file clip is gathered and passed to ArchiveService in a single
 * putObjects or resumePutObjects call. That call is given a BulkTransferListener along with a map
 * from source media ID to child job ID. The factory builds the job from the context's
 * configuration, type and user only.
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
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public class BulkBackupJob extends BulkArchiveJob {

    /**
     * statusCode, statusDescription and clipId are ignored here; the description is rebuilt by the
     * constructor.
     */
    public static class BulkBackupJobFactory implements JobFactory {
        @Override
        public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
                int userId, Integer clipId) throws Exception {
            ArchiveJobContext archiveJobContext = (ArchiveJobContext)jobContext;
            ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
            return new BulkBackupJob(jobType, archiveServiceConfig, userId);
        }
    }

    public BulkBackupJob(String jobType, ArchiveServiceConfig archiveServiceConfig, int userId) {
        // The description is the type plus the service name, for example "Bulk copy" with a
        // service named "Vault" gives "Bulk copy to Vault".
        super(jobType, jobType + " to " + archiveServiceConfig.getName(), archiveServiceConfig, userId);
    }

    @Override
    public void run(JobContext jobContext, Service service, ServiceState serviceState) {
        // Any exception is turned into a JobError event; if reporting that event also throws, it
        // is only printed.
        try {
            archiveClips((ArchiveJobContext)jobContext, (ArchiveService)service, (ArchiveServiceState)serviceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    private void archiveClips(ArchiveJobContext jobContext, ArchiveService archiveService,
            ArchiveServiceState archiveServiceState) throws Exception {
        jobContext.getArchiveServiceConfig().debug("BulkBackupJob", "archiveClips", "Parent job ID = " + this.getId());
        // Nothing to do if the job has already completed
        if (this.getStatusCode() == Job.STATUS_CODE_COMPLETE)
            return;
        // A TreeMap keyed by child job id, so the clips reach putObjects in ascending job-id
        // order.
        Map<Integer, ServiceMediaFile> jobIdToArchivables = new TreeMap<Integer, ServiceMediaFile>();
        // Keyed by source media ID, so two children with the same source media ID keep only the
        // later child's job id.
        Map<Integer, Integer> sourceMediaIDsToJobIDs = new HashMap<Integer, Integer>();
        int offset = 0;
        final int jobsPerPage = 50;
        List<Job> jobs;
        // Fetches 50 children at a time and stops at the first empty page. For example, 120
        // children take calls at offsets 0, 50, 100 and 150, and the last returns nothing.
        do {
            jobs = jobContext.findChildJobs(this.getId(), offset, jobsPerPage);
            for (Job job : jobs) {
                // Each child must be a ClipBackupJob, otherwise the cast throws and run reports
                // the failure as a JobError.
                ClipBackupJob clipBackupJob = (ClipBackupJob)job;
                if (clipBackupJob.getClip().isFolder()) {
                    // Folders report completion, and purge for "Move", right away, so they are
                    // kept out of both maps and the transfer.
                    clipBackupJob.archiveFolder(jobContext, archiveService, archiveServiceState);
                } else {
                    jobIdToArchivables.put(job.getId(), clipBackupJob.getClip());
                    sourceMediaIDsToJobIDs.put(clipBackupJob.getClip().getSourceMediaID(), clipBackupJob.getId());
                }
            }
            offset += jobsPerPage;
        } while (jobs.size() > 0);

        jobContext.getArchiveServiceConfig().debug("BulkBackupJob", "archiveClips", "num archivables = " +
                jobIdToArchivables.size());
        // The transfer is still started when no file clips were found, with an empty collection.
        if (!archiveService.canResume(this)) {
            archiveService.putObjects(this, jobIdToArchivables.values(),
                new BulkArchiveJob.BulkTransferListener(jobContext, archiveService, archiveServiceState, sourceMediaIDsToJobIDs));
        } else {
            archiveService.resumePutObjects(this, jobIdToArchivables.values(),
                new BulkArchiveJob.BulkTransferListener(jobContext, archiveService, archiveServiceState, sourceMediaIDsToJobIDs));
        }
    }
}
