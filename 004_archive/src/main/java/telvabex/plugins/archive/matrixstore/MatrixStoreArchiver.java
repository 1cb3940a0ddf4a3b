/*
 * Archives local media files to a MatrixStore vault, checks each upload against an MD5, reads back
 * metadata and file records for archived objects, and restores objects to local files. Instance
 * methods share one lazily built MatrixStore connection through getMatrixStore. Each vault
 * operation opens a Vault through createVault, which resolves the name through a static name-to-ID
 * cache, and disposes it in a finally block. On upload, putObject builds the MXFS folder chain,
 * creates the object, reports its ID, streams the data and then calls checkMD5. On restore,
 * getObject streams to a temporary file that DownloadProgressListener renames into place; the
 * static setLog and setSimulateOffline settings apply to every instance.
 */
package telvabex.plugins.archive.matrixstore;

import com.om.mxs.client.japi.Attribute;
import com.om.mxs.client.japi.MXFSFileAttributes;
import com.om.mxs.client.japi.MatrixStore;
import com.om.mxs.client.japi.MatrixStoreConnection;
import com.om.mxs.client.japi.MxsObject;
import com.om.mxs.client.japi.ObjectTypedAttributeView;
import com.om.mxs.client.japi.SearchTerm;
import com.om.mxs.client.japi.Vault;
import com.om.mxs.client.japi.cred.Credentials;
import com.om.mxs.client.japi.vault.VaultInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.ProgressReportingFileInputStream;
import telvabex.plugins.shared.util.ProgressReportingFileOutputStream;
import telvabex.plugins.shared.util.StreamProgressListener;
import telvabex.plugins.shared.util.Util;

/*
 * checkCredentials() checks that we can log in to the MatrixStore account and that the
 * configured vault is online.
 *
 * Each file is archived to MatrixStore by a call to putObject.
 *
 * getObjectMetadata() reads the MatrixStore File Attributes of an archived MatrixStore object.
 *
 * To restore archived media, getObject() downloads an object as a stream from a MatrixStore
 * vault to the specified local restore location.
 */

public class MatrixStoreArchiver {

    /**
     * Appended to the restore path to name the file a download is written to. The final name only
     * receives data through the move in downloadComplete, and the finally block in getObject
     * deletes any leftover temporary file.
     */
    static final String TEMP_SUFFIX = ".$$$";
    /**
     * Key under which putObject places the new object's ID in the params of the "Job update clip
     * params" event it sends to the listener.
     */
    static final String DATA_MXS_OBJECT_ID = "MatrixStore Object ID";

    // MXFS_CATEGORY values
    private static final int MXFS_CATEGORY_UNKNOWN = 0;
    /**
     * Folders created by getOrCreateFoldersForPath carry this category, and the folder search
     * requires it, so uploaded files (which get MXFS_CATEGORY_UNKNOWN) never match a folder
     * lookup.
     */
    private static final int MXFS_CATEGORY_FOLDER = 1;
    private static final int MXFS_CATEGORY_MOVIES = 2;
    private static final int MXFS_CATEGORY_MUSIC = 3;
    private static final int MXFS_CATEGORY_DOCUMENTS = 4;
    private static final int MXFS_CATEGORY_IMAGES = 5;
    private static final int MXFS_CATEGORY_VAULTS = 6;

    /**
     * getObjectMetadata reads this attribute back and records "" when it cannot be read.
     */
    private static final String MATRIXSTORE_METADATA_FILE_ORIG_PATH = "file_orig_path"; // metadata attribute for original file path on local media drive

    /**
     * Static, so one log serves all instances; debug drops messages while it is null.
     */
    private static ServiceLog serviceLog = null;
    /**
     * Static test switch: when true, createMatrixStore and createVault throw before contacting the
     * server, for every instance.
     */
    private static boolean simulateOffline = false;

    /**
     * Built on first use by getMatrixStore and kept for the life of the instance, until shutdown
     * closes it.
     */
    private MatrixStore matrixStore = null;
    private final MatrixStoreAccount matrixStoreAccount;
    /**
     * Static name-to-ID cache read and refilled only through the synchronized getVaultNamesToIDs,
     * so every instance, including the static checkCredentials path, sees the same map.
     */
    private static Map<String, String> vaultNamesToIDs = null;

    /**
     * No connection is made here; the first operation that needs the store builds it.
     */
    MatrixStoreArchiver(MatrixStoreAccount matrixStoreAccount) {
        this.matrixStoreAccount = matrixStoreAccount;
    }

    public static void setLog(ServiceLog serviceLogIn) {
        serviceLog = serviceLogIn;
    }

    public static void setSimulateOffline(boolean b) {
        simulateOffline = b;
    }

