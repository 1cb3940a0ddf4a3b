package com.om.mxs.client.japi;

import java.util.Arrays;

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

    public boolean matches(Attribute a)
    {
        if(!_name.equals(a._name)) {
            return false;
        }
        if(_value instanceof byte[] && a._value instanceof byte[]) {
            return Arrays.equals((byte[])_value, (byte[])a._value);
        }
        return _value.equals(a._value);
    }

    /**
     * The value as text; byte values as lower-case hex.
     */
    public String valueString()
    {
        if(_value instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for(byte b: (byte[])_value) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        }
        return String.valueOf(_value);
    }

    @Override
    public String toString()
    {
        return _name + "=" + valueString();
    }
}
