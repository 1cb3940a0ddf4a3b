// Stand-in for the vault server: answers the vault RPC program from memory on loopback.
package telvabex.stubs.vault;

import com.om.mxs.client.japi.Attribute;
import com.om.mxs.client.japi.MatrixStoreConnection;
import com.om.mxs.client.stubs.mxsAttributes;
import com.om.mxs.client.stubs.mxsAuthArgs;
import com.om.mxs.client.stubs.mxsListResult;
import com.om.mxs.client.stubs.mxsResult;
import com.om.mxs.client.stubs.mxsSearchArgs;
import com.om.mxs.client.stubs.mxsStreamArgs;
import com.om.mxs.client.stubs.mxsTargetArgs;
import com.om.mxs.client.stubs.mxsTargetType;
import com.om.mxs.client.stubs.mxsrpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.ralrorio.oncrpc.OncRpcAuthenticationException;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.security.SecurityCallbackServer;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;
import org.ralrorio.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.ralrorio.oncrpc.server.OncRpcTcpServerTransport;

/*
 * Stand-in for the vault server. It answers the vault RPC program (numbers in mxsrpc) on
 * loopback over the project's own ONC RPC server transport, and keeps vaults, users, access keys
 * and objects (data and typed attributes) in memory only. Used by the vault client's tools and
 * by the archive plugin, from the command line or started in-process by tests.
 */
public class VaultServer implements OncRpcDispatchable
{
    static final int AUTH_BADCRED = 1;
    static final int AUTH_REJECTEDCRED = 2;
    private static final int BUFFER_SIZE = 256 * 1024;

    private static class StoredObject
    {
        final Map<String, Attribute> attrs = new LinkedHashMap<>();
        byte[] data = new byte[0];
    }

    private static class StoredVault
    {
        final Map<String, Attribute> attrs = new LinkedHashMap<>();
        final Map<String, StoredObject> objects = new LinkedHashMap<>();
    }

    private static class WriteHandle
    {
        final StoredObject obj;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        WriteHandle(StoredObject obj)
        {
            this.obj = obj;
        }
    }

    private final Map<String, StoredVault> _vaults = new LinkedHashMap<>();
    private final Map<String, String> _users = new HashMap<>();
    private final Map<String, String> _accessKeys = new HashMap<>();
    private final Set<String> _sessions = new HashSet<>();
    private final Map<Long, Object> _handles = new HashMap<>();
    private long _nextHandle = 1;
    private OncRpcTcpServerTransport _transport;

    public synchronized void addVault(String id, String name)
    {
        StoredVault v = new StoredVault();
        put(v.attrs, new Attribute(mxsAttributes.MXS_NAME, name));
        put(v.attrs, new Attribute(mxsAttributes.MXS_ONLINE, true));
        _vaults.put(id, v);
    }

    public synchronized void addUser(String name, String password)
    {
        _users.put(name, password);
    }

    public synchronized void addAccessKey(String id, String secret)
    {
        _accessKeys.put(id, secret);
    }

    /**
     * Listens on 127.0.0.1 at port (0 for an ephemeral one) and returns the bound port.
     */
    public int start(int port) throws IOException
    {
        try {
            SecurityCallbackServer.initialise(new SecurityCallbackServer.SecurityCallbackServerImpl() {});
        }
        catch(IllegalStateException e) {
            // initialised already in this JVM
        }
        try {
            _transport = new OncRpcTcpServerTransport(this, InetAddress.getLoopbackAddress(), port,
                    new OncRpcServerTransportRegistrationInfo[] {
                            new OncRpcServerTransportRegistrationInfo(mxsrpc.MXSRPCPROGRAM, mxsrpc.MXSRPCVERSION),
                            new OncRpcServerTransportRegistrationInfo(mxsrpc.MXSRPCPROGRAM, mxsrpc.MXSRPCVERSION_V4) },
                    BUFFER_SIZE);
        }
        catch(OncRpcException e) {
            throw new IOException(e.getMessage(), e);
        }
        // the vault client sends its strings in UTF-8
        _transport.setCharacterEncoding("UTF-8");
        _transport.listen();
        return _transport.getPort();
    }

