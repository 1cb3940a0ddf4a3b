/*
 * Serves a fixed media path, size, checksum, source ID and archive parameters through the
 * ServiceMediaFile interface. The constructor points the parameters' restore location at the media
 * path, the identifier is read from the parameters' object ID on each call, and the clip name
 * comes from the path's last element.
 */
package telvabex.plugins.archive;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceMediaParameters;

public class BasicServiceMediaFile implements ServiceMediaFile
{
    private int sourceMediaId;
    private String mediaPath;
    private String md5;
    private long fileSize;
    private ArchiveParameters params;

    /** Constructor, taking all available values. */
    public BasicServiceMediaFile(int sourceMediaId, String mediaPath, long fileSize, String md5, ArchiveParameters params)
    {
        this.sourceMediaId = sourceMediaId;
        this.mediaPath = mediaPath;
        this.md5 = md5;
        this.fileSize = fileSize;
        this.params = params;
        // Because params is dereferenced here, a null params throws NullPointerException at
        // construction.
        params.setRestoreLocation(mediaPath);       //  Restore to the media path by default
    }

    @Override
    public String getIdentifier()
    {
        return params.getObjectId();
    }

    @Override
    public int getSourceMediaID()
    {
        return sourceMediaId;
    }

    @Override
    public String getMediaPath()
    {
        return mediaPath;
    }

    @Override
    public File getMediaFile()
    {
        return new File(mediaPath);
    }

    @Override
    public boolean isFolder()
    {
        return false;
    }

    @Override
    public String getMD5()
    {
        return md5;
    }

    @Override
    public long getFileSize()
    {
        return fileSize;
    }

    @Override
    public String getClipName()
    {
        Path path = Paths.get(getMediaPath());
        String clipName = path.getFileName().toString();
        // For example, "clip.v2.mov" gives "clip.v2", while ".hidden" is kept whole because its
        // only dot is at index 0.
        return clipName.indexOf(".") > 0 ? clipName.substring(0, clipName.lastIndexOf(".")) : clipName;
    }

    @Override
    public boolean isClipNotFound()
    {
        // The extension is dropped first, so a path ending "Clip not found.mov" also matches.
        return getClipName() != null && getClipName().equals("Clip not found");
    }

    @Override
    public ServiceMediaParameters getParams()
    {
        return params;
    }
}
