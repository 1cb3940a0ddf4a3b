/*
 * Job error for archive operations: it carries one of the numeric archive codes below plus the
 * clip and, when given, the metaclip identifier as string entries in the inherited details map.
 * The history methods in ArchiveParameters compare their error codes against these same constants.
 */
package telvabex.plugins.archive;

import telvabex.plugins.job.JobError;

public class ArchiveError extends JobError {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_FOUND = 1;
    public static final int ERROR_NOT_ARCHIVED = 2;
    public static final int ERROR_NOT_ARCHIVED_TO_SERVICE = 3;
    public static final int ERROR_JOB_RUNNING = 4;
    public static final int ERROR_INVALID_STATUS = 5;
    public static final int ERROR_DIRECTORY_NOT_FOUND = 6;
    public static final int ERROR_DIRECTORY_NOT_EMPTY = 7;
    public static final int ERROR_DIRECTORY_DELETE_FAILED = 8;
    public static final int ERROR_GET_FILE_SIZE_FAILED = 9;
    public static final int ERROR_FILE_MISMATCH = 10;
    public static final int ERROR_DELETE_FAILED = 11;
    public static final int ERROR_NOT_READY = 12;
    public static final int ERROR_PURGE_ANCESTORS_FAILED = 13;
    public static final int ERROR_DELETED_FROM_ARCHIVE = 14;

    private static final String DETAILS_CLIP_ID = "clipID";
    private static final String DETAILS_METACLIP_ID = "metaclipID";

    public ArchiveError(Integer code, String message, Integer clipID, Integer metaclipID) {
        // code 0 = no error

        super(code, message);

        // The clip ID is stored on every error; a null clipID becomes the text "null" through
        // string concatenation.
        details.put(DETAILS_CLIP_ID, "" + clipID);

        // The metaclip ID is recorded only when it is positive, so null, zero or negative values
        // leave that key absent.
        if (metaclipID != null && metaclipID > 0) {
            details.put(DETAILS_METACLIP_ID, "" + metaclipID);
        }
    }

}
