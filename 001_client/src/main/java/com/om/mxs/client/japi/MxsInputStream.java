/*
 * Holds a read handle opened by MxsObject.newInputStream() and pulls data in chunks with
 * rpcRead_2. Bytes are served from the last chunk until it is used up. An empty chunk marks the
 * end of the data, and close() releases the handle with rpcCloseRead_2.
 */
package com.om.mxs.client.japi;

import com.om.mxs.client.stubs.mxsResult;
import com.om.mxs.client.stubs.mxsStreamArgs;
import com.om.mxs.client.stubs.mxsrpc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an object's data from the server, at most bufferSize bytes per call.
 */
public class MxsInputStream extends InputStream
{
    private final MatrixStore _store;
    private final long _handle;
    private final int _bufferSize;
    /**
     * Starts empty, so the first read fetches a chunk.
     */
    private byte[] _buf = new byte[0];
    private int _pos;
    private boolean _eof;
    private boolean _closed;

    MxsInputStream(MatrixStore store, long handle, int bufferSize)
    {
        _store = store;
        _handle = handle;
        _bufferSize = bufferSize;
    }

    private mxsStreamArgs args()
    {
        mxsStreamArgs args = new mxsStreamArgs();
        args.session = _store.session();
        args.handle = _handle;
        return args;
    }

    private boolean fill() throws IOException
    {
        // Bytes remain from the last chunk, so no call is made.
        if(_pos < _buf.length) {
            return true;
        }
        if(_eof) {
            return false;
        }
        mxsStreamArgs args = args();
        args.length = _bufferSize;
        _buf = _store.call(mxsrpc.rpcRead_2, mxsrpc.MXSRPCVERSION, args, new mxsResult()).data;
        _pos = 0;
        // Once set, _eof stays true and no further read calls reach the server.
        _eof = _buf.length == 0;
        return !_eof;
    }

    @Override
    public int read() throws IOException
    {
        // The mask turns byte -1 into 255, keeping -1 free to mean end of data.
        return fill() ? _buf[_pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if(len == 0) {
            return 0;
        }
        if(!fill()) {
            return -1;
        }
        // At most what remains of the current chunk is returned, so a count smaller than len does
        // not mean the end.
        int n = Math.min(len, _buf.length - _pos);
        System.arraycopy(_buf, _pos, b, off, n);
        _pos += n;
        return n;
    }

    @Override
    public void close() throws IOException
    {
        if(_closed) {
            return;
        }
        // Set before the call, so a second close() makes no call even if the first one failed.
        _closed = true;
        _store.call(mxsrpc.rpcCloseRead_2, mxsrpc.MXSRPCVERSION, args(), new mxsResult());
    }
}