    static {
        // Runs once when the class loads. It sets the level of the MatrixStore SDK's
        // java.util.logging logger from this system property and attaches a console handler,
        // keeping WARNING when the property is unset, empty or not a valid level.
        String level = System.getProperty("catdv.matrixstore_archive.ms_log_level");

        Level logLevel = Level.WARNING;	// choose between INFO, WARNING, SEVERE, FINE, FINER, FINEST

        if (level != null && !level.isEmpty()) {
            try {
                // Level.parse accepts level names such as FINE or numeric values. On a bad value
                // the message is printed and logLevel stays WARNING.
                logLevel = Level.parse(level);
            } catch (IllegalArgumentException ex) {
                System.out.println("MATRIXSTORE_LOG_DEBUG Invalid value '" + level + "' for " + "catdv.matrixstore_archive.ms_log_level");
                ex.printStackTrace();
            }
        }

        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(logLevel);
        consoleHandler.setFormatter(new SimpleFormatter());

        Logger system = Logger.getLogger("com.om.mxs.client"); // logger of the MatrixStore SDK
        system.setLevel(logLevel);
        system.addHandler(consoleHandler);
    }

    /**
     * Validates the account before building anything. Cluster hosts are always required. Username
     * mode also needs a username and password, and the other mode needs an access key ID and
     * secret. Each missing value gives its own ServiceException.
     */
    private static MatrixStore createMatrixStore(MatrixStoreAccount matrixStoreAccount) throws ServiceException {
        if (simulateOffline) throw new ServiceException("Failed to connect to MatrixStore storage"); // for testing only
        MatrixStore matrixStore;

        if (matrixStoreAccount.clusterHosts == null || matrixStoreAccount.clusterHosts.isEmpty())
            throw new ServiceException("Cluster hosts cannot be empty");
        if (matrixStoreAccount.authIsUsername() && (matrixStoreAccount.username == null || matrixStoreAccount.username.isEmpty()))
            throw new ServiceException("User name cannot be empty");
        if (matrixStoreAccount.authIsUsername() && (matrixStoreAccount.pwd == null || matrixStoreAccount.pwd.isEmpty()))
            throw new ServiceException("Password cannot be empty");
        if (!matrixStoreAccount.authIsUsername() && (matrixStoreAccount.accessKeyID == null || matrixStoreAccount.accessKeyID.isEmpty()))
            throw new ServiceException("Access Key ID cannot be empty");
        if (!matrixStoreAccount.authIsUsername() && (matrixStoreAccount.accessKeySecret == null || matrixStoreAccount.accessKeySecret.isEmpty()))
            throw new ServiceException("Access Key Secret cannot be empty");

        try {
            // The credential type follows the same authIsUsername choice as the checks above, so
            // the values passed here have already been confirmed non-empty.
            Credentials credentials = matrixStoreAccount.authIsUsername() ?
                    Credentials.newUsernamePasswordCredentials(matrixStoreAccount.username, matrixStoreAccount.pwd.toCharArray()) :
                    Credentials.newAccessKeyCredentials(matrixStoreAccount.accessKeyID, matrixStoreAccount.accessKeySecret);

            MatrixStoreConnection connection = MatrixStoreConnection
                    .builder()
                    .withHosts(matrixStoreAccount.clusterHosts.split(","))
                    .build();
            matrixStore = MatrixStore.builder()
                    .withConnection(connection)
                    .withCredentials(credentials)
                    .build();

        } catch (IOException ex) {
            ex.printStackTrace();
            // Connection failures reach callers as ServiceException carrying only the SDK message.
            throw new ServiceException("Failed to connect to MatrixStore: " + ex.getMessage());
        }
        return matrixStore;
    }

