/*
 * Keeps the MatrixStore vault and MXS object ID in the inherited params map, under keys built by
 * getParamName, and adds both values to restore copying, field definitions and history entries. A
 * restore copies the vault and object ID from the source parameters after the base class has
 * copied its own values. Each history entry gains a fifth column that holds the object ID only for
 * completed or linked updates.
 */
package telvabex.plugins.archive.matrixstore;

import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.job.Job;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The MatrixStoreParameters class contains parameters specific to an archive and
 * restore request.
 */
public class MatrixStoreParameters extends ArchiveParameters
{
   private static final String PARAM_VAULT = "vault";
   /**
    * Package-private so the config class can read the object ID out of an archived file's
    * parameters by this same key.
    */
   static final String PARAM_MXS_OBJECT_ID = "msxObjectID";

   private static final String HISTORY_MXS_OBJECT_ID = "MXS ObjectID";

   public MatrixStoreParameters(String archiveType)
   {
      super(archiveType);
   }

   public MatrixStoreParameters(String archiveType, Map<String,String> params)
   {
      super(archiveType, params);
   }

   public void setVault(String vault)
   {
      params.put(getParamName(PARAM_VAULT), vault);
   }

   public String getVault()
   {
      // Returns "" when no vault has been set.
      return getString(getParamName(PARAM_VAULT), "");
   }

   public void setMXSObjectID(String mxsObjectID)
   {
      params.put(getParamName(PARAM_MXS_OBJECT_ID), mxsObjectID);
   }

   public String getMXSObjectID()
   {
      return getString(getParamName(PARAM_MXS_OBJECT_ID), "");
   }

   public String getGrouping()
   {
      return getVault();
   }

   public String getLocation()
   {
      // Tests only whether the key is present, so a vault stored as "" still takes the first
      // branch; for example, vault "v1" gives "v1/" followed by the object ID, while a missing
      // vault gives the service type.
      if (params.containsKey(getParamName(PARAM_VAULT)) )
      {
         return  getVault() + "/" + getObjectId();
      } else {
         return getServiceType();
      }
    }

   @Override
   public void setParamsForRestore(ArchiveParameters paramsIn)
   {
      super.setParamsForRestore(paramsIn);
      // The cast requires the source to be MatrixStoreParameters; any other ArchiveParameters
      // subclass throws ClassCastException here.
      setVault(((MatrixStoreParameters)paramsIn).getVault());
      setMXSObjectID(((MatrixStoreParameters)paramsIn).getMXSObjectID());
   }

   @Override
   public List<JSONObject> getFieldDefinitionValues()
   {
      List<JSONObject> jsonFieldDefinitions = super.getFieldDefinitionValues();
      // The insert at index 5 needs the base list to hold at least five entries, or it throws
      // IndexOutOfBoundsException; the object ID goes right after the vault, and every later base
      // entry moves down by two.
      jsonFieldDefinitions.add(5,
         this.getFieldDefinitionValues(getParamName(PARAM_VAULT), "MatrixStore Vault", getServiceName()+" archive vault", "text"));
      jsonFieldDefinitions.add(6,
         this.getFieldDefinitionValues(getParamName(PARAM_MXS_OBJECT_ID), "MatrixStore MXS Object ID", getServiceName()+" archive mxs objectID", "text"));
      return jsonFieldDefinitions;
   }

   @Override
   public JSONObject generateHistoryEntry(String date, String userName, String update, String errorMsg)
   {
      JSONObject historyEntryJson = super.generateHistoryEntry(date, userName, update, errorMsg);
      // The test is case-sensitive: an update containing the lower-cased Job.STATUS_COMPLETE or
      // the word "Linked" records the current object ID, and any other update records "".
      String msxObjectID = update.contains(Job.STATUS_COMPLETE.toLowerCase()) || update.contains("Linked") ?
         getMXSObjectID() : "";
      historyEntryJson.put(HISTORY_MXS_OBJECT_ID,msxObjectID);
      return historyEntryJson;
   }

   protected String[] getHistoryJsonFieldNames()
   {
      // These names must match the keys written by generateHistoryEntry, with the object ID column
      // last.
      return new String[] { "Date", "Username", "Update", "Error", HISTORY_MXS_OBJECT_ID };
   }
}
