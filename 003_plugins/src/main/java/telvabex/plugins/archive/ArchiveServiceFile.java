package telvabex.plugins.archive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A file found in the archive: its key, size, modification time and service-specific
 * parameters, such as the media file path it was archived from.
 */
public class ArchiveServiceFile
{
    public String key;
    public long fileSize = 0L;
    public Date lastModified = null;
    public Map<String, String> fileParams = new HashMap<String, String>();
}
