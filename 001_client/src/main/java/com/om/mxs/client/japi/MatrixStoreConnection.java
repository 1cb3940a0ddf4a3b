/*
 * Parses each host string into a name and a port, then opens an ONC RPC TCP client to the first
 * host that connects. Strings are sent as UTF-8 and the client gets a 30-second timeout.
 * MatrixStore.Builder calls connect() once per store.
 */
package com.om.mxs.client.japi;

import com.om.mxs.client.stubs.mxsrpc;

import java.io.IOException;
import java.net.InetAddress;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpClient;

/**
 * The addresses of a vault server: each host is "name" or "name:port"; DEFAULT_PORT when the
 * port is left out. The first host that accepts a connection is used.
 */
public class MatrixStoreConnection
{
    public static final int DEFAULT_PORT = 9099;
    static final int TIMEOUT_MS = 30000;

    private final String[] _hosts;

    private MatrixStoreConnection(String[] hosts)
    {
        _hosts = hosts;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    OncRpcTcpClient connect() throws IOException
    {
        // Each failing host replaces this error, so only the last host's failure is thrown. With
        // an empty host list, this message is the one thrown.
        IOException last = new IOException("No hosts given");
        for(String h: _hosts) {
            h = h.trim();
            // The split is at the last colon: "vs1:9100" gives name "vs1" and port 9100, while
            // "vs1" gives port 9099.
            int colon = h.lastIndexOf(':');
            String name = colon < 0 ? h : h.substring(0, colon);
            try {
                // A non-numeric port throws NumberFormatException, which is caught below so the
                // next host is tried.
                int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(h.substring(colon + 1));
                OncRpcTcpClient client = new OncRpcTcpClient(InetAddress.getByName(name),
                        mxsrpc.MXSRPCPROGRAM, port, TIMEOUT_MS);
                client.setCharacterEncoding("UTF-8");
                return client;
            }
            catch(IOException | OncRpcException | NumberFormatException e) {
                last = new IOException("Cannot connect to " + h + ": " + e.getMessage(), e);
            }
        }
        throw last;
    }

    public static class Builder
    {
        private String[] _hosts = new String[0];

        public Builder withHosts(String... hosts)
        {
            // The array is cloned, so later changes to the caller's array do not alter the host
            // list.
            _hosts = hosts.clone();
            return this;
        }

        public MatrixStoreConnection build()
        {
            return new MatrixStoreConnection(_hosts);
        }
    }
}
