package telvabex.plugins.archive.matrixstore;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactory;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Configuration class for the MatrixStore storage plugin
 */
public class MatrixStoreArchiveServiceConfig extends ArchiveServiceConfig
{
   /**
    * One lock shared by every MatrixStore config instance, so jobs for all MatrixStore services
    * are serialised together, not per config.
    */
   private static final Object LOCK = new Object();

   /** This is the service type to be registered in ServiceConfigFactoryRegistry */
   public static final String SERVICE_TYPE = "MatrixStore";

   public static final String NAME = "MatrixStore";
   public static final String DESCRIPTION = "Archive to and restore from MatrixStore storage";
   public static final String CLIENT_CODE = "ARCMS";

   public static final String JOB_DATA_DESC = "${purgeInfo}";

   /**
    * Registered under SERVICE_TYPE; each route builds a config whose client code is always
    * CLIENT_CODE.
    */
   public static class MatrixStoreArchiveServiceConfigFactory implements ServiceConfigFactory
   {
      public ServiceConfig createServiceConfig(String uid)
      {
         return new MatrixStoreArchiveServiceConfig(uid);
      }

      public ServiceConfig createServiceConfig(JSONObject jsonService)
      {
         return new MatrixStoreArchiveServiceConfig(jsonService);
      }

      public ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description,
                                               long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data,
                                               String jobDataTemplate)
      {
         return new MatrixStoreArchiveServiceConfig(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate );
      }
   }

   public MatrixStoreArchiveServiceConfig(String uid)
   {
      // A new config has a null id, creation and update times of now, status "Configured" and
      // empty params and data.
      super(null, uid, CLIENT_CODE, SERVICE_TYPE, NAME, DESCRIPTION, System.currentTimeMillis(), System.currentTimeMillis(),
            new ServiceStatus(ServiceStatus.CODE_CONFIGURED, "Configured"), new JSONObject(), new JSONObject(),
            JOB_DATA_DESC);
   }

   public MatrixStoreArchiveServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated,
                              long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate)
   {
      // Whatever type is passed is kept, but the client code is always forced to CLIENT_CODE.
      super(id, uid, CLIENT_CODE, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
   }

   public MatrixStoreArchiveServiceConfig(String uid, JSONObject params)
   {
      super(null, uid, CLIENT_CODE, SERVICE_TYPE, NAME, DESCRIPTION, System.currentTimeMillis(), System.currentTimeMillis(),
            new ServiceStatus(ServiceStatus.CODE_CONFIGURED, "Configured"), params, new JSONObject(), JOB_DATA_DESC);
   }

   public MatrixStoreArchiveServiceConfig(JSONObject jsonService)
   {
      super(jsonService,CLIENT_CODE);
   }

   /**
    * Keys are the parameter names that may be overridden; values are their display labels.
    */
   @Override
   public JSONObject getAllArchiveOverrides()
   {
      JSONObject overridableConfigParams = new JSONObject();
      overridableConfigParams.put("matrixstore.account_identifier","Account ID");
      overridableConfigParams.put("matrixstore.vault","Vault");
      overridableConfigParams.put("archiveLocation","Location");
      return overridableConfigParams;
   }

   /**
    * Restore offers no vault override, only the account and the location.
    */
   @Override
   public JSONObject getAllRestoreOverrides()
   {
      JSONObject overridableConfigParams = new JSONObject();
      overridableConfigParams.put("matrixstore.account_identifier","Account ID");
      overridableConfigParams.put("restoreLocation","Location");
      return overridableConfigParams;
   }

   @Override
   protected void initialiseDefaultData()
   {
      super.initialiseDefaultData();
      setLocationMapping("mirror");
      if (!hasData("Archive overrides"))
      {
         setArchiveOverrides(new JSONObject());
         addArchiveOverride("matrixstore.vault", "Vault");
      }
      if (!hasData("Restore overrides"))
      {
         setRestoreOverrides(new JSONObject());
      }
   }

   /**
    * Interface methods for factory
    */
   public String getType()
   {
      return SERVICE_TYPE;
   }

   @Override
   public ArchiveParameters createServiceMediaParameters(String mediaPath, Map<String,String> paramsIn )
   {
      MatrixStoreParameters parameters = new MatrixStoreParameters( SERVICE_TYPE, paramsIn );
      // An empty service name falls back to SERVICE_TYPE.
      if (parameters.getServiceName().isEmpty())
      {
         parameters.setServiceName(SERVICE_TYPE);
      }
      return parameters;
   }

   /**
    * This method creates a set of default media parameters for an archive or restore operation.
    * @param servicePath ServicePath which may contain an account identifier and/or a
    *                    container name
    * @return  suitable ArchiveParameters object.
    */
   public ArchiveParameters createArchiveParameters(ServicePath servicePath)
   {
      MatrixStoreParameters parameters = new MatrixStoreParameters( SERVICE_TYPE );
      parameters.setServiceName(getName());
      Optional<ArchiveAccount> account = Optional.empty();
      if (servicePath != null && servicePath.accountIdentifier != null)
      {
         JSONObject jsonAccount = getAccount(servicePath.accountIdentifier);
         account = (jsonAccount != null) ? Optional.of(createAccount(jsonAccount)) : Optional.empty();
      }
      if (!account.isPresent())
      {
         account = getDefaultAccount();
      }
      if (account.isPresent())
      {
         MatrixStoreAccount matrixStoreAccount = (MatrixStoreAccount) account.get();
         matrixStoreAccount.updateArchiveParameters(parameters);
         // The account is written back only when it first becomes in use, not on every call.
         if (!matrixStoreAccount.inUse)
         {
            matrixStoreAccount.inUse = true;
            updateAccount(matrixStoreAccount.identifier, matrixStoreAccount.getAsJSONObject());
         }
      }
      // This runs after the account has updated the parameters, so a container name on the path
      // takes precedence over anything the account wrote.
      if (servicePath != null && servicePath.containerName != null)
      {
         parameters.setVault(servicePath.containerName);
      }
      return parameters;
   }

   /**
    * This method creates and returns a ServiceMediaFile representing
    * an archived file, with the MXS object ID taken from the file parameters.
    * @return Return suitable ServiceMediaFile object.
    */
   @Override
   public ServiceMediaFile createArchivedServiceMediaFile(String accountIdentifier, String containerName, ArchiveServiceFile archiveServiceFile) throws Exception
   {
      ServiceMediaFile serviceMediaFile = super.createArchivedServiceMediaFile(accountIdentifier, containerName, archiveServiceFile);
      MatrixStoreParameters msParams = (MatrixStoreParameters) serviceMediaFile.getParams();
      JSONObject jsonHistory = msParams.getHistoryJSON();
      jsonHistory.getJSONArray("entries").remove(0);                // Remove the initial history entry, a new entry with the object ID is added next
      msParams.setHistoryJSON(jsonHistory);
      // If the file params have no object ID, null is stored.
      msParams.setMXSObjectID(archiveServiceFile.fileParams.get(MatrixStoreParameters.PARAM_MXS_OBJECT_ID));
      msParams.addHistoryEntry(msParams.getDate(), "Administrator", msParams.getStatus(), "");
      return serviceMediaFile;
   }

   /**
    * Allows this configuration object to alter an archive request before it is
    * submitted to the storage plugin. This is typically used to apply override
    * values before a user explicitly confirms the operation. In this instance,
    * the overrides specify an account identifier and a vault.
    * @param paramsIn   ArchiveParameters object.
    */
   @Override public void applyOverrides( ArchiveParameters paramsIn, JSONObject overrides )
   {
      if (overrides.containsKey("matrixstore.account_identifier") && !overrides.getString("matrixstore.account_identifier").trim().isEmpty())
      {
         String accountIdentifier = overrides.getString("matrixstore.account_identifier").trim();
         JSONObject jsonAccount = getAccount(accountIdentifier);
         if (jsonAccount != null && !accountIdentifier.equals(paramsIn.getAccountIdentifier()))
         {
            MatrixStoreAccount matrixStoreAccount = new MatrixStoreAccount(jsonAccount);
            matrixStoreAccount.updateArchiveParameters(paramsIn);
            if (!matrixStoreAccount.inUse)
            {
               matrixStoreAccount.inUse = true;
               updateAccount(matrixStoreAccount.identifier,matrixStoreAccount.getAsJSONObject());
            }
         }
      }
      if (overrides.containsKey("matrixstore.vault") && !overrides.getString("matrixstore.vault").trim().isEmpty())
      {
         ((MatrixStoreParameters)paramsIn).setVault(overrides.getString("matrixstore.vault").trim());
      }
   }

   /**
    * This method is used for synchronising access to a job that may be submitted
    * from different threads.
    */
   @Override public Object getServiceLockObject() { return LOCK; }

   /**
    * This method provides the choice of values for the named override parameter,
    * or null if it has none.
    */
   @Override public String[] getChoicesForOverride(String paramName)
   {
      // Only the account identifier has choices: the names of the configured accounts.
      if (paramName.equals("matrixstore.account_identifier"))
      {
         return getAccounts().getMemberNames();
      }
      return null;
   }

   /**
    * This method provides the names for the fields which contain encrypted data in objects of this class.
    * @return a list containing the field names.
    */
   @Override public List<String> getEncryptedParamNames() {
      // The password is the only field held encrypted.
      return Collections.singletonList("matrixstore.password");
   }

   /**
    * This method provides the name for the field containing an account identifier in objects of this class.
    * @return the account identifier field.
    */
   @Override public String getAccountIdentifierParamName()
   {
      return "matrixstore.account_identifier";
   }

   @Override
   public ArchiveAccount createAccount()
   {
      return new MatrixStoreAccount();
   }

   @Override
   public ArchiveAccount createAccount(JSONObject jsonAccount)
   {
      return new MatrixStoreAccount(jsonAccount);
   }
}
