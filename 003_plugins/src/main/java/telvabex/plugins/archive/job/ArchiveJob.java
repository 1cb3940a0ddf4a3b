/*
 * Keeps the shared state of copy, move and restore jobs, and of their bulk forms: timestamps,
 * status, progress, allocation and a JSON job-data map. The job-data map also holds control flags,
 * such as the not-ready message, the timeout marker and the purge result. setStatus always
 * rebuilds the status text from the job type and the code through Job.JobHelper, so the type must
 * be set before any status. Progress messages and notification payloads are derived from the job
 * type and status code. restoreDirectory and purgeClip report results through
 * ArchiveService.jobProgressChanged or record them in the job data.
 */
package telvabex.plugins.archive.job;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Abstract: run and the id accessors come from the Job contract and are left to subclasses, while
 * getId is already used here in notification payloads.
 */
public abstract class ArchiveJob implements Job {

    protected ArchiveServiceConfig archiveServiceConfig;
    protected String jobType;
    protected long dateCreated;
    protected long dateLastUpdated;
    protected String description;
    protected int priority = 0;
    protected int statusCode;
    protected String status;
    protected int percentComplete = 0;
    protected int userId;
    /**
     * Null for bulk jobs, which the constructor callers in BulkBackupJob leave without a clip;
     * notification payloads then omit "clipID".
     */
    protected Integer clipId = null;
    /**
     * Stays null in this class; ClipArchiveJob constructors assign it, and restoreDirectory
     * requires it to be set with ArchiveParameters params.
     */
    protected ServiceClip clip = null;
    protected Integer parentJobId = null;
    protected String allocatedToService = null;
    protected Long dateAllocated = null;
    /**
     * Replaced wholesale by setJobData but merged key by key by updateJobData, so values such as
     * the account identifier survive only the latter.
     */
    protected JSONObject jobData;
    /**
     * The job-type strings matched by isArchiveJob, isRestoreJob and getProgressMessage; both copy
     * types and both move types count as archive jobs.
     */
    static final public String TYPE_BACKUP = "Copy";
    static final public String TYPE_ARCHIVE = "Move";
    static final public String TYPE_RESTORE = "Restore";
    static final public String TYPE_BULK_BACKUP = "Bulk copy";
    static final public String TYPE_BULK_ARCHIVE = "Bulk move";
    static final public String TYPE_BULK_RESTORE = "Bulk restore";
    protected static final String JOB_DATA_PURGE_INFO = "Purge Info";
    protected static final String JOB_DATA_ACCOUNT_ID = "Account Identifier";

    /**
     * jobType is assigned before setStatus runs, because setStatus reads getJobType to build the
     * status text; the job starts queued with equal created and updated times.
     */
    public ArchiveJob(String jobType, String description, ArchiveServiceConfig archiveServiceConfig, int userId, Integer clipId) {
        this.jobType = jobType;
        this.archiveServiceConfig = archiveServiceConfig;
        this.dateCreated = System.currentTimeMillis();
        this.dateLastUpdated = this.dateCreated;
        this.description = description;
        this.userId = userId;
        this.clipId = clipId;
        this.jobData = new JSONObject();
        this.setStatus(Job.STATUS_CODE_QUEUED);
    }

    @Override
    public String getJobType() {
        return jobType;
    }

    @Override
    public boolean hasChildJobs() {
        return false;
    }

    @Override
    public String getServiceType() {
        return this.archiveServiceConfig.getType();
    }

    @Override
    public int getUserId() {
        return this.userId;
    }

    @Override
    public Integer getClipId() {
        return this.clipId;
    }

    @Override
    public ServiceClip getClip() {
        return this.clip;
    }

    @Override
    public void setParentJobId(Integer parentJobId) {
        this.parentJobId = parentJobId;
    }

    @Override
    public Integer getParentJobId() {
        return this.parentJobId;
    }

    @Override
    public void setJobData(JSONObject jobData) {
        this.jobData = jobData;
    }

    /**
     * Stored inside jobData under "Account Identifier", so it travels with the job data rather
     * than in a field.
     */
    public void setDataAccountIdentifier(String accountIdentifier) {
        jobData.put(JOB_DATA_ACCOUNT_ID, accountIdentifier);
    }

    public String getDataAccountIdentifier() {
        return jobData.getString(JOB_DATA_ACCOUNT_ID);
    }

