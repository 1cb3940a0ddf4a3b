package com.om.mxs.client.japi.cred;

/**
 * What a vault client logs in with: a user name and password, or an access key ID and secret.
 */
public class Credentials
{
    private final boolean _accessKey;
    private final String _id;
    private final String _secret;

    private Credentials(boolean accessKey, String id, String secret)
    {
        _accessKey = accessKey;
        _id = id;
        _secret = secret;
    }

    public static Credentials newUsernamePasswordCredentials(String username, char[] password)
    {
        return new Credentials(false, username, new String(password));
    }

    public static Credentials newAccessKeyCredentials(String accessKeyId, String secret)
    {
        return new Credentials(true, accessKeyId, secret);
    }

    public boolean isAccessKey()
    {
        return _accessKey;
    }

    /**
     * The user name or the access key ID.
     */
    public String getId()
    {
        return _id;
    }

    /**
     * The password or the access key secret.
     */
    public String getSecret()
    {
        return _secret;
    }
}
