/*
 * Converts attribute arrays to and from XDR: a count, then for each attribute its name, a type
 * code and the value in that type's encoding. String lists are a count followed by the strings.
 * mxsListResult uses these methods to carry entry IDs and their attribute lists. The constants
 * name attributes the client sends or reads, such as __mxs__online on vaults and the MXFS_*
 * attributes read by MXFSFileAttributes.
 */
package com.om.mxs.client.stubs;

import com.om.mxs.client.japi.Attribute;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * XDR form of typed attributes (name, type code, value) and of string lists, plus the names of
 * the attributes the vault server keeps itself.
 */
public final class mxsAttributes
{
    /**
     * Type codes are written before each value, so they must match the numbers the server uses.
     */
    public static final int STRING = 0;
    public static final int BOOLEAN = 1;
    public static final int INT = 2;
    public static final int LONG = 3;
    public static final int BYTES = 4;

    public static final String MXS_ALL = "__mxs__all";
    public static final String MXS_LENGTH = "__mxs__length";
    public static final String MXS_CREATION_TIME = "__mxs__creationTime";
    public static final String MXS_CALC_MD5 = "__mxs__calc_md5";
    /**
     * Vault attributes, read with target type VAULT.
     */
    public static final String MXS_ONLINE = "__mxs__online";
    public static final String MXS_NAME = "__mxs__name";

    public static final String MXFS_FILENAME = "MXFS_FILENAME";
    public static final String MXFS_PARENTOID = "MXFS_PARENTOID";
    public static final String MXFS_CREATION_TIME = "MXFS_CREATION_TIME";
    public static final String MXFS_MODIFICATION_TIME = "MXFS_MODIFICATION_TIME";

    /**
     * Holds only static members and is never instantiated.
     */
    private mxsAttributes() {
    }

    public static void encode(XdrTcpEncodingStream xdr, Attribute[] attrs) throws OncRpcException, IOException
    {
        xdr.xdrEncodeInt(attrs.length);
        for(Attribute a: attrs) {
            xdr.xdrEncodeString(a.getName());
            Object v = a.getValue();
            // The type code follows the value's Java class. Attribute's public constructors allow
            // only String, Boolean, Integer, Long or byte[], so the last branch handles byte[].
            if(v instanceof String) {
                xdr.xdrEncodeInt(STRING);
                xdr.xdrEncodeString((String)v);
            }
            else if(v instanceof Boolean) {
                xdr.xdrEncodeInt(BOOLEAN);
                xdr.xdrEncodeBoolean((Boolean)v);
            }
            else if(v instanceof Integer) {
                xdr.xdrEncodeInt(INT);
                xdr.xdrEncodeInt((Integer)v);
            }
            else if(v instanceof Long) {
                xdr.xdrEncodeInt(LONG);
                xdr.xdrEncodeLong((Long)v);
            }
            else {
                xdr.xdrEncodeInt(BYTES);
                xdr.xdrEncodeDynamicOpaque((byte[])v);
            }
        }
    }

    public static Attribute[] decode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        // The leading count sizes the array. The entries that follow must come in the order encode
        // writes them: name, code, value.
        Attribute[] attrs = new Attribute[xdr.xdrDecodeInt()];
        for(int i = 0; i < attrs.length; i++) {
            String name = xdr.xdrDecodeString();
            int type = xdr.xdrDecodeInt();
            // Each code builds the Attribute with the matching Java type, so a LONG value stays a
            // Long and does not equal an INT holding the same number.
            switch(type) {
                case STRING:
                    attrs[i] = new Attribute(name, xdr.xdrDecodeString());
                    break;
                case BOOLEAN:
                    attrs[i] = new Attribute(name, xdr.xdrDecodeBoolean());
                    break;
                case INT:
                    attrs[i] = new Attribute(name, xdr.xdrDecodeInt());
                    break;
                case LONG:
                    attrs[i] = new Attribute(name, xdr.xdrDecodeLong());
                    break;
                case BYTES:
                    attrs[i] = new Attribute(name, xdr.xdrDecodeDynamicOpaque());
                    break;
                default:
                    // An unknown code stops decoding, and MatrixStore.call() wraps this
                    // OncRpcException in an IOException.
                    throw new OncRpcException("Unknown attribute type: " + type);
            }
        }
        return attrs;
    }

    public static void encodeStrings(XdrTcpEncodingStream xdr, String[] s) throws OncRpcException, IOException
    {
        // The count goes first, and decodeStrings reads it back to size its array.
        xdr.xdrEncodeInt(s.length);
        for(String e: s) {
            xdr.xdrEncodeString(e);
        }
    }

    public static String[] decodeStrings(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        String[] s = new String[xdr.xdrDecodeInt()];
        for(int i = 0; i < s.length; i++) {
            s[i] = xdr.xdrDecodeString();
        }
        return s;
    }
}
