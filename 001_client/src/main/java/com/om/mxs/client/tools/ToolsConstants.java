package com.om.mxs.client.tools;

/**
 * Package-private names of metadata attributes that the tools read and filter on. One group starts
 * with MXFS_ and the other with __mxs__, plus one category value. Being abstract with a private
 * constructor, the class can never be instantiated.
 */
public abstract class ToolsConstants
{
    private ToolsConstants() {
    }

    static final int MXFS_CATEGORY_FOLDER = 1;

    // metadata tags
    static final String MXFS_CATEGORY = "MXFS_CATEGORY";
    static final String MXFS_FILENAME = "MXFS_FILENAME";
    static final String MXFS_PARENTOID = "MXFS_PARENTOID";
    /**
     * ListObjects filters on this attribute with the Boolean from --intrashstate.
     */
    static final String MXFS_INTRASH = "MXFS_INTRASH";
    static final String MXFS_LINK_SRC = "MXFS_LINK_SRC";
    
    static final String MXFS_TIMESTAMP = "MXFS_TIMESTAMP";
    static final String MXFS_CREATION_TIME = "MXFS_CREATION_TIME";
    static final String MXFS_ACCESS_TIME = "MXFS_ACCESS_TIME";
    static final String MXFS_MODIFICATION_TIME = "MXFS_MODIFICATION_TIME";

    static final String MXS_CREATION_TIME = "__mxs__creationTime";
    static final String MXS_LENGTH = "__mxs__length";
    static final String MXS_ONLINE_STATUS = "__mxs__online";
    /**
     * ListObjects sets this to true as the whole filter when no other attribute is given.
     */
    static final String MXS_ALL = "__mxs__all";
    static final String MXS_RTN_ATTR = "__mxs__rtn_attr";
}
