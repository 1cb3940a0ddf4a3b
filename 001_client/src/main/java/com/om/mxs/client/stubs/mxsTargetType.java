/*
 * Seven int constants, 0 through 6, each naming a distinct kind of target, for code that passes
 * the target kind as a plain int.
 */
package com.om.mxs.client.stubs;

public interface mxsTargetType
{
    public static final int VAULT = 0;
    public static final int USER = 1;
    public static final int OBJECT = 2;
    public static final int AUDIT = 3;
    public static final int CREDENTIAL = 4;
    public static final int CLUSTER = 5;
    public static final int SPACE = 6;
}