    // vaultNameToIDs is cached. It is (re)loaded via listVaults when it has not been loaded yet
    // or when requestRefresh is true.
    private static synchronized Map<String, String> getVaultNamesToIDs(MatrixStore matrixStore, boolean requestRefresh) throws ServiceException {
        // Reloads when nothing is cached yet or when the caller asks. The map is replaced before
        // listing starts, so if listVaults fails partway, the cache keeps the entries read so far
        // and later non-refresh lookups use them.
        if (vaultNamesToIDs == null || requestRefresh) {
            try {
                vaultNamesToIDs = new HashMap<>();
                Iterator<VaultInfo> vaultInfoIterator = matrixStore.listVaults();
                while (vaultInfoIterator.hasNext()) {
                    VaultInfo vaultInfo = vaultInfoIterator.next();
                    // If two vaults share a name, the one listed later overwrites the earlier ID.
                    vaultNamesToIDs.put(vaultInfo.getName(), vaultInfo.getId());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new ServiceException("Failed to connect to MatrixStore: " + ex.getMessage());
            }
        }
        return vaultNamesToIDs;
    }

    /**
     * Opens a vault by name and returns it only if it exists and is online. The caller owns the
     * returned Vault and must dispose it. If a check fails, this method disposes the vault itself
     * before rethrowing.
     */
    private static Vault createVault(MatrixStore matrixStore, String vaultName) throws ServiceException {
        if (simulateOffline) throw new ServiceException("Failed to connect to MatrixStore storage"); // for testing only
        if (vaultName == null || vaultName.isEmpty()) throw new ServiceException("Vault name cannot be empty");

        try {
            // Cache first, then one forced reload on a miss. A vault created after the cache was
            // filled is found on the second lookup without listing all vaults on every call.
            String vaultID = getVaultNamesToIDs(matrixStore, false).get(vaultName); // search our cached Map

            if (vaultID == null) {
                vaultID = getVaultNamesToIDs(matrixStore, true).get(vaultName); // refresh our cached Map
            }
            if (vaultID == null) {
                throw new ServiceException("Vault '" + vaultName + "' not found");
            }

            Vault vault = matrixStore.openVault(vaultID);

            try {
                debug("checkCredentails", "Vault '" + vaultName + "' is " + (vault.online() ? "online" : "offline"));

                if (!vault.exist())
                    throw new ServiceException("Failed to open MatrixStore vault: Invalid vault id");

                if (!vault.online())
                    throw new ServiceException("Failed to open MatrixStore vault: Vault is not online");
            } catch (ServiceException | IOException ex) {
                // Runs for both the ServiceException thrown by the checks and an IOException from
                // exist() or online(). The IOException then reaches the outer catch and is wrapped
                // as a ServiceException.
                vault.dispose();
                throw ex;
            }

            return vault;

        } catch (IOException ex) {
            ex.printStackTrace();
            throw new ServiceException("Failed to open MatrixStore vault: " + ex.getMessage());
        }
    }

    // Confirms that we can connect and log in to the MatrixStore, and that the vault is online
    private static void checkCredentials(MatrixStore matrixStore, String vaultName) throws ServiceException {
        // Succeeds only if the vault can be opened and is online. The vault is disposed straight
        // away because only the check matters.
        Vault vault = null;
        try {
            vault = createVault(matrixStore, vaultName);

        } catch (ServiceException sex) {
            // no need to wrap this ServiceException
            throw sex;

        } catch (Throwable thr) {	// may be NoClassDefFoundError etc.
            // Errors such as NoClassDefFoundError become ServiceExceptions, so callers only have
            // to handle one exception type.
            thr.printStackTrace();
            throw new ServiceException(thr.getMessage());

        } finally {
            // The vault is non-null only when createVault succeeded, since on failure createVault
            // has already disposed it.
            if (vault != null)
                vault.dispose();
        }

    }

    // static version of checkCredentials, checks the given account's credentials and default vault
    public static void checkCredentials(MatrixStoreAccount matrixStoreAccount) throws ServiceException {
        // Builds a separate, short-lived store so it can check an account without an instance. It
        // still fills the shared static vault cache.
        MatrixStore matrixStore = createMatrixStore(matrixStoreAccount);
        try {
            checkCredentials(matrixStore, matrixStoreAccount.defaultVault);
        } finally {
            // Disposed whether the check passes or throws, because nothing else holds a reference
            // to this store.
            matrixStore.dispose();
        }
    }

    public void checkCredentials() throws ServiceException {
        // Uses the instance's shared store, which stays open afterwards for later operations.
        checkCredentials(getMatrixStore(), matrixStoreAccount.defaultVault);
    }

    /**
     * Synchronized so that concurrent first calls build only one store. If creation throws, the
     * field stays null and the next call tries again.
     */
    private synchronized MatrixStore getMatrixStore() throws ServiceException {
        if (matrixStore == null) {
            matrixStore = createMatrixStore(matrixStoreAccount);
        }
        return matrixStore;
    }

    private Vault createVault(String vaultName) throws ServiceException {
        return createVault(getMatrixStore(), vaultName);
    }

    /**
     * This returns null on any failure instead of throwing. The size is in bytes, the date is the
     * last-modified time in milliseconds, and the original local path is "" when that attribute
     * is absent.
     */
    public Map<Integer, String> getObjectMetadata(String vaultName, String objectId) {
        // Holds three entries on success: size, last-modified time and original path, keyed by
        // ArchiveServiceState constants.
        Map<Integer, String> objectMetadata = new HashMap<>();
        Vault vault = null;

        try {
            vault = createVault(vaultName);

            MxsObject mxsObject = vault.getObject(objectId);
            String fileOrigPath = "";

            // Thrown into the catch below, so a missing object produces null, the same as a
            // connection failure.
            if (!mxsObject.exists()) {
                throw new ServiceException("No object returned by MatrixStore for: " + objectId);
            }

            MXFSFileAttributes fileAttributes = mxsObject.getMXFSFileAttributeView().readAttributes();
            ObjectTypedAttributeView attributeView = mxsObject.getAttributeView();

            objectMetadata.put(ArchiveServiceState.METADATA_FILE_SIZE, Long.toString(fileAttributes.size()));
            objectMetadata.put(ArchiveServiceState.METADATA_FILE_DATE, Long.toString(fileAttributes.lastModifiedTime()));

            try {
                // Handled in its own try so that a missing attribute keeps the size and date
                // already collected instead of failing the whole call.
                fileOrigPath = attributeView.readString(MATRIXSTORE_METADATA_FILE_ORIG_PATH);
            } catch (IOException ex) {
                debug("getObjectMetadata", "No '" + MATRIXSTORE_METADATA_FILE_ORIG_PATH + "' found in MatrixStore attributes");
            }

            objectMetadata.put(ArchiveServiceState.METADATA_FILE_ORIG_PATH, fileOrigPath);

        } catch (ServiceException | IOException ex) {
            debug("getObjectMetadata", "failed: " + ex.getMessage());

            ex.printStackTrace();

            // Callers detect every failure by the null result; no exception escapes this method.
            objectMetadata = null;

        } finally {
            if (vault != null)
                vault.dispose();
        }

        return objectMetadata;
    }

    /**
     * Finds the object whose MXFS_PATH equals mxfsPath and that is not in the trash. putObject
     * stores paths as "/" + key, so a lookup for an uploaded key must pass the leading slash.
     */
    ArchiveServiceFile getArchiveServiceFileForMXFSPath(String vaultName, String mxfsPath) throws ServiceException {
        Vault vault = null;
        ArchiveServiceFile archiveServiceFile;
        try {
            vault = createVault(vaultName);

            SearchTerm[] searchTerms = new SearchTerm[2];
            searchTerms[0] = SearchTerm.createSimpleTerm(new Attribute("MXFS_PATH",  mxfsPath));
            searchTerms[1] = SearchTerm.createSimpleTerm(new Attribute("MXFS_INTRASH",  false));
            SearchTerm pathNotInTrash = SearchTerm.createANDTerm(searchTerms);

            // Only the first page of results is examined, so candidates are limited to what that
            // page returns.
            Set<String> matchingObjectIDs = vault.searchObjects(pathNotInTrash, 1); // request 1st page of matches

            if (matchingObjectIDs.size() == 0) {
                throw new ServiceException("No file matches in MatrixStore for MXFS_PATH: " + mxfsPath);

            } else if (matchingObjectIDs.size() == 1) {
                String matchingObjectId = matchingObjectIDs.iterator().next();
                archiveServiceFile = getArchiveServiceFile(vault, matchingObjectId);

            } else { // multiple matches - use the one with the latest possible creation date
                // More than one live object with the same path can exist, for example after
                // repeated uploads of one key, so the newest by creation time is chosen.
                debug("getArchiveServiceFileForPath", "Multiple matches in MatrixStore for MXFS_PATH: " + mxfsPath);
                debug("getArchiveServiceFileForPath", "Looking for matching object with most recent creation date...");
                String matchingObjectId = findMostRecentObject(vault, matchingObjectIDs);
                archiveServiceFile = getArchiveServiceFile(vault, matchingObjectId);
            }

        } catch (ServiceException | IOException ex) {
            debug("getArchiveServiceFileForPath", "failed: " + ex.getMessage());

            ex.printStackTrace();
            // Every failure, including a zero-match search, reaches the caller as a
            // ServiceException with the original message.
            throw new ServiceException(ex.getMessage());

        } finally {
            if (vault != null)
                vault.dispose();
        }

        return archiveServiceFile;
    }

    /**
     * Chooses the object with the highest creation time. It starts from the first ID and a time of
     * 0, and replaces the choice only on a strictly greater time. Example: a=100, b=250, c=250 in
     * iteration order gives b, because c does not beat 250. If no time is above 0, the first ID in
     * the set is returned.
     */
    private String findMostRecentObject(Vault vault, Set<String> objectIds) {
        long mostRecentCreationTime = 0;
        String mostRecentMatch = objectIds.iterator().next();

        for (String objectId: objectIds) {
            MxsObject mxsObject = vault.getObject(objectId);
            MXFSFileAttributes fileAttributes = mxsObject.getMXFSFileAttributeView().readAttributes();

            long creationTime = fileAttributes.creationTime();
            if (creationTime > mostRecentCreationTime) {
                mostRecentCreationTime = creationTime;
                mostRecentMatch = objectId;
            }

            debug("findMostRecentObject", "Object [" + objectId + "] creation date = " + creationTime);
        }

        debug("findMostRecentObject", "Most recent object's id is: " + mostRecentMatch);
        return mostRecentMatch;
    }

    /**
     * Same as the path lookup, but the object is addressed by ID, so no search is needed.
     */
    ArchiveServiceFile getArchiveServiceFileForObjectId(String vaultName, String objectId) throws ServiceException {
        Vault vault = null;
        ArchiveServiceFile archiveServiceFile;
        try {
            vault = createVault(vaultName);
            archiveServiceFile = getArchiveServiceFile(vault, objectId);

        } catch (ServiceException | IOException ex) {
            debug("getArchiveServiceFile", "failed: " + ex.getMessage());

            ex.printStackTrace();
            throw new ServiceException(ex.getMessage());

        } finally {
            if (vault != null)
                vault.dispose();
        }
        return archiveServiceFile;
    }

    /**
     * Builds an ArchiveServiceFile from the object's MXFS attributes: size, last-modified date, a
     * key without a leading slash, and the object ID in fileParams. A missing object throws
     * instead of returning an empty record.
     */
    private ArchiveServiceFile getArchiveServiceFile(Vault vault, String objectId) throws IOException, ServiceException {
        ArchiveServiceFile archiveServiceFile = new ArchiveServiceFile();
        MxsObject mxsObject = vault.getObject(objectId);

        if (mxsObject.exists()) {
            MXFSFileAttributes fileAttributes = mxsObject.getMXFSFileAttributeView().readAttributes();
            ObjectTypedAttributeView attributeView = mxsObject.getAttributeView();

            archiveServiceFile.fileSize = fileAttributes.size();
            archiveServiceFile.lastModified = new Date(fileAttributes.lastModifiedTime());

            // When MXFS_PATH is absent, the key is rebuilt from the parent chain instead. Example:
            // "/Projects/a.mov" becomes "Projects/a.mov".
            archiveServiceFile.key = attributeView.list().contains("MXFS_PATH") ?
                    attributeView.readString("MXFS_PATH").substring(1) : // remove leading slash char
                    getPathOfMxsObject(vault, mxsObject);

            // Add MatrixStore object ID to fileParams
            archiveServiceFile.fileParams.put("msxObjectID", mxsObject.getId());

        } else {
            throw new ServiceException("No object returned by MatrixStore for: " + objectId);
        }

        return archiveServiceFile;
    }

    /**
     * Walks up through MXFS parent IDs recursively until a parent ID is null or empty, joining
     * names with '/'. Example: a.mov under folder Projects, whose parent is "", gives
     * "Projects/a.mov". This matches the key form putObject uses, because its top-level folders
     * get the parent "". Recursion depth equals folder nesting depth.
     */
    private String getPathOfMxsObject(Vault vault, MxsObject mxsObject) {
        MXFSFileAttributes fileAttributes = mxsObject.getMXFSFileAttributeView().readAttributes();
        String parentID = fileAttributes.getParent();

        if (parentID == null || parentID.isEmpty())
            return fileAttributes.getName();

        MxsObject parent = vault.getObject(parentID);
        return getPathOfMxsObject(vault, parent) + '/' + fileAttributes.getName();
    }

    /**
     * Uploads one file under key, which is a slash-separated path relative to the vault root. It
     * never throws: any failure is sent to the listener as a JobError event and the partly created
     * object is deleted. Success is announced only after the MD5 check passes.
     */
    public void putObject(ServiceMediaFile serviceMediaFile, String vaultName, String key, ServiceJobListener listener) {

        debug("putObject", "Archiving object '" + key + "' to vault " + vaultName);

        InputStream fileInputStream = null;
        OutputStream mxsOutputStream = null;
        Vault vault = null;
        MxsObject mxsObject = null;

        try {
            File fileToUpload = serviceMediaFile.getMediaFile();

            debug("putObject", "File path is " + fileToUpload.getPath());

            UploadProgressListener uploadProgressListener = new UploadProgressListener(serviceMediaFile, listener);
            fileInputStream = new BufferedInputStream(new ProgressReportingFileInputStream(fileToUpload, uploadProgressListener));

            vault = createVault(vaultName);

            // Runs before the object is created because the object's MXFS_PARENTOID must name an
            // existing folder ID, or "" for a file at the vault root.
            String parentObjectID = getOrCreateFoldersForPath(vault, key);

            // These attributes make the object appear as a file in the MXFS tree. The path comes
            // from the key, but the filename comes from the local file. Example: key
            // "Shows/ep1.mov" with local file /media/x.mov gives MXFS_PATH "/Shows/ep1.mov" and
            // MXFS_FILENAME "x.mov".
            Attribute[] attributes = new Attribute[7];
            attributes[0] = new Attribute(MATRIXSTORE_METADATA_FILE_ORIG_PATH, fileToUpload.getPath());
            attributes[1] = new Attribute("MXFS_PARENTOID",  parentObjectID);
            attributes[2] = new Attribute("MXFS_INTRASH", false);
            attributes[3] = new Attribute("MXFS_FILENAME",  fileToUpload.getName());
            attributes[4] = new Attribute("MXFS_FILENAME_UPPER",  fileToUpload.getName().toUpperCase());
            attributes[5] = new Attribute("MXFS_PATH",  "/" + key);
            attributes[6] = new Attribute("MXFS_CATEGORY",  MXFS_CATEGORY_UNKNOWN);

            mxsObject = vault.createObject(attributes);

            debug("putObject", "mxs object id = " + mxsObject.getId());

            ((MatrixStoreParameters) serviceMediaFile.getParams()).setMXSObjectID(mxsObject.getId());
            // The ID is sent to the listener as soon as the object exists, before any data is
            // written.
            JSONObject eventParams = new JSONObject();
            eventParams.put(DATA_MXS_OBJECT_ID, mxsObject.getId()); // we need this later to restore the file
            listener.progressChanged(serviceMediaFile, new JobEvent("Job update clip params", eventParams));

            mxsOutputStream = mxsObject.newOutputStream();

            Util.transfer(fileToUpload.length(), fileInputStream, mxsOutputStream);

            // Both streams are closed before checkMD5, so the upload has ended when the server's
            // MD5 attribute is read. Setting them to null stops the finally block from closing
            // them again.
            fileInputStream.close();
            fileInputStream = null;

            mxsOutputStream.close();
            mxsOutputStream = null;

            // A mismatch throws, which sends the flow to the catch below, where the uploaded
            // object is deleted.
            checkMD5(serviceMediaFile, mxsObject);

            uploadProgressListener.uploadComplete();

        } catch (Throwable thr) {
            thr.printStackTrace();
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(thr)));

            try {
                // Removes an object that was created but not fully uploaded or verified. Errors
                // here are ignored so that the original failure stays the one reported.
                if (mxsObject != null && mxsObject.exists())
                    mxsObject.delete();
            } catch (Exception ignored) {}

        } finally {
            // Runs on success and failure alike, so every vault opened by this call is released.
            if (vault != null)
                vault.dispose();

            try {
                if (fileInputStream != null)
                    fileInputStream.close();

                if (mxsOutputStream != null)
                    mxsOutputStream.close();

            } catch (Exception ignored) {}
        }
    }

    // Iterate through the folder names in key, starting at the top-most parent folder, and creating folders
    // as necessary, returning the ID of the parent folder for the file that the key will relate to.
    // The top-most parent folder will have the parent oid of the vault, which = "" (empty string)
    // Synchronized as we don't want two threads creating the same parent folders
    private synchronized String getOrCreateFoldersForPath(Vault vault, String key) throws IOException {
        // Returns the ID of the folder that will hold key, creating missing folders from the top
        // down. Example "A/B/c.mov": it searches for "/A/B". If that is not found, it recurses on
        // "A/B", which searches for "/A"; if "/A" is also missing, it recurses on "A", which
        // returns "". Then A is created with parent "", B is created with A's ID as parent, and
        // B's ID is returned.
        if(key.contains("/")) {

            String parentFolderKey = key.substring(0, key.lastIndexOf('/'));
            String parentFolderName = parentFolderKey.contains("/") ? parentFolderKey.substring(parentFolderKey.lastIndexOf('/') + 1) : parentFolderKey;

            SearchTerm[] searchTerms = new SearchTerm[3];
            searchTerms[0] = SearchTerm.createSimpleTerm(new Attribute("MXFS_PATH",  "/" + parentFolderKey));
            searchTerms[1] = SearchTerm.createSimpleTerm(new Attribute("MXFS_CATEGORY", MXFS_CATEGORY_FOLDER));
            searchTerms[2] = SearchTerm.createSimpleTerm(new Attribute("MXFS_INTRASH", false));

            SearchTerm folderWithPath = SearchTerm.createANDTerm(searchTerms);

            int pageNum = 1;
            // Only the first page of matches is read; any match there counts as existing.
            Set<String> matchingObjectIDs = vault.searchObjects(folderWithPath, pageNum); // first page of matches

            int numMatches = matchingObjectIDs.size();

            if (numMatches == 0) { //  search returned no matches - so create it

                // Recursion comes first so the parent's ID is known before this folder is created
                // with it as MXFS_PARENTOID.
                String parentFolderObjectID = getOrCreateFoldersForPath(vault, parentFolderKey); // get or create the parent folder

                debug("getOrCreateFoldersForPath", "Attempting to create folder '" + parentFolderName + "', key '" + parentFolderKey + "'");

                Attribute[] attributes = new Attribute[6];
                attributes[0] = new Attribute("MXFS_PARENTOID", parentFolderObjectID);
                attributes[1] = new Attribute("MXFS_INTRASH", false);
                attributes[2] = new Attribute("MXFS_FILENAME", parentFolderName);
                attributes[3] = new Attribute("MXFS_FILENAME_UPPER", parentFolderName.toUpperCase());
                attributes[4] = new Attribute("MXFS_PATH",  "/" + parentFolderKey);
                attributes[5] = new Attribute("MXFS_CATEGORY", MXFS_CATEGORY_FOLDER);

                MxsObject folder = vault.createObject(attributes);
                return folder.getId();

            } else {
                if (numMatches > 1)
                    debug("getOrCreateFoldersForPath", "Found DUPLICATE(" + numMatches + ") folders matching /" + parentFolderKey);

                // When duplicates exist, the first ID from the set is used and the others are left
                // as they are.
                return matchingObjectIDs.iterator().next(); // return first match found
            }
        }
        else { // no more parents - return "" (empty string) for vault parent
            // "" is the parent ID used for objects placed directly under the vault root.
            return "";
        }
    }

    /**
     * Compares the local MD5 with the MD5 MatrixStore calculated during upload. A stored local MD5
     * is used when present; otherwise the file is read in full and hashed. The comparison uses
     * equals, so a stored value must be in the lowercase hex form that md5Hex and encodeHexString
     * produce.
     */
    private void checkMD5(ServiceMediaFile serviceMediaFile, MxsObject mxsObject) throws Exception {
        String localMD5 = serviceMediaFile.getMD5();

        if (localMD5 == null) {
            debug("checkMD5", "No local MD5 stored for '" + serviceMediaFile.getClipName() + "', calculating MD5...");
            try (InputStream md5InputStream = new FileInputStream(serviceMediaFile.getMediaFile())) {
                localMD5 = DigestUtils.md5Hex(md5InputStream);
            }
        }

        ObjectTypedAttributeView attributeView = mxsObject.getAttributeView();
        ByteBuffer byteBuffer = ByteBuffer.allocate(32);
        String archivedMD5;
        boolean readArchivedMD5 = false;

        // Retries once per second for as long as the read fails with a message containing "Server
        // too busy", with no retry limit. Any other IOException ends the check.
        do {
            try {
                attributeView.read("__mxs__calc_md5", byteBuffer); // this is the name of the MD5 file attribute created on upload
                readArchivedMD5 = true;
            } catch (IOException ex) {
                debug("checkMD5", "Error reading __mxs__calc_md5 for '" + serviceMediaFile.getClipName() + "': " + ex.getMessage());
                if (ex.getMessage().contains("Server too busy")) {
                    Thread.sleep(1000);
                } else {
                    throw ex;
                }
            }
        } while (!readArchivedMD5);

        // encodeHexString turns the 32-byte buffer into 64 hex digits. The first 32 digits are the
        // first 16 bytes, which is the length of an MD5 digest.
        archivedMD5 = Hex.encodeHexString(byteBuffer.array()).substring(0, 32); // keep the first 32 hex digits

        if (!localMD5.equals(archivedMD5)) {
            throw new Exception("Local MD5 for '" + serviceMediaFile.getClipName() + "' does not match MD5 read from MatrixStore");
        } else {
            debug("checkMD5", "Local MD5 for '" + serviceMediaFile.getClipName() + "' matches MD5 read from MatrixStore");
        }
    }

    /**
     * Passes byte-stream progress from the upload to the job listener as percentage events.
     */
    private class UploadProgressListener implements StreamProgressListener {
        private ServiceMediaFile serviceMediaFile;
        private ServiceJobListener listener;

        UploadProgressListener(ServiceMediaFile serviceMediaFile, ServiceJobListener listener) {
            this.serviceMediaFile = serviceMediaFile;
            this.listener = listener;
        }

        @Override
        public void progressChanged(int percentComplete) {
            if (percentComplete < 100) { // completion is sent explicity after upload receipt has been verified
                listener.progressChanged(serviceMediaFile, new JobEvent(percentComplete));
            }
        }

        /**
         * Called by putObject only after checkMD5 passes, so listeners see 100% and "Job complete"
         * only for uploads that verified.
         */
        void uploadComplete() {
            listener.progressChanged(serviceMediaFile, new JobEvent(100));
            listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
        }
    }

    /**
     * Restores one object to the restore location in its parameters. It writes to the temporary
     * path first and renames only after the whole transfer ends. It never throws: failures go to
     * the listener as JobError events, and the finally block removes any leftover temporary file.
     */
    public void getObject(ServiceMediaFile serviceMediaFile, String vaultName, String mxsObjectID, ServiceJobListener listener) {
        debug("getObject", "Restoring object '" + mxsObjectID + "' from vault " + vaultName);

        File tempRestoredFile = null;
        InputStream mxsInputStream = null;
        OutputStream fileOutputStream = null;
        Vault vault = null;

        try {
            String restorePath = ((ArchiveParameters)serviceMediaFile.getParams()).getRestoreLocation();

            debug("getObject", "Restore location is " + restorePath);

            Util.makeDirectory(restorePath); // ensure directory path exists

            tempRestoredFile = new File(restorePath + TEMP_SUFFIX);

            debug("getObject", mxsObjectID + " to " + restorePath);

            vault = createVault(vaultName);

            MxsObject mxsObject = vault.getObject(mxsObjectID);
            MXFSFileAttributes mxfsFileAttributes = mxsObject.getMXFSFileAttributeView().readAttributes();

            // The object's size read above limits the transfer and sizes the progress reporting
            // for the output file.
            mxsInputStream = mxsObject.newInputStream();

            DownloadProgressListener downloadProgressListener = new DownloadProgressListener(serviceMediaFile, listener, mxfsFileAttributes, restorePath);
            fileOutputStream = new BufferedOutputStream(new ProgressReportingFileOutputStream(tempRestoredFile, mxfsFileAttributes.size(), downloadProgressListener));

            Util.transfer(mxfsFileAttributes.size(), mxsInputStream, fileOutputStream);

            // The streams are closed before downloadComplete, so the buffered output is flushed to
            // the temporary file before it is moved.
            mxsInputStream.close();
            mxsInputStream = null;

            fileOutputStream.close();
            fileOutputStream = null;

            // rename from temp, set file time stamp etc
            downloadProgressListener.downloadComplete();

        } catch (Throwable thr) {
            thr.printStackTrace();
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(thr)));

        } finally {
            if (vault != null)
                vault.dispose();

            try {
                // After a successful move the temporary file no longer exists, so this only
                // removes the partial data left by a failed transfer.
                if (tempRestoredFile != null && tempRestoredFile.exists()) {
                    tempRestoredFile.delete();
                }

                if (mxsInputStream != null)
                    mxsInputStream.close();

                if (fileOutputStream != null)
                    fileOutputStream.close();

            } catch (Exception ignored) {}
        }
    }

    /**
     * Reports download progress and, once the transfer ends, moves the file into place and
     * restores its modification time from the MXFS attributes.
     */
    private class DownloadProgressListener implements StreamProgressListener {
        private ServiceMediaFile serviceMediaFile;
        private ServiceJobListener listener;
        MXFSFileAttributes mxfsFileAttributes;
        private String restorePath;

        DownloadProgressListener(ServiceMediaFile serviceMediaFile, ServiceJobListener listener, MXFSFileAttributes mxfsFileAttributes, String restorePath) {
            this.serviceMediaFile = serviceMediaFile;
            this.listener = listener;
            this.mxfsFileAttributes = mxfsFileAttributes;
            this.restorePath = restorePath;
        }

        @Override
        public void progressChanged(int percentComplete) {
            if (percentComplete < 100) { // completion details are handled after transfer complete in downloadComplete()
                listener.progressChanged(serviceMediaFile, new JobEvent(percentComplete));
            }
        }

        /**
         * The order is move, then the 100% and "Job complete" events, then the timestamp. A
         * timestamp failure is only logged, so it does not undo a completed job; only a failed
         * move becomes a JobError.
         */
        void downloadComplete() {
            try {
                Path tempRestoredFilePath = Paths.get(restorePath + TEMP_SUFFIX);
                Path restoredFilePath = Paths.get(restorePath);

                // REPLACE_EXISTING overwrites any file already at the restore location.
                Files.move(tempRestoredFilePath, restoredFilePath, StandardCopyOption.REPLACE_EXISTING);

                listener.progressChanged(serviceMediaFile, new JobEvent(100));
                listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));

                File restoredFile = new File(restorePath);

                boolean result = restoredFile.setLastModified(mxfsFileAttributes.lastModifiedTime());

                if (!result)
                    debug("DownloadProgressListener.jobProgressChanged", "Failed to restore original file date for " + restoredFile.getPath());

            } catch (IOException ex) {
                ex.printStackTrace();
                listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("Failed to rename restored temporary file " + restorePath + TEMP_SUFFIX)));
            }
        }
    }

    /**
     * This closes only this instance's connection. The static checkCredentials closes the
     * connection it builds itself.
     */
    public void shutdown() {
        if (matrixStore != null) {
            matrixStore.closeConnection();
            matrixStore.dispose();
        }
    }

    /**
     * Does nothing until setLog has supplied a log.
     */
    protected static void debug(String methodName, String message) {
        if (serviceLog != null) {
            serviceLog.debug(MatrixStoreArchiver.class.getSimpleName(), methodName, message);
        }
    }
}