    public void stop()
    {
        _transport.close();
    }

    private static <T extends XdrAble> T args(OncRpcCallInformation call, T args) throws OncRpcException, IOException
    {
        call.retrieveCall(args);
        return args;
    }

    /**
     * A refused login or unknown session throws an OncRpcAuthenticationException, which the
     * transport answers with an RPC authentication error.
     */
    public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure) throws OncRpcException, IOException
    {
        mxsResult res;
        if(version == mxsrpc.MXSRPCVERSION_V4) {
            switch(procedure) {
                case mxsrpc.rpcAuthenticate_4:
                    res = authenticate(args(call, new mxsAuthArgs()));
                    break;
                case mxsrpc.rpcLogout_4:
                    res = logout(args(call, new mxsTargetArgs()));
                    break;
                case mxsrpc.rpcGetPrivilegesOnEntities_4:
                    res = listVaults(args(call, new mxsTargetArgs()));
                    break;
                case mxsrpc.rpcSearchWithMd_4:
                    res = search(args(call, new mxsSearchArgs()));
                    break;
                default:
                    call.failProcedureUnavailable();
                    return;
            }
        }
        else {
            switch(procedure) {
                case mxsrpc.rpcOpenWrite_2:
                    res = openWrite(args(call, new mxsTargetArgs()));
                    break;
                case mxsrpc.rpcWrite_2:
                case mxsrpc.rpcCloseWrite_2:
                    res = write(args(call, new mxsStreamArgs()), procedure == mxsrpc.rpcCloseWrite_2);
                    break;
                case mxsrpc.rpcOpenRead_2:
                    res = openRead(args(call, new mxsTargetArgs()));
                    break;
                case mxsrpc.rpcRead_2:
                case mxsrpc.rpcCloseRead_2:
                    res = read(args(call, new mxsStreamArgs()), procedure == mxsrpc.rpcCloseRead_2);
                    break;
                case mxsrpc.rpcDeleteObject_2:
                    res = delete(args(call, new mxsTargetArgs()));
                    break;
                case mxsrpc.rpcGetMetadataValue_2:
                case mxsrpc.rpcGetMetadataList_2:
                    res = metadata(args(call, new mxsTargetArgs()));
                    break;
                default:
                    call.failProcedureUnavailable();
                    return;
            }
        }
        call.reply(res);
    }

    private static mxsResult status(mxsResult res, int status, String message)
    {
        res.status = status;
        res.value = message;
        return res;
    }

    private static void put(Map<String, Attribute> attrs, Attribute a)
    {
        attrs.put(a.getName(), a);
    }

    private synchronized mxsResult authenticate(mxsAuthArgs a) throws OncRpcAuthenticationException
    {
        Map<String, String> known = a.kind == mxsAuthArgs.ACCESS_KEY ? _accessKeys : _users;
        if(!a.secret.equals(known.get(a.id))) {
            throw new OncRpcAuthenticationException(AUTH_BADCRED);
        }
        mxsResult res = new mxsResult();
        res.value = UUID.randomUUID().toString();
        _sessions.add(res.value);
        return res;
    }

    private void checkSession(String session) throws OncRpcAuthenticationException
    {
        if(!_sessions.contains(session)) {
            throw new OncRpcAuthenticationException(AUTH_REJECTEDCRED);
        }
    }

    private synchronized mxsResult logout(mxsTargetArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        _sessions.remove(a.session);
        return new mxsResult();
    }

    private synchronized mxsResult listVaults(mxsTargetArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsListResult res = new mxsListResult();
        res.ids = _vaults.keySet().toArray(new String[0]);
        res.attrs = new Attribute[res.ids.length][];
        for(int i = 0; i < res.ids.length; i++) {
            res.attrs[i] = _vaults.get(res.ids[i]).attrs.values().toArray(new Attribute[0]);
        }
        return res;
    }

    /**
     * The vault's or object's attributes (all, or the one named), or null after setting res to
     * NOT_FOUND.
     */
    private Map<String, Attribute> target(mxsTargetArgs a, mxsResult res)
    {
        StoredVault v = _vaults.get(a.vault);
        if(v == null) {
            status(res, mxsResult.NOT_FOUND, "Vault not found: " + a.vault);
            return null;
        }
        if(a.targetType == mxsTargetType.VAULT) {
            return v.attrs;
        }
        StoredObject o = v.objects.get(a.oid);
        if(o == null) {
            status(res, mxsResult.NOT_FOUND, "Object not found: " + a.oid);
            return null;
        }
        return o.attrs;
    }

    private synchronized mxsResult metadata(mxsTargetArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsListResult res = new mxsListResult();
        Map<String, Attribute> attrs = target(a, res);
        if(attrs == null) {
            return res;
        }
        Attribute[] out = attrs.values().toArray(new Attribute[0]);
        if(!a.name.isEmpty()) {
            if(!attrs.containsKey(a.name)) {
                return status(res, mxsResult.NOT_FOUND, "Attribute not found: " + a.name);
            }
            out = new Attribute[] { attrs.get(a.name) };
        }
        res.ids = new String[] { a.targetType == mxsTargetType.VAULT ? a.vault : a.oid };
        res.attrs = new Attribute[][] { out };
        return res;
    }

    private synchronized mxsResult openWrite(mxsTargetArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsResult res = new mxsResult();
        StoredObject o;
        if(a.oid.isEmpty()) {
            StoredVault v = _vaults.get(a.vault);
            if(v == null) {
                return status(res, mxsResult.NOT_FOUND, "Vault not found: " + a.vault);
            }
            o = new StoredObject();
            a.oid = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            put(o.attrs, new Attribute(mxsAttributes.MXS_CREATION_TIME, now));
            put(o.attrs, new Attribute(mxsAttributes.MXS_LENGTH, 0L));
            put(o.attrs, new Attribute(mxsAttributes.MXFS_CREATION_TIME, now));
            put(o.attrs, new Attribute(mxsAttributes.MXFS_MODIFICATION_TIME, now));
            v.objects.put(a.oid, o);
        }
        else {
            a.targetType = mxsTargetType.OBJECT;
            if(target(a, res) == null) {
                return res;
            }
            o = _vaults.get(a.vault).objects.get(a.oid);
        }
        for(Attribute at: a.attrs) {
            put(o.attrs, at);
        }
        res.value = a.oid;
        res.handle = _nextHandle++;
        _handles.put(res.handle, new WriteHandle(o));
        return res;
    }

    /**
     * Appends the data; on close the object's data becomes what was written, and its length,
     * modification time and MD5 (the 16 digest bytes) are set.
     */
    private synchronized mxsResult write(mxsStreamArgs a, boolean close) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        Object h = _handles.get(a.handle);
        if(!(h instanceof WriteHandle)) {
            return status(new mxsResult(), mxsResult.FAILED, "Invalid write handle: " + a.handle);
        }
        WriteHandle w = (WriteHandle)h;
        w.data.write(a.data, a.off, a.len);
        if(close) {
            _handles.remove(a.handle);
            w.obj.data = w.data.toByteArray();
            put(w.obj.attrs, new Attribute(mxsAttributes.MXS_LENGTH, (long)w.obj.data.length));
            put(w.obj.attrs, new Attribute(mxsAttributes.MXFS_MODIFICATION_TIME, System.currentTimeMillis()));
            try {
                put(w.obj.attrs, new Attribute(mxsAttributes.MXS_CALC_MD5, MessageDigest.getInstance("MD5").digest(w.obj.data)));
            }
            catch(NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return new mxsResult();
    }

    private synchronized mxsResult openRead(mxsTargetArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsResult res = new mxsResult();
        a.targetType = mxsTargetType.OBJECT;
        if(target(a, res) == null) {
            return res;
        }
        res.handle = _nextHandle++;
        _handles.put(res.handle, new ByteArrayInputStream(_vaults.get(a.vault).objects.get(a.oid).data));
        return res;
    }

    /**
     * Answers at most length bytes; none at the end of the data.
     */
    private synchronized mxsResult read(mxsStreamArgs a, boolean close) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsResult res = new mxsResult();
        Object h = close ? _handles.remove(a.handle) : _handles.get(a.handle);
        if(!(h instanceof ByteArrayInputStream)) {
            return status(res, mxsResult.FAILED, "Invalid read handle: " + a.handle);
        }
        if(!close) {
            ByteArrayInputStream in = (ByteArrayInputStream)h;
            res.data = new byte[Math.min(a.length, in.available())];
            in.read(res.data, 0, res.data.length);
        }
        return res;
    }

    private synchronized mxsResult delete(mxsTargetArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsResult res = new mxsResult();
        a.targetType = mxsTargetType.OBJECT;
        if(target(a, res) != null) {
            _vaults.get(a.vault).objects.remove(a.oid);
        }
        return res;
    }

    /**
     * Objects matching every term (equal name, type and value; __mxs__all=true matches all), in
     * creation order, one page of them, each with the requested attributes it has.
     */
    private synchronized mxsResult search(mxsSearchArgs a) throws OncRpcAuthenticationException
    {
        checkSession(a.session);
        mxsListResult res = new mxsListResult();
        StoredVault v = _vaults.get(a.vault);
        if(v == null) {
            return status(res, mxsResult.NOT_FOUND, "Vault not found: " + a.vault);
        }
        List<String> ids = new ArrayList<>();
        List<Attribute[]> attrs = new ArrayList<>();
        long skip = (long)(a.page - 1) * a.pageSize;
        for(Map.Entry<String, StoredObject> e: v.objects.entrySet()) {
            if(ids.size() == a.pageSize) {
                break;
            }
            if(!matches(e.getValue(), a.terms) || skip-- > 0) {
                continue;
            }
            ids.add(e.getKey());
            List<Attribute> md = new ArrayList<>();
            for(String n: a.names) {
                Attribute at = e.getValue().attrs.get(n);
                if(at != null) {
                    md.add(at);
                }
            }
            attrs.add(md.toArray(new Attribute[0]));
        }
        res.ids = ids.toArray(new String[0]);
        res.attrs = attrs.toArray(new Attribute[0][]);
        return res;
    }

    private static boolean matches(StoredObject o, Attribute[] terms)
    {
        for(Attribute t: terms) {
            if(t.getName().equals(mxsAttributes.MXS_ALL) && Boolean.TRUE.equals(t.getValue())) {
                continue;
            }
            Attribute at = o.attrs.get(t.getName());
            if(at == null || !at.getValue().equals(t.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static void usage()
    {
        System.out.println("Vault server stand-in (in memory, on 127.0.0.1)");
        System.out.println("Usage: [--port=" + MatrixStoreConnection.DEFAULT_PORT + "] --vault=ID:NAME ... --user=NAME:PASSWORD ... --accesskey=ID:SECRET ...");
        System.out.println("--port=0 picks a free port; options may be repeated.");
    }

    public static void main(String[] args) throws Exception
    {
        VaultServer server = new VaultServer();
        int port = MatrixStoreConnection.DEFAULT_PORT;
        for(String arg: args) {
            int eq = arg.indexOf('=');
            String val = eq < 0 ? "" : arg.substring(eq + 1);
            int colon = val.indexOf(':');
            String opt = eq < 0 ? arg : arg.substring(0, eq);
            if(opt.equals("--port")) {
                port = Integer.parseInt(val);
            }
            else if(colon > 0 && opt.equals("--vault")) {
                server.addVault(val.substring(0, colon), val.substring(colon + 1));
            }
            else if(colon > 0 && opt.equals("--user")) {
                server.addUser(val.substring(0, colon), val.substring(colon + 1));
            }
            else if(colon > 0 && opt.equals("--accesskey")) {
                server.addAccessKey(val.substring(0, colon), val.substring(colon + 1));
            }
            else {
                System.out.println("Bad option: " + arg);
                usage();
                System.exit(1);
            }
        }
        System.out.println("Vault server stand-in listening on 127.0.0.1:" + server.start(port));
        Thread.currentThread().join();
    }
}
