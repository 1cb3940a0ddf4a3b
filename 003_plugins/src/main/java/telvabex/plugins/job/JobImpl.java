/*
 * Holds the common state and bookkeeping of a queued job, leaving the service type and the run
 * step to subclasses. Each job starts queued, with its created and last-updated times both set to
 * the construction time and an empty job data object. Status changes go through JobHelper, which
 * builds the status text from the code, an optional description and an optional error. Readiness
 * to run is not stored as a field; it is kept as the presence of the not-ready message key in the
 * job data.
 */
package telvabex.plugins.job;

import java.util.Map;

import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Basic implementation of the Job interface
 *
 */

public abstract class JobImpl implements Job
{
    protected int id;
    protected String jobType;
    protected long dateCreated;
    protected long dateLastUpdated;
    protected String description;
    protected int priority = 0;
    protected int statusCode;
    protected String status;
    protected int percentComplete;
    protected int userId;
    protected Integer clipId = null;
    /**
     * Nothing in this class assigns the clip, so getClip() returns null unless a subclass sets it.
     */
    protected ServiceClip clip = null;
    protected Integer parentJobId = null;
    protected String allocatedToService = null;
    protected Long dateAllocated = null;
    protected JSONObject jobData;

    /**
     * The id stays 0 and the priority stays 0 until the setters are called; the clip id may be
     * null.
     */
    public JobImpl(String jobType, String description, int userId, Integer clipId)
    {
        this.jobType = jobType;
        this.description = description;

        this.statusCode = Job.STATUS_CODE_QUEUED;
        this.status = Job.STATUS_QUEUED;

        this.dateCreated = System.currentTimeMillis();
        this.dateLastUpdated = dateCreated;
        this.userId = userId;
        this.clipId = clipId;

        this.jobData = new JSONObject();
    }


    @Override
    public abstract String getServiceType();

    @Override
	public void setId(int id)
	{
		this.id = id;
	}

    @Override
	public int getId()
	{
		return id;
	}

    @Override
    public String getJobType()
    {
        return jobType;
    }

    @Override
    public boolean hasChildJobs()
    {
        return false;
    }

    @Override
    public int getUserId()
    {
        return userId;
    }

    @Override
    public Integer getClipId()
    {
        return clipId;
    }

    @Override
    public ServiceClip getClip()
    {
        return clip;
    }

    @Override
    public void setParentJobId(Integer parentJobId)
    {
        this.parentJobId = parentJobId;
    }

    @Override
    public Integer getParentJobId()
    {
        return parentJobId;
    }

    @Override
	public void setDateCreated(long millis)
	{
		this.dateCreated = millis;
	}

    @Override
	public long getDateCreated()
	{
		return dateCreated;
	}

    @Override
	public void setDateLastUpdated(long millis)
	{
		this.dateLastUpdated = millis;
	}

    @Override
	public long getDateLastUpdated()
	{
		return dateLastUpdated;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

    @Override
	public String getDescription()
	{
        return description;
    }

	@Override
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

    @Override
	public int getPriority()
	{
		return priority;
	}

	@Override
	public void setStatus(int code)
	{
		// Empty strings make JobHelper fall back to the default text, e.g. job type "Archive" with
		// code 4 gives "Archive complete".
		setStatus(code, "", "");
	}

    @Override
    public void setStatus(int code, String description, String error)
    {
        this.statusCode = code;
		// A non-empty error is appended in brackets, e.g. description "Copying" with error "disk
		// full" gives "Copying (disk full)"; an empty description uses the default text for the
		// code.
		this.status = JobHelper.generateStatusDetails(getJobType(), code, description, error);
    }


	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public String getStatus()
	{
		return status;
	}

	@Override
	public void setPercentComplete(int percentComplete)
	{
		this.percentComplete = percentComplete;
	}

    @Override
	public int getPercentComplete()
	{
		return percentComplete;
	}


	@Override
	public void setAllocatedToService(String serviceId)
	{
		this.allocatedToService = serviceId;
	}

    @Override
	public String getAllocatedToService()
	{
		return allocatedToService;
	}

	@Override
	public void setDateAllocated(Long millis)
	{
		this.dateAllocated = millis;
	}

    @Override
	public Long getDateAllocated()
	{
		return dateAllocated;
	}


	@Override
	public void setJobData(JSONObject jobData)
	{
		this.jobData = jobData;
	}

    @Override
    public void updateJobData(JSONObject newJobData)
    {
        // Merges rather than replaces: keys in the new data overwrite matching keys, and every
        // other existing key is kept.
        for (Map.Entry<String,Object> jobDataEntry: newJobData.entrySet()) {
            jobData.put(jobDataEntry.getKey(), jobDataEntry.getValue());
        }
    }


    @Override
	public JSONObject getJobData()
	{
		return jobData;
	}


    /**
     * Does nothing here; subclasses that track clip media can override it.
     */
    @Override
    public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg)
    {

    }

    @Override
    public JSONObject getClipSourceMediaJson()
    {
        return new JSONObject();
    }

    @Override
    public void isReadyToRun(boolean ready, String message)
    {
        // The status and the not-ready key are changed together, because isReadyToRun() reads only
        // the key and not the status code.
        if (!ready) {
            setStatus(Job.STATUS_CODE_WAITING);
            getJobData().put(DATA_NOT_READY_MESSAGE, message);
        } else {
            // Removing the key is what makes isReadyToRun() return true again.
            getJobData().remove(DATA_NOT_READY_MESSAGE);
            setStatus(Job.STATUS_CODE_QUEUED);
        }
    }

    @Override
    public boolean isReadyToRun()
    {
        // Calling setStatus directly, even with the waiting code, does not change this result.
        return !getJobData().containsKey(DATA_NOT_READY_MESSAGE);
    }


    @Override
    public boolean hasTimedOut()
    {
        // Only the exact value "yes" counts; a missing key defaults to "" and gives false.
        return getJobData().getString(DATA_WAITING_FOR_COMPLETION, "").equals("yes");
    }


    @Override
    public abstract void run(JobContext context, Service service, ServiceState serviceState);

}
