/*
 * Gathers the outcome of an operation and turns it into JSON for the caller: the success flag, the
 * queued job IDs, a file count and each error in its own JSON form. The two-argument constructor
 * serves operations that queue no jobs.
 */
package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.List;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The outcome of queueing jobs or of purging clips: success, the jobs queued, the number of files
 * and the errors met.
 */
public class OperationResult
{
    private boolean success;
    private List<Integer> jobIDs;
    private int numFiles;
    private List<JobError> errors;

    public OperationResult(boolean success, List<Integer> jobIDs, List<Job> jobs, int numFiles, List<JobError> errors)
    {
        this.success = success;
        this.jobIDs = jobIDs;
        this.numFiles = numFiles;
        this.errors = errors;
    }

    public OperationResult(boolean success, List<JobError> errors)
    {
        // With no jobs, the file count follows the flag: a success counts as 1 file, a failure as
        // 0.
        this(success, new ArrayList<Integer>(), new ArrayList<Job>(), success ? 1 : 0, errors);
    }

    public boolean getSuccess()
    {
        return success;
    }

    public List<Integer> getJobIDs()
    {
        return jobIDs;
    }

    public List<JobError> getErrors()
    {
        return errors;
    }

    public JSONObject getAsJSONObject()
    {
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("success", success);
        JSONArray jsonJobIDs = new JSONArray();
        // jobIDs and errors must both be non-null here, since both lists are walked.
        jsonJobIDs.addAll(jobIDs);
        jsonResult.put("jobIDs", jsonJobIDs);
        jsonResult.put("numFiles", numFiles);
        JSONArray jsonErrors = new JSONArray();
        // Each error adds its code, message and detail entries, in that order.
        for (JobError error : errors)
            jsonErrors.add(error.getAsJSONObject());
        jsonResult.put("errors", jsonErrors);
        return jsonResult;
    }
}
