package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The job store and the clip updates of one service, both kept on the host through its REST
 * interface. Jobs are stored as JSON with the Job.FIELD_* names and rebuilt through the job
 * factory registered for their job type.
 */
public class JobContext
{
    protected RestAPI catDVapi;
    protected ServiceConfig serviceConfig;

    public JobContext(RestAPI catDVapi, ServiceConfig serviceConfig)
    {
        this.catDVapi = catDVapi;
        this.serviceConfig = serviceConfig;
    }

    /**
     * Stores a new job and gives it the ID the host assigned, which is returned. The retry count
     * starts at 0.
     */
    public int addJob(Job job) throws Exception
    {
        if (!job.getJobData().containsKey(Job.DATA_NUM_RETRIES))
            job.getJobData().put(Job.DATA_NUM_RETRIES, 0);
        JSONObject jsonJob = catDVapi.addJob(getJobAsJSON(job));
        job.setId(jsonJob.getInteger(Job.FIELD_ID));
        return job.getId();
    }

    public void updateJob(Job job) throws Exception
    {
        job.setDateLastUpdated(System.currentTimeMillis());
        catDVapi.updateJob(getJobAsJSON(job));
    }

    // Null when there is no such job or no factory for its type.
    public Job getJob(int jobID) throws Exception
    {
        JSONObject jsonJob = catDVapi.getJob(jobID);
        return (jsonJob != null) ? createJob(jsonJob) : null;
    }

    /**
     * Each query is a list of name/value terms that must all hold; a job matching any query is
     * found. The terms "sortBy" and "sortDir" order the result. Jobs of a type with no registered
     * factory are left out.
     */
    public List<Job> findJobsByComplexCriteria(String[][][] queries, int offset, int limit) throws Exception
    {
        JSONArray jsonJobs = catDVapi.findJobs(queries, offset, limit);
        List<Job> jobs = new ArrayList<Job>();
        for (int i = 0; i < jsonJobs.size(); i++)
        {
            Job job = createJob(jsonJobs.getJsonObject(i));
            if (job != null)
                jobs.add(job);
        }
        return jobs;
    }

    public List<Job> findChildJobs(int parentJobID, int offset, int limit) throws Exception
    {
        String[][][] queries = {{
            { Job.FIELD_PARENT_JOB_ID, Integer.toString(parentJobID) },
            { "sortBy", Job.FIELD_ID },
            { "sortDir", "ASC" }
        }};
        return findJobsByComplexCriteria(queries, offset, limit);
    }

    // Newest first.
    public List<Job> findJobsForClip(String serviceType, int clipID, int offset, int limit) throws Exception
    {
        String[][][] queries = {{
            { Job.FIELD_SERVICE_TYPE, serviceType },
            { Job.FIELD_CLIP_ID, Integer.toString(clipID) },
            { "sortBy", Job.FIELD_ID },
            { "sortDir", "DESC" }
        }};
        return findJobsByComplexCriteria(queries, offset, limit);
    }

    // Jobs of this service with the given status, oldest first.
    public List<Job> findJobsWithStatus(int statusCode, int offset, int limit) throws Exception
    {
        String[][][] queries = {{
            { Job.FIELD_SERVICE_TYPE, serviceConfig.getType() },
            { Job.FIELD_STATUS_CODE, Integer.toString(statusCode) },
            { "sortBy", Job.FIELD_ID },
            { "sortDir", "ASC" }
        }};
        return findJobsByComplexCriteria(queries, offset, limit);
    }

