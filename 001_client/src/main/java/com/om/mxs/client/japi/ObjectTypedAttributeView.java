package com.om.mxs.client.japi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An object's typed attributes, read from the server at each call.
 */
public class ObjectTypedAttributeView
{
    private final MxsObject _object;

    ObjectTypedAttributeView(MxsObject object)
    {
        _object = object;
    }

    public List<String> list() throws IOException
    {
        List<String> names = new ArrayList<String>();
        for(Attribute a: _object.attributes()) {
            names.add(a.getName());
        }
        return names;
    }

    /**
     * The value as text; an absent attribute throws an IOException.
     */
    public String readString(String name) throws IOException
    {
        return String.valueOf(_object.attributes(name)[0].getValue());
    }

    /**
     * Puts the bytes of a byte-valued attribute (such as __mxs__calc_md5) into dst and returns
     * their count.
     */
    public int read(String name, ByteBuffer dst) throws IOException
    {
        byte[] v = (byte[])_object.attributes(name)[0].getValue();
        dst.put(v);
        return v.length;
    }
}
