package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * An error raised by a job or while queueing one. Code 0 means no error; a fatal error fails the
 * job at once instead of leaving it waiting for a retry.
 */
public class JobError
{
    public final static int ERROR_UNKNOWN = 1;

    private Integer code;
    private String message;
    private boolean fatal = false;
    private List<String> childErrors = new ArrayList<String>();
    protected Map<String, String> details = new LinkedHashMap<String, String>();

    public JobError(Integer code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public JobError(String message)
    {
        this(ERROR_UNKNOWN, message);
    }

    public JobError(Throwable thr)
    {
        this(ERROR_UNKNOWN, (thr.getMessage() != null) ? thr.getMessage() : thr.getClass().getSimpleName());
    }

    public Integer getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public void isFatal(boolean fatal)
    {
        this.fatal = fatal;
    }

    public boolean isFatal()
    {
        return fatal;
    }

    // errors of a bulk job's children, in ascending child job ID order
    public List<String> getChildErrors()
    {
        return childErrors;
    }

    public JSONObject getAsJSONObject()
    {
        JSONObject jsonError = new JSONObject();
        jsonError.put("code", code);
        jsonError.put("message", message);
        for (Map.Entry<String, String> detail : details.entrySet())
            jsonError.put(detail.getKey(), detail.getValue());
        return jsonError;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
