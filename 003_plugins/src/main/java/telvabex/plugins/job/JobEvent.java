package telvabex.plugins.job;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Reported by a running job to its service: progress, completion, an error, or a named event
 * carrying data for the service.
 */
public class JobEvent
{
    public static final String TYPE_PROGRESS = "Job progress";
    public static final String TYPE_COMPLETE = "Job complete";
    public static final String TYPE_ERROR = "Job error";

    private String eventType;
    private int percentComplete = 0;
    private JobError error = null;
    private JSONObject data;

    public JobEvent(int percentComplete)
    {
        this(TYPE_PROGRESS, new JSONObject());
        this.percentComplete = percentComplete;
    }

    public JobEvent(String eventType)
    {
        this(eventType, new JSONObject());
    }

    public JobEvent(JobError error)
    {
        this(TYPE_ERROR, error);
    }

    // A "Job complete" event may carry a non-fatal error, such as a failed purge after a move.
    public JobEvent(String eventType, JobError error)
    {
        this(eventType, new JSONObject());
        this.error = error;
    }

    public JobEvent(String eventType, JSONObject data)
    {
        this.eventType = eventType;
        this.data = data;
    }

    public String getEventType()
    {
        return eventType;
    }

    public int getPercentComplete()
    {
        return percentComplete;
    }

    public JobError getError()
    {
        return error;
    }

    public JSONObject getData()
    {
        return data;
    }
}
