package telvabex.plugins.service;

import java.io.File;

/**
 * A media file that a service archives or restores, with its service parameters.
 */
public interface ServiceMediaFile {

    String getIdentifier();

    int getSourceMediaID();

    String getMediaPath();

    File getMediaFile();

    String getMD5();

    long getFileSize();

    ServiceMediaParameters getParams();

    String getClipName();

    boolean isFolder();

    boolean isClipNotFound();
}
