package telvabex.plugins.archive;

import java.io.File;
import java.util.Map;

import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

/**
 * Interface representing the ability to query a service's archived files.
 */
public interface ArchiveServiceState extends ServiceState
{
    /** Predefined metadata properties. */
    int METADATA_FILE_SIZE = 1;
    /**
     * These numbers are the keys used in the map returned by getObjectMetadata.
     */
    int METADATA_FILE_DATE = 2;

    //  Original file path
    int METADATA_FILE_ORIG_PATH = 3;

    /**
     * Returns the object metadata (metadata attached to the ojbect in the archive). Some implementations may
     * always return an empty map, others may use stored values.
     */
    Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile);

    /** Deletes the file specified in the media file. */
    void deleteObject(ServiceMediaFile serviceMediaFile)
        throws ServiceException;

    /** Returns the handle to the file with the given object key. */
    @SuppressWarnings("unused")
    ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String containerName, String key)
        throws ServiceException;

    /**
     * Used by listArchive to check the clip hasn't changed. Throws ERROR_FILE_MISMATCH
     * if the clip has been updated since it was archived, based on its modification date and file size (if known),
     * and ERROR_GET_FILE_SIZE_FAILED if no object metadata is available.
     */
    @SuppressWarnings("unused")
    default void checkClipNotUpdatedSinceListArchive(ServiceMediaFile serviceMediaFile)
        throws ArchiveException
    {
        // Folders are never checked.
        if (serviceMediaFile.isFolder())
            return;
        Map<Integer, String> objectMetadata = getObjectMetadata(serviceMediaFile);
        // Only null metadata is an error. An empty map still reaches the comparison, using the
        // local size.
        if (objectMetadata != null)
        {
            File clipFile = serviceMediaFile.getMediaFile();
            // The local size is the default, so a missing or unparsable stored size leaves only
            // the date test. Long.parseLong throws NumberFormatException for null as well.
            long archivedFileSize = clipFile.length();
            try
            {
                archivedFileSize = Long.parseLong(objectMetadata.get(METADATA_FILE_SIZE));
            }
            catch (NumberFormatException ignored) { }
            long dateLastArchived = ((ArchiveParameters)serviceMediaFile.getParams()).getDateLastArchivedInMillis();
            // Both times are in milliseconds. A file modified exactly at the archive time passes.
            if (clipFile.lastModified() > dateLastArchived || archivedFileSize != clipFile.length())
                throw new ArchiveException(ArchiveError.ERROR_FILE_MISMATCH, "Updated since it was last archived (date or size mismatch).");
        }
        else
            throw new ArchiveException(ArchiveError.ERROR_GET_FILE_SIZE_FAILED, "Failed to get archived file size");
    }

}
