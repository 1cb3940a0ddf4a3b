package com.om.mxs.client.japi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
     * The value as text (byte values as hex); an absent attribute throws an IOException.
     */
    public String readString(String name) throws IOException
    {
        return _object.attributes(name)[0].valueString();
    }

    /**
     * Puts the value's bytes into dst: byte values as stored, strings in UTF-8, numbers big-endian,
     * booleans as one byte. Returns the count put.
     */
    public int read(String name, ByteBuffer dst) throws IOException
    {
        Object v = _object.attributes(name)[0].getValue();
        int start = dst.position();
        if(v instanceof byte[]) {
            dst.put((byte[])v);
        }
        else if(v instanceof Long) {
            dst.putLong((Long)v);
        }
        else if(v instanceof Integer) {
            dst.putInt((Integer)v);
        }
        else if(v instanceof Boolean) {
            dst.put((byte)((Boolean)v ? 1 : 0));
        }
        else {
            dst.put(((String)v).getBytes(StandardCharsets.UTF_8));
        }
        return dst.position() - start;
    }
}
