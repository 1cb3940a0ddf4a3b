/*
 * Carries one clip's identity, type and media-file details, built either from a JSON clip record
 * or from explicit values, and exposes them through ServiceMediaFile. Its parameters object can
 * replace the media file location: when that object's media file path is non-empty, it wins over
 * the clip's own mediaPath.
 */
package telvabex.plugins.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceClip implements ServiceMediaFile {
    public static final String TYPE_FOLDER = "Folder";
    public static final String TYPE_METACLIP = "metaclip";
    public static final String TYPE_IMAGE_SEQUENCE = "imgseq";
    public static final String FILE_MEDIA = "media";
    public static final String FILE_PROXY = "proxy";
    public static final String CLIP_NOT_FOUND = "Clip not found";
    public static final String PURGE = "purge";
    public static final String DELETE = "delete";
    protected String objectId;
    protected int sourceMediaID;
    protected String mediaPath;
    protected String proxyPath;
    protected String md5;
    protected long fileSize;
    protected ServiceMediaParameters params;
    protected int clipID;
    protected int clipSeqNo;
    /**
     * Null until setMetaclipID is called; neither constructor sets a value.
     */
    protected Integer metaclipID;
    protected String clipName;
    protected String clipType;
    /**
     * Null when the JSON has no "members" key; the explicit constructor leaves it null.
     */
    protected Integer numMetaclipMembers;

    /**
     * Requires a "media" object. fileSize falls back to 0 when absent, while proxyPath and md5
     * stay null when their keys are missing.
     */
    public ServiceClip(JSONObject jsonClip, ServiceMediaParameters params) {
        this.metaclipID = null;
        this.params = params;
        this.objectId = params.getObjectId();
        this.sourceMediaID = jsonClip.getInteger("sourceMediaID");
        this.mediaPath = jsonClip.getJSONObject("media").getString("filePath");
        this.fileSize = jsonClip.getJSONObject("media").getLong("fileSize", 0L);
        this.clipID = jsonClip.getInteger("ID");
        this.clipSeqNo = jsonClip.getInteger("seqNo");
        this.clipName = jsonClip.getString("name");
        this.clipType = jsonClip.getString("type");
        this.numMetaclipMembers = jsonClip.containsKey("members") ? Integer.valueOf(jsonClip.getJSONArray("members").size()) : null;
        this.proxyPath = jsonClip.getJSONObject("media").containsKey("proxyPath") ? jsonClip.getJSONObject("media").getString("proxyPath") : null;
        this.md5 = jsonClip.getJSONObject("media").containsKey("metadata") ? jsonClip.getJSONObject("media").getJSONObject("metadata").getString("MD5") : null;
        // An underlyingType of "Folder" overrides "type", so isFolder is true whatever "type"
        // said.
        if (jsonClip.getString("underlyingType").equals("Folder")) {
            this.clipType = "Folder";
        }

    }

    /**
     * objectId is set to "" and fileSize is read from disk, 0 when the file does not exist.
     * proxyPath and numMetaclipMembers stay null, so isMetaclip here depends on clipType alone.
     */
    public ServiceClip(int clipId, int clipSeqNo, String clipName, String clipType, int sourceMediaId, String mediaPath, String md5, ServiceMediaParameters params) {
        this.metaclipID = null;
        this.objectId = "";
        this.sourceMediaID = sourceMediaId;
        this.mediaPath = mediaPath;
        this.md5 = md5;
        this.fileSize = Files.exists(Paths.get(mediaPath)) ? (new File(mediaPath)).length() : 0L;
        this.params = params;
        this.clipID = clipId;
        this.clipSeqNo = clipSeqNo;
        this.clipName = clipName;
        this.clipType = clipType;
    }

    @Override
    public String getIdentifier() {
        return this.objectId;
    }

    @Override
    public int getSourceMediaID() {
        return this.sourceMediaID;
    }

    @Override
    public String getMediaPath() {
        return this.mediaPath;
    }

    public Path getMediaFilePath() {
        // A non-empty media file path in params, as set by getJobClips, takes precedence over
        // mediaPath; getMediaFile applies the same rule.
        return !this.getParams().getMediaFilePath().isEmpty() ? Paths.get(this.getParams().getMediaFilePath()) : Paths.get(this.mediaPath);
    }

    @Override
    public File getMediaFile() {
        return !this.getParams().getMediaFilePath().isEmpty() ? new File(this.getParams().getMediaFilePath()) : new File(this.mediaPath);
    }

    public String getProxyPath() {
        return this.proxyPath;
    }

    @Override
    public String getMD5() {
        return this.md5;
    }

    @Override
    public long getFileSize() {
        return this.fileSize;
    }

    @Override
    public ServiceMediaParameters getParams() {
        return this.params;
    }

    public void setParams(ServiceMediaParameters params) {
        this.params = params;
    }

    public int getClipID() {
        return this.clipID;
    }

    public int getClipSeqNo() {
        return this.clipSeqNo;
    }

    @Override
    public String getClipName() {
        return this.clipName;
    }

    public String getClipType() {
        return this.clipType;
    }

    @Override
    public boolean isFolder() {
        // A null clipType throws NullPointerException here and in isMetaclip.
        return this.clipType.equals("Folder");
    }

    public boolean isMetaclip() {
        // && binds tighter than ||, so a clip is a metaclip by type "metaclip" or "imgseq", or by
        // having at least one member. A "clip" with 3 members is true, and an empty members array
        // is false.
        return this.clipType.equals("metaclip") || this.clipType.equals("imgseq") || this.numMetaclipMembers != null && this.numMetaclipMembers.intValue() > 0;
    }

    public void setMetaclipID(Integer metaclipID) {
        this.metaclipID = metaclipID;
    }

    public Integer getMetaclipID() {
        return this.metaclipID;
    }

    @Override
    public boolean isClipNotFound() {
        // Compares against the CLIP_NOT_FOUND text, and null names count as found.
        return this.clipName != null && this.clipName.equals("Clip not found");
    }
}