    /**
     * Merges entries into the existing map: keys present in both take the incoming value, and keys
     * absent from the argument are kept.
     */
    @Override
    public void updateJobData(JSONObject jobData) {
        for(Map.Entry<String, Object> jobDataEntry : jobData.entrySet()) {
            this.jobData.put(jobDataEntry.getKey(), jobDataEntry.getValue());
        }
    }

    @Override
    public JSONObject getJobData() {
        return jobData;
    }

    @Override
    public void setDateCreated(long timestamp) {
        this.dateCreated = timestamp;
    }

    @Override
    public long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateLastUpdated(long timestamp) {
        this.dateLastUpdated = timestamp;
    }

    @Override
    public long getDateLastUpdated() {
        return dateLastUpdated;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public void setStatus(int statusCode) {
        // Empty description and error text; the status string is still regenerated for the current
        // job type.
        setStatus(statusCode, "", "");
    }

    @Override
    public void setStatus(int statusCode, String statusDescription, String errorMessage) {
        this.statusCode = statusCode;
        this.status = Job.JobHelper.generateStatusDetails(getJobType(), statusCode, statusDescription, errorMessage);
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    @Override
    public int getPercentComplete() {
        return percentComplete;
    }

    @Override
    public void setAllocatedToService(String uid) {
        allocatedToService = uid;
    }

    @Override
    public String getAllocatedToService() {
        return allocatedToService;
    }

    @Override
    public void setDateAllocated(Long timestamp) {
        this.dateAllocated = timestamp;
    }

    @Override
    public Long getDateAllocated() {
        return dateAllocated;
    }

    /**
     * isReadyToRun() reads only the presence of "notReadyMessage", so the key and the status must
     * change together. Not ready sets STATUS_CODE_WAITING with the message as error text. Ready
     * removes the key and returns to STATUS_CODE_QUEUED.
     */
    @Override
    public void isReadyToRun(boolean readyToRun, String message) {
        if (readyToRun == false) {
            this.setStatus(Job.STATUS_CODE_WAITING, "", message);
            getJobData().put("notReadyMessage", message);
        } else {
            getJobData().remove("notReadyMessage");
            this.setStatus(Job.STATUS_CODE_QUEUED);
        }
    }

    @Override
    public boolean isReadyToRun() {
        return !getJobData().containsKey("notReadyMessage");
    }

    @Override
    public boolean hasTimedOut() {
        // Only the exact value "yes" under "Waiting for completion" counts; a missing key falls
        // back to "" and gives false.
        return getJobData().getString("Waiting for completion", "").equals("yes");
    }

    @Override
    public String getProgressMessage(int percentProgress) {
        // Values of 100 or more take the finished wording. For example, a "Move" job at 40 gives
        // "Moving (40%)" and a "Copy" job at 100 gives "Copied". Any other job type falls through
        // both switches to "".
        if (percentProgress < 100) {
            switch (this.getJobType()) {
                case ArchiveJob.TYPE_BACKUP:
                case ArchiveJob.TYPE_BULK_BACKUP:
                    return "Copying (" + percentProgress + "%)";
                case ArchiveJob.TYPE_ARCHIVE:
                case ArchiveJob.TYPE_BULK_ARCHIVE:
                    return "Moving (" + percentProgress + "%)";
                case ArchiveJob.TYPE_RESTORE:
                case ArchiveJob.TYPE_BULK_RESTORE:
                    return "Restoring (" + percentProgress + "%)";
            }
        } else {
            switch (this.getJobType()) {
                case ArchiveJob.TYPE_BACKUP:
                case ArchiveJob.TYPE_BULK_BACKUP:
                    return "Copied";
                case ArchiveJob.TYPE_ARCHIVE:
                case ArchiveJob.TYPE_BULK_ARCHIVE:
                    return "Moved";
                case ArchiveJob.TYPE_RESTORE:
                case ArchiveJob.TYPE_BULK_RESTORE:
                    return "Restored";
            }
        }
        return "";
    }

    public boolean isArchiveJob() {
        // Copy and move types, single or bulk; ClipArchiveJob uses this to choose "to" versus
        // "from" and to decide which dates to update.
        return (this.jobType.equals(ArchiveJob.TYPE_BACKUP) || this.jobType.equals(ArchiveJob.TYPE_ARCHIVE)
                || this.jobType.equals(ArchiveJob.TYPE_BULK_BACKUP)
                || this.jobType.equals(ArchiveJob.TYPE_BULK_ARCHIVE));
    }

    public boolean isRestoreJob() {
        return (this.jobType.equals(ArchiveJob.TYPE_RESTORE)
                || this.jobType.equals(ArchiveJob.TYPE_BULK_RESTORE));
    }

    public String getDefaultStatusDescription() {
        return Job.JobHelper.getDefaultStatusDescription(getJobType(), getStatusCode());
    }

    /**
     * An existing directory is left untouched and goes straight to completion. A new directory
     * gets its modified time set to the clip's last-archived date. On a creation failure, an error
     * event is sent and no completion events follow.
     */
    protected static void restoreDirectory(String directoryPath, ArchiveJobContext jobContext,
            ArchiveService archiveService, ArchiveJob job) throws Exception {
        if (!Files.exists(Paths.get(directoryPath))) {
            try {
                Files.createDirectories(Paths.get(directoryPath));
                long dateLastArchived = ((ArchiveParameters)job.clip.getParams()).getDateLastArchivedInMillis();
                Files.setLastModifiedTime(Paths.get(directoryPath), FileTime.fromMillis(dateLastArchived));
            } catch (Exception ex) {
                ex.printStackTrace();
                archiveService.jobProgressChanged(jobContext, job,
                        new JobEvent(new JobError("Failed to create directory '" + directoryPath + "': "
                                + ex.getMessage())));
                return;
            }
        }
        // Progress 100 is reported before the "Job complete" event, the same order archiveFolder
        // uses.
        archiveService.jobProgressChanged(jobContext, job, new JobEvent(100));
        archiveService.jobProgressChanged(jobContext, job, new JobEvent("Job complete"));
    }

    /**
     * Returns null on success. On a failed result only the first listed error is kept; any
     * Throwable from the context becomes a JobError. Failures are logged and stored as "Purge
     * failed: ..." under "Purge Info" in the job data.
     */
    public JobError purgeClip(ServiceClip clip, ArchiveJobContext jobContext, ArchiveServiceState archiveServiceState) throws Exception {
        JobError purgeError = null;
        try {
            OperationResult purgeResult = jobContext.purgeClip(clip, archiveServiceState, this);
            if (!purgeResult.getSuccess()) {
                purgeError = purgeResult.getErrors().get(0);
            }
        } catch (Throwable thr) {
            purgeError = new JobError(thr);
        }
        if (purgeError != null) {
            archiveServiceState.getConfig().debug("ArchiveJob", "purgeClip", "Purge failed, error: " + purgeError.getMessage());
            jobData.put(JOB_DATA_PURGE_INFO, "Purge failed: " + purgeError.getMessage());
        }
        return purgeError;
    }

    @Override
    public JSONObject getProgressNotificationDetails(int percentComplete) {
        // "percentage" is added only when the message contains "%". For the known types that means
        // below 100, so a "Copy" job at 100 sends "Copied" with no percentage key.
        JSONObject details = new JSONObject();
        String progressMessage = this.getProgressMessage(percentComplete);
        details.put("type", "archive.job.progress");
        details.put("jobID", this.getId());
        if (this.getClipId() != null) {
            details.put("clipID", this.getClipId());
        }
        details.put("action", this.getDescription());
        details.put("message", progressMessage);
        if (progressMessage.contains("%")) {
            details.put("percentage", percentComplete);
        }

        return details;
    }

    @Override
    public JSONObject getStatusNotificationDetails() {
        JSONObject details = new JSONObject();
        details.put("type", "archive.job.status");
        details.put("jobID", this.getId());
        if (this.getClipId() != null) {
            details.put("clipID", this.getClipId());
        }
        details.put("jobType", this.getJobType());
        details.put("jobDesc", this.getDescription());
        // True whenever a parent id has been set, which ClipArchiveJob.setParent does for child
        // clip jobs.
        details.put("isChildJob", this.getParentJobId() != null);
        details.put("statusCode", this.getStatusCode());
        details.put("statusShortDesc", this.getDefaultStatusDescription());
        return details;
    }

    /**
     * Only a single running move qualifies. Bulk moves never do.
     */
    public boolean isMoveRunning() {
        return (this.getJobType().equals(TYPE_ARCHIVE) && this.getStatusCode() == Job.STATUS_CODE_RUNNING);
    }
}
