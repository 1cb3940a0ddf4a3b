/*
 * Serves MatrixStore archive requests by looking up an account in the service config and passing
 * the work to a MatrixStoreArchiver, kept one per account identifier. Put, get and metadata calls
 * read the account identifier, vault and object id from the file's MatrixStoreParameters.
 * Depending on the call, a missing account becomes a job error event, an empty map or a
 * ServiceException. jobProgressChanged stores a MatrixStore Object ID reported by a job onto the
 * clip's params and saves them, and close shuts down and drops every cached archiver. Batch
 * operations, resume operations and deletion are not supported.
 */
package telvabex.plugins.archive.matrixstore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.ClipArchiveJob;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactoryRegistry;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceImpl;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class MatrixStoreArchiveService extends ServiceImpl implements ArchiveService, ArchiveServiceState {

    public final static String PROPERTY_DEBUG                  = "catdv.matrixstore_archive.debug";
    public final static String PROPERTY_MS_LOG_LEVEL           = "catdv.matrixstore_archive.ms_log_level";

    public final static String PROPERTY_SERVICE_UUID           = "catdv.matrixstore_archive.service_uuid";
    public final static String PROPERTY_LICENCE_CODE           = "catdv.matrixstore_archive.licence_code";

    public final static String PROPERTY_ENABLE_MULTIPLE_ACCOUNTS = "catdv.matrixstore_archive.enable_multiple_accounts_qmapd";

    public static final String PROPERTY_PLUGIN_DIR = "catdv.matrixstore_archive.plugin_dir";
    

    static {
        // Runs once when the class is initialised. It registers the config and job context
        // factories under "MatrixStore" and the job factories by job type name: both "Copy" and
        // "Move" get a BackupJobFactory, and "Restore" gets a RestoreJobFactory.
        ServiceConfigFactoryRegistry.register("MatrixStore", new MatrixStoreArchiveServiceConfig.MatrixStoreArchiveServiceConfigFactory());
        JobContextFactoryRegistry.register("MatrixStore", new ArchiveJobContext.ArchiveJobContextFactory());

        JobFactoryRegistry.register("Copy", new ClipBackupJob.BackupJobFactory());
        JobFactoryRegistry.register("Move", new ClipBackupJob.BackupJobFactory());

        JobFactoryRegistry.register("Restore", new ClipRestoreJob.RestoreJobFactory());
   }

    // One archiver per account identifier
    private Map<String, MatrixStoreArchiver> archivers = new HashMap<>();

    /**
     * Constructor
     * @param serviceConfig
     * @param archiveServiceManager
     */
    public MatrixStoreArchiveService(MatrixStoreArchiveServiceConfig serviceConfig, ServiceManager archiveServiceManager) {
        super(serviceConfig, archiveServiceManager);
        // setLog is called on the class rather than on an archiver, so the log is set before this
        // service creates any archiver.
        MatrixStoreArchiver.setLog(serviceConfig.getServiceLog());
    }

    /**
     * Get the correct archiver given the account identifier
     * @param accountIdentifier
     * @return the archiver, or empty if no account has that identifier
     */
    private Optional<MatrixStoreArchiver> getMatrixStoreArchiver(String accountIdentifier) {
        MatrixStoreArchiveServiceConfig matrixStoreConfig = (MatrixStoreArchiveServiceConfig) getConfig();

        if (matrixStoreConfig.hasAccount(accountIdentifier)) {
            // A fresh account is parsed from the stored JSON on each call. It is only used to
            // build an archiver when none is cached for that identifier; otherwise the cached
            // archiver, built from the account as it was at that time, is returned.
            MatrixStoreAccount matrixStoreAccount = new MatrixStoreAccount(matrixStoreConfig.getAccount(accountIdentifier));
            return Optional.of(getMatrixStoreArchiver(matrixStoreAccount));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Get the matrixstore archiver, creating it on first use
     * @param matrixStoreAccount
     * @return
     */
    private MatrixStoreArchiver getMatrixStoreArchiver(MatrixStoreAccount matrixStoreAccount) {

        // Archivers are created lazily and live until close clears the map, so there is at most
        // one per identifier.
        if (!archivers.containsKey(matrixStoreAccount.identifier)) {
            MatrixStoreArchiver matrixStoreArchiver = new MatrixStoreArchiver(matrixStoreAccount);
            archivers.put(matrixStoreAccount.identifier, matrixStoreArchiver);
        }

        return archivers.get(matrixStoreAccount.identifier);
    }

    public JobContext createJobContext() throws Exception {
        return new ArchiveJobContext(getCatDVapi(), getConfig());
    }

    /**
     * Verifies the credentials of the default MatrixStore account
     * @return
     * @throws ServiceException
     */
    public JSONObject verifyService() throws ServiceException {
        MatrixStoreArchiveServiceConfig matrixStoreConfig = (MatrixStoreArchiveServiceConfig) getConfig();
        Optional<ArchiveAccount> defaultAccount = matrixStoreConfig.getDefaultAccount();

        if (defaultAccount.isPresent()) {
            MatrixStoreAccount defaultMatrixStoreAccount = (MatrixStoreAccount) defaultAccount.get();
            // The default account's archiver goes into the same cache as the others, so later
            // calls for that identifier reuse it.
            MatrixStoreArchiver archiver = getMatrixStoreArchiver(defaultMatrixStoreAccount);
            archiver.checkCredentials();
            return new JSONObject();
        } else {
            throw new ServiceException("No '" + getConfig().getName() + "' service accounts have been added");
        }
    }

    // ----------------------------------------------------------------

    public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
        // The cast requires the file's params to be MatrixStoreParameters. The lookup uses the
        // account identifier stored there, not the service's default account.
        MatrixStoreParameters params = (MatrixStoreParameters)serviceMediaFile.getParams();

        Optional<MatrixStoreArchiver> archiver = getMatrixStoreArchiver(params.getAccountIdentifier());

        Map<Integer, String> objectMetadata = new HashMap<>(); // empty if no account was found
        if (archiver.isPresent()) {
            String vault = params.getVault();
            String mxsObjectID = params.getMXSObjectID();
            // The object is addressed by its MatrixStore object id, not by the object id that
            // putObject uses as its key.
            objectMetadata = archiver.get().getObjectMetadata(vault,  mxsObjectID);
        }

        return objectMetadata;
    }

    // ----------------------------------------------------------------

    public void deleteObject(ServiceMediaFile serviceMediaFile) throws ServiceException {
        // Deleting archived files is not supported
        throw new UnsupportedOperationException(getConfig().getName() + " plugin does not support deletion of archived files");
    }

    // ----------------------------------------------------------------

    /**
     * Return an ArchiveServiceFile for the given object
     * @param accountIdentifier
     * @param vaultName
     * @param identifier. Can be an object id, or a Path to the file
     * @return
     * @throws ServiceException
     */
    public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String vaultName, String identifier) throws ServiceException {
        // Any exception inside, including the ServiceExceptions thrown for a missing account, is
        // printed and rewrapped as a new ServiceException whose message starts with "Failed to
        // generate archive service file: ".
        try {
            // A path separator in the identifier means it is a file path rather than an object id
            if (identifier.contains("/") || identifier.contains("\\")){

                // Example: "/media/project/clip.mov" takes this branch, while "a1b2c3" is looked
                // up as an object id. In this branch the account and vault come from the service
                // path of the matching media store, so the accountIdentifier and vaultName
                // arguments are not used for the lookup.
                ArchiveJobContext jobContext = (ArchiveJobContext) createJobContext();
                // The media store that matches the path supplies the service path, which holds the
                // account identifier and the container (vault) name.
                MediaStore mediaStoreWithServicePath = jobContext.findMediaStoreWithServicePathMatchingMediaPath(getConfig().getMediaStoreMappingName(), identifier );

                ServicePath servicePath = mediaStoreWithServicePath.getServicePath(getConfig().getMediaStoreMappingName());

                // archive path prefix is passed as a blank string
                String objectKey = jobContext.generateArchiveKeyUsingMediaStores(identifier, mediaStoreWithServicePath, "", "mirror");

                // Fall back to the mirror mode key if the jobContext cannot generate the key
                if (objectKey==null) {
                    // The fallback uses the same blank prefix and mirror mode, with the path
                    // itself as the input.
                    objectKey = ArchiveServiceConfig.generateArchiveKey(identifier, "", "mirror", "");
                }

                debug("getArchiveServiceFile", "accountIdentifier = " + servicePath.accountIdentifier + ", vaultName = " + servicePath.containerName + ", identifier = " + identifier );

                debug("getArchiveServiceFile", "Object identifier is path, retrieving by generated object key (MXFS_PATH): " + objectKey);
                Optional<MatrixStoreArchiver> archiver = getMatrixStoreArchiver(servicePath.accountIdentifier);

                if (!archiver.isPresent()) {
                    throw new ServiceException("No '" + getConfig().getName() + "' service account found for '" + accountIdentifier + "'");
                }

                // The key gets a leading '/' to form the MXFS path within the vault. The original
                // path is recorded in the file params as "mediaFilePath".
                ArchiveServiceFile archiveServiceFile = archiver.get().getArchiveServiceFileForMXFSPath(servicePath.containerName, '/' + objectKey);
                archiveServiceFile.fileParams.put("mediaFilePath", identifier);
                return archiveServiceFile;

            } else {
                debug("getArchiveServiceFile", "accountIdentifier = " + accountIdentifier + ", vaultName = " + vaultName + ", identifier = " + identifier );

                debug("getArchiveServiceFile", "Object identifier is object id, retrieving by object id");

                Optional<MatrixStoreArchiver> archiver = getMatrixStoreArchiver(accountIdentifier);

                if (!archiver.isPresent()) {
                    throw new ServiceException("No '" + getConfig().getName() + "' service account found for '" + accountIdentifier + "'");
                }

                // Here the arguments are used directly: the vault name, and the identifier as the
                // object id.
                return archiver.get().getArchiveServiceFileForObjectId(vaultName,  identifier);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new ServiceException("Failed to generate archive service file: " + ex.getMessage());
        }
    }

    // ----------------------------------------------------------------


    public void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ServiceJobListener listener) {
        MatrixStoreParameters params = (MatrixStoreParameters)serviceMediaFile.getParams();

        Optional<MatrixStoreArchiver> archiver = getMatrixStoreArchiver(params.getAccountIdentifier());

        // A missing account raises no exception. The failure reaches the listener as a JobEvent
        // wrapping a JobError, so callers learn of it only through the listener.
        if (archiver.isPresent()) {
            String vault = params.getVault();
            // The put key is the params' object id, whereas getObject and getObjectMetadata
            // address the object by its MatrixStore object id.
            String key = params.getObjectId();
            archiver.get().putObject(serviceMediaFile, vault, key, listener);
        } else {
            // Report the missing account as a job error
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("No '" + getConfig().getName() + "' service account found for '" + params.getAccountIdentifier() + "'")));
        }
    }

    public void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ServiceJobListener listener) {
        MatrixStoreParameters params = (MatrixStoreParameters)serviceMediaFile.getParams();

        Optional<MatrixStoreArchiver> archiver = getMatrixStoreArchiver(params.getAccountIdentifier());

        if (archiver.isPresent()) {
            String vault = params.getVault();
            String mxsObjectID = params.getMXSObjectID();
            // Reads the object by its MatrixStore object id, the field that jobProgressChanged
            // fills from job events through setMXSObjectID.
            archiver.get().getObject(serviceMediaFile, vault, mxsObjectID, listener);
        } else {
            // Report the missing account as a job error
            listener.progressChanged(serviceMediaFile, new JobEvent( new JobError("No '" + getConfig().getName() + "' service account found for '" + params.getAccountIdentifier() + "'")));
        }
    }

    // ----------------------------------------------------------------

    public void putObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener) {
        // Only the single-file putObject and getObject are supported; this method and the other
        // batch and resume methods always throw.
        throw new UnsupportedOperationException();
    }

    public void getObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    public boolean canResume(ArchiveJob archiveJob) {
        // Always false, in line with the resume methods below, which always throw.
        return false;
    }

    public void resumePutObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    public void resumeGetObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    //--------------------------------------------------------

    @Override
    public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        // Only "Job update clip params" events are handled here, and for them the job must be a
        // ClipArchiveJob because it is cast without a check. The clip params are saved through the
        // job context even when the event carries no object id.
        if (jobEvent.getEventType().equals("Job update clip params")) {
            // Update the MatrixStore Object ID part of the params if event contains it
            if (jobEvent.getData().containsKey("MatrixStore Object ID")) {
                // Example: data {"MatrixStore Object ID": "x1"} sets the clip params' MXS object
                // id to "x1" before they are saved.
                String mxsObjectID = jobEvent.getData().getString("MatrixStore Object ID");
                ((MatrixStoreParameters) ((ClipArchiveJob) job).getClip().getParams())
                    .setMXSObjectID(mxsObjectID);
            }
            jobContext.updateClipMediaParameters(((ClipArchiveJob) job).getClip());
        }
        // Every event, handled or not, is then passed on to the superclass.
        super.jobProgressChanged(jobContext, job, jobEvent);
    }

    //--------------------------------------------------------

    @Override
    public void close() throws Exception {
        // Each archiver is shut down before the map is cleared, so a later lookup on this service
        // builds new archivers, and the superclass is closed last.
        for (Map.Entry<String, MatrixStoreArchiver> archiverEntry : archivers.entrySet()) {
            archiverEntry.getValue().shutdown();
        }
        archivers.clear();
        super.close();
    }

}
