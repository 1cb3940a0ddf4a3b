package com.om.mxs.client.japi.vault;

/**
 * A vault the logged-in user may use: its ID and its name.
 */
public class VaultInfo
{
    private final String _id;
    private final String _name;

    public VaultInfo(String id, String name)
    {
        _id = id;
        _name = name;
    }

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
}
