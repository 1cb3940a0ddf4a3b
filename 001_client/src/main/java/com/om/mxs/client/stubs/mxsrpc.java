/*
 * Holds the numeric identifiers for remote procedure calls: a program number, three protocol
 * version numbers and one procedure number per call. Each procedure name carries the version it
 * belongs to as a suffix (_2, _3 or _4). Where a call exists under both _2 and _3, the two names
 * share one number. The calls suffixed _4 use 44 to 52. A caller picks the program number, a
 * version and the procedure number together, so a procedure constant only matters alongside the
 * matching version constant.
 */
package com.om.mxs.client.stubs;

public interface mxsrpc
{
    public static final int rpcTruncate_2 = 40;
    public static final int rpcDeleteObject_2 = 16;
    /**
     * Base version; every name ending in _2 belongs to it.
     */
    public static final int MXSRPCVERSION = 2;
    public static final int rpcAuthenticate_4 = 47;
    public static final int rpcCloseWrite_2 = 11;
    public static final int rpcGetPolicyList_2 = 28;
    public static final int rpcLogout_4 = 48;
    public static final int rpcChangePassword_4 = 52;
    public static final int rpcPing_2 = 1;
    public static final int rpcWrite_2 = 10;
    public static final int rpcARaoWrite_2 = 39;
    /**
     * The _3 name and the _2 name share procedure number 9, so the number alone does not tell the
     * versions apart.
     */
    public static final int rpcOpenWrite_3 = 9;
    public static final int rpcOpenWrite_2 = 9;
    public static final int rpcGetCapabilityValue_2 = 24;
    /**
     * Program number that goes with every version and procedure number in this interface.
     */
    public static final int MXSRPCPROGRAM = 600000000;
    public static final int rpcDeleteObjectForcefully_4 = 45;
    public static final int rpcAReadAt_2 = 42;
    public static final int rpcSearch_2 = 22;
    public static final int rpcAWrite_2 = 30;
    public static final int rpcUpdateVault_2 = 4;
    public static final int rpcAddMetadataList_3 = 41;
    public static final int rpcAddMetadataList_2 = 41;
    public static final int rpcGetWorkPermit_2 = 2;
    public static final int rpcSetPolicy_2 = 26;
    public static final int rpcCloseWriteDigest_2 = 33;
    /**
     * A plain length limit of 256; no other constant here depends on it.
     */
    public static final int MAXSTRINGLEN = 256;
    public static final int rpcARaoRead_2 = 43;
    public static final int rpcCloseUpdate_2 = 29;
    public static final int rpcRead_2 = 13;
    public static final int rpcReadAt_2 = 34;
    public static final int rpcGetPolicyValue_2 = 27;
    public static final int rpcUpdateUser_2 = 7;
    public static final int rpcRemoveMetadata_2 = 19;
    public static final int rpcSetCapability_2 = 23;
    public static final int rpcRemoveUser_2 = 8;
    public static final int rpcCloseRead_2 = 14;
    public static final int rpcUpdateMetadata_3 = 18;
    public static final int rpcUpdateMetadata_2 = 18;
    public static final int rpcRetrieveAccessKey_4 = 51;
    public static final int rpcAddMetadata_3 = 17;
    public static final int rpcAddMetadata_2 = 17;
    public static final int rpcCancelStream_2 = 15;
    public static final int rpcGetPrivilegesOnEntities_4 = 50;
    public static final int rpcSearchWithMd_4 = 46;
    public static final int rpcCreateUser_2 = 6;
    public static final int rpcGetMetadataValue_2 = 20;
    public static final int rpcCloseWithDigest_2 = 37;
    public static final int rpcAWriteStatus_2 = 31;
    public static final int rpcCreateVault_2 = 3;
    public static final int rpcGetMetadataList_3 = 21;
    public static final int rpcGetMetadataList_2 = 21;
    public static final int rpcOpenInModeExt_3 = 36;
    public static final int rpcOpenInModeExt_2 = 36;
    public static final int rpcRemoveVault_2 = 5;
    /**
     * Newest version; the calls suffixed _4 are numbered with it.
     */
    public static final int MXSRPCVERSION_V4 = 4;
    public static final int MXSRPCVERSION_V3 = 3;
    public static final int rpcGetCapabilityList_2 = 25;
    public static final int rpcOpenInMode_3 = 32;
    public static final int rpcOpenInMode_2 = 32;
    public static final int rpcOpenRead_2 = 12;
    public static final int rpcTriggerDestubbing_4 = 44;
}
