/*
 * Buffers writes in one array and sends it with rpcWrite_2 when it fills or is flushed. close()
 * sends the remaining bytes with rpcCloseWrite_2, which ends the handle.
 */
package com.om.mxs.client.japi;

import com.om.mxs.client.stubs.mxsResult;
import com.om.mxs.client.stubs.mxsStreamArgs;
import com.om.mxs.client.stubs.mxsrpc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an object's data to the server in calls of up to bufferSize bytes. Closing commits the
 * data; the server then sets the object's length, modification time and __mxs__calc_md5.
 */
public class MxsOutputStream extends OutputStream
{
    private final MatrixStore _store;
    private final long _handle;
    private final byte[] _buf;
    private int _count;
    private boolean _closed;

    MxsOutputStream(MatrixStore store, long handle, int bufferSize)
    {
        _store = store;
        _handle = handle;
        _buf = new byte[bufferSize];
    }

    private void send(byte[] b, int off, int len, int procedure) throws IOException
    {
        mxsStreamArgs args = new mxsStreamArgs();
        args.session = _store.session();
        args.handle = _handle;
        args.data = b;
        args.off = off;
        args.len = len;
        _store.call(procedure, mxsrpc.MXSRPCVERSION, args, new mxsResult());
    }

    @Override
    public void write(int b) throws IOException
    {
        // The buffer is flushed only when full, so there is always room for the byte after this
        // check.
        if(_count == _buf.length) {
            flush();
        }
        _buf[_count++] = (byte)b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Data that does not fit after the buffered bytes forces a flush first, which keeps the
        // order. With a 65536-byte buffer holding 60000 bytes, a 10000-byte write sends the 60000
        // bytes and then buffers the 10000.
        if(len > _buf.length - _count) {
            flush();
        }
        // A write at least as large as the whole buffer is not copied. After the flush above it is
        // sent directly, so 70000 bytes go out in one call.
        if(len >= _buf.length) {
            send(b, off, len, mxsrpc.rpcWrite_2);
            return;
        }
        System.arraycopy(b, off, _buf, _count, len);
        _count += len;
    }

    @Override
    public void flush() throws IOException
    {
        if(_count > 0) {
            send(_buf, 0, _count, mxsrpc.rpcWrite_2);
            _count = 0;
        }
    }

    @Override
    public void close() throws IOException
    {
        if(_closed) {
            return;
        }
        // Set before sending, so a close that fails is not retried.
        _closed = true;
        // The last buffered bytes travel with the close call, even when _count is 0.
        send(_buf, 0, _count, mxsrpc.rpcCloseWrite_2);
    }
}
