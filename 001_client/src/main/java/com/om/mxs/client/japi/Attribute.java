package com.om.mxs.client.japi;

/**
 * A named, typed value attached to an object (or a vault) and used as a search term. The value is
 * a String, Boolean, Integer, Long or byte[]. Two attributes match only when name, type and value
 * are equal, so "1" does not match 1.
 */
public class Attribute
{
    private final String _name;
    private final Object _value;

    private Attribute(String name, Object value)
    {
        _name = name;
        _value = value;
    }

    public Attribute(String name, String value)
    {
        this(name, (Object)value);
    }

    public Attribute(String name, boolean value)
    {
        this(name, Boolean.valueOf(value));
    }

    public Attribute(String name, int value)
    {
        this(name, Integer.valueOf(value));
    }

    public Attribute(String name, long value)
    {
        this(name, Long.valueOf(value));
    }

    public Attribute(String name, byte[] value)
    {
        this(name, (Object)value);
    }

    public String getName()
    {
        return _name;
    }

    public Object getValue()
    {
        return _value;
    }

    @Override
    public String toString()
    {
        return _name + "=" + _value;
    }
}
