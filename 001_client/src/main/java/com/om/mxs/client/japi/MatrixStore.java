/*
 * Logs in over a client opened by MatrixStoreConnection and keeps the session string the server
 * returns. Vaults, objects and streams send their RPCs through call(), which turns transport
 * errors and non-OK statuses into IOExceptions. Builder.build() must succeed before anything else
 * is used. closeConnection() logs out once and then closes the client.
 */
package com.om.mxs.client.japi;

import com.om.mxs.client.japi.cred.Credentials;
import com.om.mxs.client.japi.vault.VaultInfo;
import com.om.mxs.client.stubs.mxsAttributes;
import com.om.mxs.client.stubs.mxsAuthArgs;
import com.om.mxs.client.stubs.mxsListResult;
import com.om.mxs.client.stubs.mxsResult;
import com.om.mxs.client.stubs.mxsTargetArgs;
import com.om.mxs.client.stubs.mxsTargetType;
import com.om.mxs.client.stubs.mxsrpc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.OncRpcAuthenticationException;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpClient;
import org.ralrorio.oncrpc.XdrAble;

/**
 * A logged-in session with a vault server over one ONC RPC connection. Vaults opened from it
 * share the connection, which may be used from several threads at once.
 */
public class MatrixStore
{
    private static final Logger LOG = Logger.getLogger(MatrixStore.class.getName());

    private final OncRpcTcpClient _client;
    private final String _session;
    /**
     * Set by the first closeConnection(), so later calls, including dispose(), return at once.
     */
    private boolean _closed;

    private MatrixStore(OncRpcTcpClient client, String session)
    {
        _client = client;
        _session = session;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    String session()
    {
        return _session;
    }

    /**
     * Makes the call and returns its result, or throws: FileNotFoundException when the server
     * answers NOT_FOUND, another IOException on any other failure.
     */
    <T extends mxsResult> T call(int procedure, int version, XdrAble args, T result) throws IOException
    {
        try {
            _client.call(procedure, version, args, result);
        }
        catch(OncRpcAuthenticationException e) {
            throw new IOException("Authentication failed (status " + e.getAuthStatus() + ")", e);
        }
        catch(OncRpcException e) {
            throw new IOException("Vault server call " + procedure + " failed: " + e.getMessage(), e);
        }
        // NOT_FOUND is checked before the general status test, so it surfaces as
        // FileNotFoundException, a subclass of IOException. MxsObject.exists() and Vault.exist()
        // catch only that type to answer false, while other failures still propagate.
        if(result.status == mxsResult.NOT_FOUND) {
            throw new FileNotFoundException(result.value);
        }
        if(result.status != mxsResult.OK) {
            throw new IOException(result.value);
        }
        return result;
    }

    public Iterator<VaultInfo> listVaults() throws IOException
    {
        mxsTargetArgs args = new mxsTargetArgs();
        args.session = _session;
        args.targetType = mxsTargetType.VAULT;
        mxsListResult res = call(mxsrpc.rpcGetPrivilegesOnEntities_4, mxsrpc.MXSRPCVERSION_V4, args, new mxsListResult());
        List<VaultInfo> vaults = new ArrayList<VaultInfo>();
        // res.ids and res.attrs are parallel: entry i is a vault ID with its attribute list. The
        // name is the last __mxs__name attribute in that list, or null when there is none.
        for(int i = 0; i < res.ids.length; i++) {
            String name = null;
            for(Attribute a: res.attrs[i]) {
                if(a.getName().equals(mxsAttributes.MXS_NAME)) {
                    name = (String)a.getValue();
                }
            }
            vaults.add(new VaultInfo(res.ids[i], name));
        }
        return vaults.iterator();
    }

    /**
     * No call is made: Vault.exist() tells whether the ID names a vault.
     */
    public Vault openVault(String vaultId)
    {
        return new Vault(this, vaultId);
    }

    /**
     * Logs out and closes the connection; calls still waiting fail.
     */
    public synchronized void closeConnection()
    {
        if(_closed) {
            return;
        }
        // The flag is set before logging out, so a failed logout is not retried by a second call.
        _closed = true;
        try {
            mxsTargetArgs args = new mxsTargetArgs();
            args.session = _session;
            call(mxsrpc.rpcLogout_4, mxsrpc.MXSRPCVERSION_V4, args, new mxsResult());
        }
        catch(IOException e) {
            // A failed logout is only logged at FINE level, and the client is still closed below.
            LOG.fine("Logout failed: " + e.getMessage());
        }
        _client.close();
    }

    public void dispose()
    {
        closeConnection();
    }

    public static class Builder
    {
        private MatrixStoreConnection _connection;
        private Credentials _credentials;

        public Builder withConnection(MatrixStoreConnection connection)
        {
            _connection = connection;
            return this;
        }

        public Builder withCredentials(Credentials credentials)
        {
            _credentials = credentials;
            return this;
        }

        /**
         * Connects and logs in; a refused login throws an IOException.
         */
        public MatrixStore build() throws IOException
        {
            OncRpcTcpClient client = _connection.connect();
            // This temporary store has a null session. It exists only so that authentication can
            // reuse call() for its status handling. The store that is returned carries the session
            // taken from res.value.
            MatrixStore store = new MatrixStore(client, null);
            mxsAuthArgs args = new mxsAuthArgs();
            // The Credentials decide the kind code; the ID and secret are sent as given.
            args.kind = _credentials.isAccessKey() ? mxsAuthArgs.ACCESS_KEY : mxsAuthArgs.USERNAME_PASSWORD;
            args.id = _credentials.getId();
            args.secret = _credentials.getSecret();
            try {
                mxsResult res = store.call(mxsrpc.rpcAuthenticate_4, mxsrpc.MXSRPCVERSION_V4, args, new mxsResult());
                return new MatrixStore(client, res.value);
            }
            catch(IOException e) {
                // On a refused or failed login the client is closed before the error is rethrown,
                // so no connection is left open.
                client.close();
                throw e;
            }
        }
    }
}
