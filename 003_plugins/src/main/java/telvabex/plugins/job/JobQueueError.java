package telvabex.plugins.job;

/**
* Represents an error when Adding a job to the Job Queue
*
*/

public class JobQueueError extends JobError
{
	// known error codes
    public final static int ERROR_UNKNOWN = 1;
	public final static int ERROR_NO_MEDIA_PATH = 2;
    public final static int ERROR_MEDIA_FILE_OFFLINE = 3;
    public final static int ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB = 4; // a job is pending for the same media file
    public final static int ERROR_MEDIA_FILE_NOT_ARCHIVED = 5;
    public final static int ERROR_MEDIA_FILE_UPDATED_SINCE_ARCHIVE = 6;
    public final static int ERROR_SKIPPED_AS_FILE_EXISTS = 7;
    public final static int ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE = 8;

    // keys for the details information
	private static final String DETAILS_CLIP_ID = "clipID";
    private static final String DETAILS_METACLIP_ID = "metaclipID";

	public JobQueueError(Integer code, String message, Integer clipID, Integer metaclipID)
	{
		super(code, message);

		// The clip id is always recorded; a null id is stored as the text "null".
		details.put(DETAILS_CLIP_ID, "" + clipID);

        // if a metaclip id is given, add it to the error as well
        if ((metaclipID != null) && (metaclipID > 0)) {
            // Zero and negative ids are omitted, the same as null.
            details.put(DETAILS_METACLIP_ID, "" + metaclipID);
        }
	}
}
