package telvabex.plugins.job;

import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Describes a job that can be placed on the job queue and
 * executed on a specific service.
 *
 */

public interface Job
{
    // keys for information saved in the job data
    String DATA_NOT_READY_MESSAGE = "notReadyMessage";
    String DATA_FILE_SIZE = "File size";
    String DATA_NUM_RETRIES = "Number of retries";
    String DATA_MAX_RETRIES = "Max retries";
    String DATA_TIMED_OUT = "Job timed out";
    String DATA_WAITING_FOR_COMPLETION = "Waiting for completion";

	// These are the status codes for the status messages, do not change the order/numbers.
	// if a new state is required add it on the end and update the getDefaultStatusDescription() function to match.
	int STATUS_CODE_UNKNOWN = 0;
	int STATUS_CODE_QUEUED = 1;
	int STATUS_CODE_RUNNING = 2;
    int STATUS_CODE_WAITING = 3;
	int STATUS_CODE_COMPLETE = 4;
	int STATUS_CODE_FAILED = 5;
	int STATUS_CODE_CANCELLED = 6;

    // These are the status messages associated with each status code :
    // used if there is no more specific information to include.
    String STATUS_QUEUED = "Queued";
    String STATUS_RUNNING = "Running";
    String STATUS_WAITING = "Waiting";
    String STATUS_COMPLETE = "Complete";
    String STATUS_FAILED = "Failed";
    String STATUS_CANCELLED = "Cancelled";

	// These model the job table field names :

	String FIELD_ID = "ID";
	String FIELD_JOB_TYPE = "jobType";
	String FIELD_USER_ID = "userID";
	String FIELD_CLIP_ID = "clipID";
    String FIELD_PARENT_JOB_ID = "parentJobID";
	String FIELD_CREATED_DATE = "createdDate";
	String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";
	String FIELD_DESCRIPTION = "description";
	String FIELD_PRIORITY = "priority";
	String FIELD_STATUS_CODE = "statusCode";
	String FIELD_STATUS = "status";
	String FIELD_PERCENT_COMPLETE = "percentComplete";
	String FIELD_SERVICE_TYPE = "serviceType";
	String FIELD_ALLOCATED_TO_SERVICE = "allocatedToService";
	String FIELD_ALLOCATED_DATE = "allocatedDate";
	String FIELD_DATA = "data";

    /**
     * Field names for job result records; ID and createdDate share their names with the job table
     * fields.
     */
    String RESULT_FIELD_ID = "ID";
    String RESULT_FIELD_JOB_ID = "jobID";
    String RESULT_FIELD_SUCCEEDED = "succeeded";
    String RESULT_FIELD_CREATED_DATE = "createdDate";
    String RESULT_FIELD_OUTPUT = "output";



    void setId(int id);

	int getId();

	String getJobType();

	boolean hasChildJobs();

	int getUserId();

	Integer getClipId();

	ServiceClip getClip();

    void setParentJobId(Integer parentJobId);

    Integer getParentJobId();

	void setDateCreated(long millis);

	long getDateCreated();

	void setDateLastUpdated(long millis);

	long getDateLastUpdated();

	void setDescription(String description);

	String getDescription();

	void setPriority(int priority);

	int getPriority();

	void setStatus(int code);

    void setStatus(int code, String description, String error);

    int getStatusCode();

    String getStatus();

	void setPercentComplete(int percentComplete);

	int getPercentComplete();

	String getServiceType();

	void setAllocatedToService(String serviceId);

	String getAllocatedToService();

	void setDateAllocated(Long millis);

	Long getDateAllocated();

	void setJobData(JSONObject jobData);

    void updateJobData(JSONObject jobData);

    JSONObject getJobData();

    void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) throws Exception;

    JSONObject getClipSourceMediaJson();

	// marks the job as ready or not ready (waiting) to run
	void isReadyToRun(boolean readyToRun, String message);
    boolean isReadyToRun();

    boolean hasTimedOut();

    void run(JobContext context, Service service, ServiceState serviceState);

	String getProgressMessage(int percentComplete);

    JSONObject getProgressNotificationDetails(int percentComplete);

    JSONObject getStatusNotificationDetails();
    
    /**
     * Builds the readable status text stored next to a status code.
     */
    public static class JobHelper
    {
        // If the status description is empty/null - use the default description for the code
        public static String generateStatusDetails(String jobType, int statusCode, String statusDescription, String statusError)
        {
            // A caller's description replaces the default completely; only the error text is ever
            // appended.
            if ((statusDescription == null) || (statusDescription.isEmpty())) {
                statusDescription = getDefaultStatusDescription(jobType, statusCode);
            }

            // For example, description "Archive failed" with error "disk full" gives "Archive
            // failed (disk full)". A null or empty error adds nothing.
            String statusDetails = statusDescription;
            if ((statusError != null) && (!statusError.isEmpty())) {
                statusDetails += " (" + statusError + ')';
            }

            return statusDetails;
        }


        public static String getDefaultStatusDescription(String jobType, int statusCode)
        {
            String statusForCode = "";
            // STATUS_CODE_UNKNOWN and any code without a case map to an empty word, so the result
            // is the job type followed by a trailing space.
            switch (statusCode)
            {
                case Job.STATUS_CODE_QUEUED:
                    statusForCode = Job.STATUS_QUEUED;
                    break;
                case Job.STATUS_CODE_RUNNING:
                    statusForCode = Job.STATUS_RUNNING;
                    break;
                case Job.STATUS_CODE_WAITING:
                    statusForCode = Job.STATUS_WAITING;
                    break;
                case Job.STATUS_CODE_COMPLETE:
                    statusForCode = Job.STATUS_COMPLETE;
                    break;
                case Job.STATUS_CODE_FAILED:
                    statusForCode = Job.STATUS_FAILED;
                    break;
                case Job.STATUS_CODE_CANCELLED:
                    statusForCode = Job.STATUS_CANCELLED;
                    break;
            }

            // For example, job type "Archive" with STATUS_CODE_COMPLETE gives "Archive complete";
            // the job type keeps its own case.
            return jobType + ' ' + statusForCode.toLowerCase();
        }
    }
}
