/*
 * Turns one attribute list from the server into five file facts: size from __mxs__length, and the
 * creation time, modification time, name and parent from the MXFS_* attributes. Other attributes
 * are passed over. The values are fixed when the object is built, so later changes on the server
 * are not seen.
 */
package com.om.mxs.client.japi;

import com.om.mxs.client.stubs.mxsAttributes;

/**
 * An object's file attributes as read at one moment; times in milliseconds since the epoch,
 * 0 (or a null name or parent) when the object lacks the attribute.
 */
public class MXFSFileAttributes
{
    private long _size;
    private long _creationTime;
    private long _lastModifiedTime;
    private String _name;
    private String _parent;

    MXFSFileAttributes(Attribute[] attrs)
    {
        // Attributes are taken in list order, so a name that appears twice keeps its later value.
        // A name that never appears leaves its field at 0 or null.
        for(Attribute a: attrs) {
            Object v = a.getValue();
            switch(a.getName()) {
                case mxsAttributes.MXS_LENGTH:
                    // Each cast expects the server to send the value with this Java type: Long for
                    // sizes and times, String for name and parent.
                    _size = (Long)v;
                    break;
                case mxsAttributes.MXFS_CREATION_TIME:
                    _creationTime = (Long)v;
                    break;
                case mxsAttributes.MXFS_MODIFICATION_TIME:
                    _lastModifiedTime = (Long)v;
                    break;
                case mxsAttributes.MXFS_FILENAME:
                    _name = (String)v;
                    break;
                case mxsAttributes.MXFS_PARENTOID:
                    _parent = (String)v;
                    break;
                default:
                    break;
            }
        }
    }

    public long size()
    {
        return _size;
    }

    public long creationTime()
    {
        return _creationTime;
    }

    public long lastModifiedTime()
    {
        return _lastModifiedTime;
    }

    public String getName()
    {
        return _name;
    }

    public String getParent()
    {
        return _parent;
    }
}
