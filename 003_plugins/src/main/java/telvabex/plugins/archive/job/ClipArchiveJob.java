/*
 * Base for single-clip archive and restore jobs, binding each job to a ServiceClip whose
 * ArchiveParameters hold the job id, user id, parent id, dates and history. One constructor builds
 * a new job by copying the clip's identity and attaching the given parameters with job id 0. The
 * other wraps a clip as given and applies a stored status, and the ClipBackupJob factory uses it.
 * The id and user id are read from and written to the clip's parameters, not fields.
 * reviseClipMediaParameters updates dates, counters and history on status changes;
 * getClipSourceMediaJson reports an archive status plus the metadata.
 */
package telvabex.plugins.archive.job;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ClipArchiveJob extends ArchiveJob {

    public ClipArchiveJob(String jobType, ArchiveServiceConfig archiveServiceConfig,
            ArchiveParameters archiveParameters, ServiceClip jobClip, int userId) {
        super(jobType, "", archiveServiceConfig, userId, jobClip.getClipID());
        // Copies the clip's identity fields into a new ServiceClip; its initial parameters are
        // replaced at the end of this constructor by the caller's archiveParameters object, which
        // is modified, not copied.
        this.clip = new ServiceClip(clipId, jobClip.getClipSeqNo(), jobClip.getClipName(), jobClip.getClipType(),
                jobClip.getSourceMediaID(), jobClip.getMediaPath(), jobClip.getMD5(),
                new ArchiveParameters(archiveServiceConfig.getType()));
        // The file size goes into the job data under "File size", alongside any other job-data
        // keys.
        JSONObject jsonFileSize = new JSONObject();
        jsonFileSize.put("File size", jobClip.getFileSize());
        this.updateJobData(jsonFileSize);
        archiveParameters.setUserId(userId);
        // Job id 0 until setId stores the real id, since getId reads it from these parameters.
        archiveParameters.setJobId(0);
        this.clip.setParams(archiveParameters);
        this.updateDescription();
    }

    public ClipArchiveJob(String jobType, int statusCode, String statusDescription,
            ArchiveServiceConfig archiveServiceConfig, ServiceClip clip, int userId) {
        super(jobType, "", archiveServiceConfig, userId, clip.getClipID());
        this.clip = clip;
        this.clip.getParams().setUserId(userId);
        // The size is added only when "File size" is missing, so an existing value is kept.
        if (!this.getJobData().containsKey("File size")) {
            JSONObject jsonFileSize = new JSONObject();
            jsonFileSize.put("File size", clip.getFileSize());
            this.updateJobData(jsonFileSize);
        }
        // Replaces the queued status set by the ArchiveJob constructor with the stored code and
        // description.
        this.setStatus(statusCode, statusDescription, "");
        this.updateDescription();
    }

    public void updateDescription() {
        ArchiveParameters clipArchiveParams = (ArchiveParameters)this.clip.getParams();
        // Each optional part is appended with a "/" only when it is non-empty, and it must not be
        // null because isEmpty is called on it. For example, service "Vault", account "acct" and
        // empty grouping give "Vault/acct". The description is then Copy "clip1" to Vault/acct, or
        // Restore "clip1" from Vault/acct.
        String jobDestination = clipArchiveParams.getServiceName()
                + ((!clipArchiveParams.getAccountIdentifier().isEmpty()) ?
                        '/' + clipArchiveParams.getAccountIdentifier() : "")
                + ((!clipArchiveParams.getGrouping().isEmpty()) ? '/' + clipArchiveParams.getGrouping() : "");
        String direction = this.isArchiveJob() ? " to " : " from ";
        this.setDescription(this.jobType + " \"" + this.clip.getClipName() + '"' + direction + jobDestination);
    }

    @Override
    public ServiceClip getClip() {
        return this.clip;
    }

    @Override
    public int getUserId() {
        return this.clip.getParams().getUserId();
    }

    @Override
    public JSONObject getJobData() {
        return this.jobData;
    }

    /**
     * The id lives in the clip's parameters, so it is visible wherever the clip's params are read.
     */
    @Override
    public void setId(int id) {
        this.clip.getParams().setJobId(id);
    }

    @Override
    public int getId() {
        return this.clip.getParams().getJobId();
    }

    /**
     * A null parent is ignored; otherwise the parent id is stored both on the job and in the
     * clip's parameters.
     */
    public void setParent(Job parent) {
        if (parent != null) {
            this.setParentJobId(parent.getId());
            this.clip.getParams().setParentJobId(parent.getId());
        }
    }

    @Override
    public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) throws Exception {
        ArchiveParameters params = (ArchiveParameters)this.clip.getParams();
        long nowInMillis = Calendar.getInstance().getTimeInMillis();
        params.setDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(nowInMillis));
        if (statusChanged && this.getStatusCode() == Job.STATUS_CODE_COMPLETE) {
            if (this.isArchiveJob()) {
                params.setDateLastArchived(params.getDate());
                params.setNumArchives(params.getNumArchives() + 1);
                params.isDeleted(false);
            } else if (this.isRestoreJob()) {
                params.setDateLastRestored(params.getDate());
            }
        } else if (statusChanged && this.getStatusCode() == Job.STATUS_CODE_QUEUED) {
            params.setPurgeError("");
        }
        // The location is read before the history entry is added and written back afterwards, so
        // it ends as it was before addHistoryEntry.
        String location = params.getLocation();
        String update = this.getDefaultStatusDescription() + " to "
                + (this.isArchiveJob() ? params.getLocation() : params.getRestoreLocation());
        params.addHistoryEntry(params.getDate(), userName, update, errorMsg);
        params.setLocation(location);
        // Saved only after the history entry is added, and only when an archive job has just
        // changed to STATUS_CODE_COMPLETE.
        if (statusChanged && this.isArchiveJob() && this.getStatusCode() == Job.STATUS_CODE_COMPLETE) {
            params.saveLastArchived();
        }
    }

    @Override
    public JSONObject getClipSourceMediaJson() {
        // Queued, running and waiting jobs count as in progress and failed ones as failed, for
        // archive jobs only. Restore jobs pass false for both.
        boolean archiveInProgress = (this.isArchiveJob()
                && (this.getStatusCode() == Job.STATUS_CODE_QUEUED ||
                        this.getStatusCode() == Job.STATUS_CODE_RUNNING ||
                        this.getStatusCode() == Job.STATUS_CODE_WAITING));
        boolean archiveFailed = this.isArchiveJob() && this.getStatusCode() == Job.STATUS_CODE_FAILED;
        String clipArchiveStatus = ((ArchiveParameters)this.clip.getParams()).generateClipArchiveStatus(this.getDefaultStatusDescription(),
                archiveInProgress, archiveFailed);
        JSONObject jsonClipMedia = new JSONObject();
        jsonClipMedia.put("archiveStatus", clipArchiveStatus);
        // The metadata is the map form of the clip's parameters after any revisions above.
        jsonClipMedia.put("metadata", this.clip.getParams().toMap());
        return jsonClipMedia;
    }
}