    /**
     * Moves the job to the new status and saves it. When currentStatusCode is given the stored
     * job must still have that status, or nothing changes and false is returned; this keeps two
     * runners from taking the same job.
     */
    public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode,
                                           String newStatusDescription, Object errorDetails) throws Exception
    {
        synchronized (serviceConfig.getServiceLockObject())
        {
            if (currentStatusCode != null)
            {
                JSONObject jsonStoredJob = catDVapi.getJob(job.getId());
                int storedStatusCode = (jsonStoredJob != null) ? jsonStoredJob.getInteger(Job.FIELD_STATUS_CODE) : job.getStatusCode();
                if (storedStatusCode != currentStatusCode.intValue())
                    return false;
            }
            job.setStatus(newStatusCode, newStatusDescription, (errorDetails != null) ? errorDetails.toString() : "");
            if (newStatusCode.intValue() == Job.STATUS_CODE_COMPLETE)
                job.setPercentComplete(100);
            updateJob(job);
            return true;
        }
    }

    public boolean updateJobStatus(Job job, int newStatusCode, String newStatusDescription, Object errorDetails) throws Exception
    {
        return checkAndUpdateJobStatus(job, null, newStatusCode, newStatusDescription, errorDetails);
    }

    public void updateJobProgress(Job job, int percentComplete) throws Exception
    {
        job.setPercentComplete(percentComplete);
        updateJob(job);
    }

    // A bulk job is stored not ready while its children are added; this lets it run.
    public void updateBulkJobReadyToRun(Job parentJob) throws Exception
    {
        parentJob.isReadyToRun(true, "");
        updateJob(parentJob);
    }

    protected JSONObject getJobAsJSON(Job job)
    {
        JSONObject jsonJob = new JSONObject();
        if (job.getId() != 0)
            jsonJob.put(Job.FIELD_ID, job.getId());
        jsonJob.put(Job.FIELD_JOB_TYPE, job.getJobType());
        jsonJob.put(Job.FIELD_USER_ID, job.getUserId());
        jsonJob.put(Job.FIELD_CLIP_ID, job.getClipId());
        jsonJob.put(Job.FIELD_PARENT_JOB_ID, job.getParentJobId());
        jsonJob.put(Job.FIELD_CREATED_DATE, job.getDateCreated());
        jsonJob.put(Job.FIELD_LAST_MODIFIED_DATE, job.getDateLastUpdated());
        jsonJob.put(Job.FIELD_DESCRIPTION, job.getDescription());
        jsonJob.put(Job.FIELD_PRIORITY, job.getPriority());
        jsonJob.put(Job.FIELD_STATUS_CODE, job.getStatusCode());
        jsonJob.put(Job.FIELD_STATUS, job.getStatus());
        jsonJob.put(Job.FIELD_PERCENT_COMPLETE, job.getPercentComplete());
        jsonJob.put(Job.FIELD_SERVICE_TYPE, job.getServiceType());
        jsonJob.put(Job.FIELD_ALLOCATED_TO_SERVICE, job.getAllocatedToService());
        jsonJob.put(Job.FIELD_ALLOCATED_DATE, job.getDateAllocated());
        jsonJob.put(Job.FIELD_DATA, job.getJobData());
        return jsonJob;
    }

    protected Job createJob(JSONObject jsonJob) throws Exception
    {
        String jobType = jsonJob.getString(Job.FIELD_JOB_TYPE);
        if (!JobFactoryRegistry.isRegistered(jobType))
        {
            debug("JobContext", "createJob", "No job factory for job [" + jsonJob.getInteger(Job.FIELD_ID) + "] of type " + jobType);
            return null;
        }
        Job job = JobFactoryRegistry.createJob(this, jobType, jsonJob.getInteger(Job.FIELD_STATUS_CODE), jsonJob.getString(Job.FIELD_STATUS, ""),
                                               jsonJob.getInteger(Job.FIELD_USER_ID), jsonJob.getInteger(Job.FIELD_CLIP_ID));
        job.setId(jsonJob.getInteger(Job.FIELD_ID));
        job.setParentJobId(jsonJob.getInteger(Job.FIELD_PARENT_JOB_ID));
        job.setDateCreated(jsonJob.getLong(Job.FIELD_CREATED_DATE, 0L));
        job.setDateLastUpdated(jsonJob.getLong(Job.FIELD_LAST_MODIFIED_DATE, 0L));
        job.setDescription(jsonJob.getString(Job.FIELD_DESCRIPTION, ""));
        job.setPriority(jsonJob.getInteger(Job.FIELD_PRIORITY));
        job.setPercentComplete(jsonJob.getInteger(Job.FIELD_PERCENT_COMPLETE));
        job.setAllocatedToService(jsonJob.getString(Job.FIELD_ALLOCATED_TO_SERVICE));
        job.setDateAllocated(jsonJob.getLong(Job.FIELD_ALLOCATED_DATE));
        JSONObject jobData = jsonJob.getJSONObject(Job.FIELD_DATA);
        job.setJobData((jobData != null) ? jobData : new JSONObject());
        return job;
    }

    /**
     * A clip the host does not have comes back named "Clip not found", so a job for it can fail.
     */
    public ServiceClip getClip(Integer clipID) throws Exception
    {
        JSONObject jsonClip = (clipID != null) ? catDVapi.getClip(clipID) : null;
        if (jsonClip == null)
            return new ServiceClip((clipID != null) ? clipID : 0, 0, ServiceClip.CLIP_NOT_FOUND, "", 0, "", null,
                                   serviceConfig.createServiceMediaParameters());
        return createServiceClip(jsonClip);
    }

    /**
     * Keyed by clip ID, in the order given. The members of a metaclip are added after it, each
     * with the metaclip's ID. Clips the host does not have are left out.
     */
    public Map<Integer, ServiceClip> getClips(int[] clipIDs) throws Exception
    {
        Map<Integer, ServiceClip> clips = new LinkedHashMap<Integer, ServiceClip>();
        for (int clipID : clipIDs)
        {
            JSONObject jsonClip = catDVapi.getClip(clipID);
            if (jsonClip == null)
                continue;
            clips.put(clipID, createServiceClip(jsonClip));
            JSONArray jsonMembers = jsonClip.getJSONArray("members");
            if (jsonMembers != null)
            {
                for (int i = 0; i < jsonMembers.size(); i++)
                {
                    ServiceClip member = createServiceClip(jsonMembers.getJsonObject(i));
                    member.setMetaclipID(clipID);
                    clips.put(member.getClipID(), member);
                }
            }
        }
        return clips;
    }

    protected ServiceClip createServiceClip(JSONObject jsonClip)
    {
        JSONObject jsonMedia = jsonClip.getJSONObject("media");
        Map<String, String> metadata = new HashMap<String, String>();
        JSONObject jsonMetadata = (jsonMedia != null) ? jsonMedia.getJSONObject("metadata") : null;
        if (jsonMetadata != null)
        {
            for (Map.Entry<String, Object> entry : jsonMetadata.entrySet())
            {
                if (entry.getValue() != null)
                    metadata.put(entry.getKey(), entry.getValue().toString());
            }
        }
        String mediaPath = (jsonMedia != null) ? jsonMedia.getString("filePath") : null;
        return new ServiceClip(jsonClip, serviceConfig.createServiceMediaParameters(mediaPath, metadata));
    }

    public void updateMediaMetadata(ServiceClip clip, Map<String, String> metadata) throws Exception
    {
        JSONObject jsonSourceMedia = new JSONObject();
        jsonSourceMedia.put("metadata", new JSONObject(metadata));
        catDVapi.updateSourceMedia(clip.getSourceMediaID(), jsonSourceMedia);
    }

    // Saves all of the clip's service parameters as its media metadata.
    public void updateClipMediaParameters(ServiceClip clip) throws Exception
    {
        updateMediaMetadata(clip, clip.getParams().toMap());
    }

    /**
     * Updates the source media of the given clip JSON: metadata values are merged, other members
     * replaced. Returns the media as stored.
     */
    public JSONObject updateClipSourceMedia(JSONObject jsonClip, JSONObject jsonSourceMedia) throws Exception
    {
        return catDVapi.updateSourceMedia(jsonClip.getInteger("sourceMediaID"), jsonSourceMedia);
    }

    /**
     * Updates the source media of the clip; subclasses also update other clips sharing its media
     * path. Returns the number of clips updated.
     */
    public int updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia) throws Exception
    {
        catDVapi.updateSourceMedia(clip.getSourceMediaID(), jsonSourceMedia);
        return 1;
    }

    /**
     * Lets the job revise its clip's parameters for its status (history, dates, counts), then saves
     * them and the clip's archive status on the host.
     */
    public void reviseAndUpdateClipMediaParameters(Job job, boolean statusChanged, String errorMsg) throws Exception
    {
        job.reviseClipMediaParameters(getUserName(job.getUserId()), statusChanged, errorMsg);
        if (job.getClip() != null)
            updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(job.getClip(), job.getClipSourceMediaJson());
    }

    // Null when the host has no such user.
    public JSONObject getUser(int userID) throws Exception
    {
        return catDVapi.getUser(userID);
    }

    public String getUserName(int userID) throws Exception
    {
        JSONObject jsonUser = getUser(userID);
        return (jsonUser != null) ? jsonUser.getString("name", "") : "User " + userID;
    }

    public void debug(String className, String methodName, String message)
    {
        serviceConfig.debug(className, methodName, message);
    }
}
