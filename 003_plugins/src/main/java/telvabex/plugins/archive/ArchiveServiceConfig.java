package telvabex.plugins.archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Base class for archive service configurations.
 */
public abstract class ArchiveServiceConfig extends ServiceConfig
{
    public static final String CONNECTION_WARNING = "WARNING: Changing the connection details may cause some pending transfers to fail. Any waiting transfers will be auto-failed. Queued transfers will proceed using the new location. However, restores will fail unless the files were previously archived to the new location.";
    private static final String USER_DEFAULT_PARAMS = "archiveUserDefaultParams";

    /** Property names for user-configurable overrides. */
    protected static final String DATA_ARCHIVE_OVERRIDES = "Archive overrides";
    protected static final String DATA_RESTORE_OVERRIDES = "Restore overrides";
    protected static final String DATA_LOCATION_MAPPING = "Location mapping";
    private static final String DATA_PURGE_DIRECTORIES = "Purge directories";
    private static final String DATA_EXCLUDE_EXISTING_FROM_RESTORE = "Exclude existing files from restore";

    public static final String LOCATION_MAPPING_BATCH_MIRROR = "batchMirror";
    public static final String LOCATION_MAPPING_MIRROR = "mirror";
    public static final String LOCATION_MAPPING_MEDIA_STORE = "mediaStore";
    public static final String LOCATION_MAPPING_MEDIA_STORE_RELATIVE = "mediaStoreRelative";
    public static final String LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE = "mediaStoreAbsolute";

    /** Predefined property names for overridable configuration parameters. */
    public static final String OVERRIDE_PARAM_ARCHIVE_LOCATION = "archiveLocation";
    public static final String OVERRIDE_PARAM_RESTORE_LOCATION = "restoreLocation";

    /** Predefined values for the 'restrictAccess' configuration parameters. */
    public static final String RESTRICT_ACCESS_ARCHIVE = "config / archive";
    public static final String RESTRICT_ACCESS_ARCHIVE_PURGE = "config / archive / purge";



    public ArchiveServiceConfig(JSONObject jsonService, String clientCode)
    {
        super(jsonService, clientCode);
    }

    public ArchiveServiceConfig(Integer id, String uid, String clientCode, String type, String name,
        String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data,
        String jobDataTemplate)
    {
        super(id, uid, clientCode, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
    }

    @Override
    protected void initialiseDefaultData()
    {
        super.initialiseDefaultData();

        //  Don't overwrite if it exists already
        if (!hasData(DATA_EXCLUDE_EXISTING_FROM_RESTORE))
        {
            //  Configurations that already have the purge setting don't exclude existing files;
            //  new configurations do
            setExcludeExistingFromRestore(hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
        }

        // This must stay after the exclude-existing default above, which checks whether this key
        // already exists. Setting it first would make every new configuration look like an
        // existing one and give it "no".
        if (!hasData(DATA_PURGE_DIRECTORIES))
            setPurgeDirectories("yes");
    }

    @Override
    public ArchiveParameters createServiceMediaParameters()
    {
        return createArchiveParameters(null);
    }

    /**
     * Creates the archive parameters for the given service path.
     */
    @SuppressWarnings("unused")
    public abstract ArchiveParameters createArchiveParameters(ServicePath servicePath);

    /**
     * Applies instance-level overrides to the configuration, used for archive and restore jobs.
     * @param archiveParams             the archive parameters object describing the current archive job
     * @param overrides                 JSON object with properties corresponding to the archive configuration's
     *                                  OVERRIDE_PARAM_* values and the values of those properties being the override
     *                                  values to set
     */
    @SuppressWarnings("unused,SameParameterValue")
    public abstract void applyOverrides(ArchiveParameters archiveParams, JSONObject overrides);

    /**
     * Called when linking a folder to an existing location on the archive service. Returns a ServiceMediaFile
     * for the scanned file.
     * @param accountIdentifier the identifier of the parent account
     * @param containerName     the name of the bucket or container
     * @param archiveServiceFile            the handle to the scanned file
     */
    @SuppressWarnings("unused")
    public ServiceMediaFile createArchivedServiceMediaFile(String accountIdentifier, String containerName, ArchiveServiceFile archiveServiceFile)
        throws Exception
    {
        // A missing modification time gives an empty string, and the last-archived date on the
        // parameters is then left unset.
        String dateLastModified = (archiveServiceFile.lastModified != null) ?
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(archiveServiceFile.lastModified) : "";

        ServicePath servicePath = new ServicePath();
        servicePath.accountIdentifier = accountIdentifier;
        servicePath.containerName = containerName;
        // The service path carries only the account and container, so the parameters are built for
        // that location and not from any job.
        ArchiveParameters archiveParams = createArchiveParameters(servicePath);
        archiveParams.setObjectId(archiveServiceFile.key);
        // A linked file comes from no job, batch or user, so these are zeroed or empty.
        archiveParams.setBatchId("");
        archiveParams.setJobId(0);
        archiveParams.setParentJobId(0);
        archiveParams.setUserId(0);
        archiveParams.setStatus(String.format("Linked to existing %s archive", archiveParams.getServiceName()));
        // This stores an empty path when the scan supplied none. The returned media file below
        // falls back to a synthesised path.
        archiveParams.setMediaFilePath(archiveServiceFile.fileParams.getOrDefault("mediaFilePath", ""));
        archiveParams.setNumArchives(1);
        if (!dateLastModified.isEmpty())
            archiveParams.setDateLastArchived(dateLastModified);
        archiveParams.addHistoryEntry(archiveParams.getDate(), "Administrator", archiveParams.getStatus(), "");
        archiveParams.setLocation(archiveParams.getLocation());
        archiveParams.saveLastArchived();

        // Fallback path built from the upper-cased type, the container and the key. For example,
        // type "s3", container "media" and key "a/b.mov" give "/S3/media/a/b.mov".
        String mediaFilePath = archiveServiceFile.fileParams.getOrDefault("mediaFilePath", '/' +
            getType().toUpperCase() + '/' + containerName + '/' + archiveServiceFile.key);
        // The source media ID is 0 and the MD5 is unknown. The constructor also sets the restore
        // location to this path.
        return new BasicServiceMediaFile(0, mediaFilePath, archiveServiceFile.fileSize, null, archiveParams);
    }

    @Override
    public String[] getChoicesForRestrictCommandAccess()
    {
        // Each value after "none" adds to the one before it, ending with "all".
        return new String[]
        {
            "none",
            "config",
            RESTRICT_ACCESS_ARCHIVE,
            RESTRICT_ACCESS_ARCHIVE_PURGE,
            "all"
        };
    }

    /**
     * Sets the list of override values that the user is allowed to set within the UI. The values will override the
     * account settings for the operation. See DATA_*_OVERRIDES and OVERRIDE_PARAM_* for predefined properties
     * and values.
     * @param value     list of JSON object properties with the value being a plain text description of the property
     */
    @SuppressWarnings("unused")
    public void setArchiveOverrides(JSONObject value)
    {
        setDataValue(DATA_ARCHIVE_OVERRIDES, value);
    }

    /** Convenience method to add single property to the allowed list. */
    public void addArchiveOverride(String name, String label)
    {
        getArchiveOverrides().put(name, label);
    }

    /** Returns the archive override properties. */
    public JSONObject getArchiveOverrides()
    {
        return getData().getJSONObject(DATA_ARCHIVE_OVERRIDES);
    }

    /**
     * Sets the list of override values that the user is allowed to set within the UI. The values will override the
     * account settings for the operation. See DATA_*_OVERRIDES and OVERRIDE_PARAM_* for predefined properties
     * and values.
     * @param value     list of JSON object properties with the value being a plain text description of the property
     */
    public void setRestoreOverrides(JSONObject value)
    {
        setDataValue(DATA_RESTORE_OVERRIDES, value);
    }

    /** Convenience method to add single property to the allowed list. */
    public void addRestoreOverride(String name, String label)
    {
        getRestoreOverrides().put(name, label);
    }

    /** Returns the restore override properties. */
    public JSONObject getRestoreOverrides()
    {
        return getData().getJSONObject(DATA_RESTORE_OVERRIDES);
    }

    /**
     * Sets the string indicating how to mirror the original directory structre on the archive service.
     * See LOCATION_MAPPING_* for possible values.
     * @param value     the value of the mapping
     */
    public void setLocationMapping(String value)
    {
        //  Set updated flag before data to make use of old value
        if (!value.equals(getLocationMapping()))
            setDataUpdated(DATA_LOCATION_MAPPING);
        setDataValue(DATA_LOCATION_MAPPING, value);
    }

    /** Gets the string indicating how to mirror the original directory structure on the archive service. */
    public String getLocationMapping()
    {
        // A missing value reads as an empty string. The older "mediaStore" value reads as the
        // relative form and is not offered in the choices below.
        String locationMapping = getData().getString(DATA_LOCATION_MAPPING, "");
        if (locationMapping.equals(LOCATION_MAPPING_MEDIA_STORE))
            locationMapping = LOCATION_MAPPING_MEDIA_STORE_RELATIVE;
        return locationMapping;
    }

    /** Returns the list of choices for the location mapping configuration parameter. */
    @SuppressWarnings("unused")
    public String[] getChoicesForLocationMapping()
    {
        return new String[] { LOCATION_MAPPING_BATCH_MIRROR, LOCATION_MAPPING_MIRROR, LOCATION_MAPPING_MEDIA_STORE_RELATIVE, LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE };
    }

    /**
     * Sets whether to purge empty directories on the archive service on completion.
     * @param value     the value; 'true', 'yes' or anything else for false
     */
    public void setPurgeDirectories(String value)
    {
        //  Set updated flag before data to make use of old value
        if (!value.equals(getPurgeDirectories()))
            setDataUpdated(DATA_PURGE_DIRECTORIES);
        setDataValue(DATA_PURGE_DIRECTORIES, value);
    }

    /** Gets whether to purge empty directories on the archive service on completion. */
    public String getPurgeDirectories()
    {
        return getData().getString(DATA_PURGE_DIRECTORIES);
    }

    /**
     * Sets whether to exclude any pre-existing files from the restore.
     * @param value     the value; 'true', 'yes' or anything else for false
     */
    public void setExcludeExistingFromRestore(String value)
    {
        //  Set updated flag before data to make use of old value
        if (!value.equals(getExcludeExistingFromRestore()))
            setDataUpdated(DATA_EXCLUDE_EXISTING_FROM_RESTORE);
        setDataValue(DATA_EXCLUDE_EXISTING_FROM_RESTORE, value);
    }

    /** Gets whether to exclude any pre-existing files from the restore. */
    public String getExcludeExistingFromRestore()
    {
        return getData().getString(DATA_EXCLUDE_EXISTING_FROM_RESTORE);
    }

    /** Returns the user's default override values, keyed on user ID, creating an empty set if none exist. */
    public JSONObject getDefaultParams(int userID)
    {
        // Reading has side effects: the container for all users' defaults is created on first use.
        if (!hasData(USER_DEFAULT_PARAMS))
            setDataValue(USER_DEFAULT_PARAMS, new JSONObject());

        JSONObject defaultParams = new JSONObject();
        // Users are keyed on the decimal form of the ID, so user 42 is stored under "42". A user
        // with no entry gets an empty object, stored before it is returned.
        if (!(getData().getJSONObject(USER_DEFAULT_PARAMS).containsKey(userID + "")))
            getData().getJSONObject(USER_DEFAULT_PARAMS).put(userID + "", defaultParams);
        else
        {
            defaultParams = getData().getJSONObject(USER_DEFAULT_PARAMS).getJSONObject(userID + "");

            //  Drop any values that are not allowed overrides
            Set<String> allowedOverrides = new HashSet<>();
            allowedOverrides.addAll(getArchiveOverrides().keySet());
            allowedOverrides.addAll(getRestoreOverrides().keySet());
            defaultParams.keySet().retainAll(allowedOverrides);
        }

        return defaultParams;
    }

    /**
     * Returns the list of allowed archive overrides. See DATA_*_OVERRIDES and OVERRIDE_PARAM_* for predefined
     * properties and values.
     *
     * Implementations may override this method to return the full list of permitted properties,
     * not the list as stored by the user in the current configuration.
     */
    public JSONObject getAllArchiveOverrides()
    {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put(OVERRIDE_PARAM_ARCHIVE_LOCATION,
            "Location");
        return overridableConfigParams;
    }

    /**
     * Returns the list of allowed restore overrides. See DATA_*_OVERRIDES and OVERRIDE_PARAM_* for predefined
     * properties and values.
     *
     * Implementations may override this method to return the full list of permitted properties,
     * not the list as stored by the user in the current configuration.
     */
    public JSONObject getAllRestoreOverrides()
    {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put(OVERRIDE_PARAM_RESTORE_LOCATION,
            "Location");
        return overridableConfigParams;
    }

    /**
     * Updates user defaults with new values.
     * @param userID            the ID of the user to update
     * @param userDefaults      a JSONObject keyed on property name with empty, null or non-empty values
     *                          Empty or null values result in that property being removed
     *                          Non-null values result in that property being added or updated
     *                          Properties not found in userDefaults are not deleted in the user's stored defaults;
     *                          use an empty or null value to remove properties
     */
    public void updateUserDefaults(int userID, JSONObject userDefaults)
    {
        //  Get the user's defaults object
        JSONObject userDefaultParams = getDefaultParams(userID);

        //  Update with the provided values
        for (Map.Entry<String, Object> userDefault : userDefaults.entrySet())
        {
            // Only a null value or one whose text is empty removes the property. A value of 0 is
            // kept, because "0" is not empty. Names outside the allowed overrides are stored here
            // but dropped on the next read.
            if (userDefault.getValue() == null || userDefault.getValue().toString().isEmpty())
                userDefaultParams.remove(userDefault.getKey());
            else
                userDefaultParams.put(userDefault.getKey(), userDefault.getValue());
        }
    }

    /** Creates a new account within this configuration. */
    @SuppressWarnings("unused")
    public abstract ArchiveAccount createAccount();

    /** Creates a new account from JSON properties. */
    @SuppressWarnings("unused")
    public abstract ArchiveAccount createAccount(JSONObject jsonAccount);

    /** Returns the identifier of the first account in the accounts list. */
    @SuppressWarnings("unused")
    public Optional<String> getFirstAccountIdentifier()
    {
        // The result is empty with no accounts. Otherwise it is the first member name, in whatever
        // order the accounts object lists them.
        if (getAccounts().size() == 0)
            return Optional.empty();
        return Optional.of(getAccounts().getMemberNames()[0]);
    }

    /** Returns the identifier of the default account in the accounts list. */
    @SuppressWarnings("WeakerAccess")
    public Optional<String> getDefaultAccountIdentifier()
    {
        JSONObject accounts = getAccounts();
        // If several accounts are flagged, the first in iteration order wins. A missing flag
        // counts as false.
        for (String identifier : accounts.keySet())
        {
            JSONObject jsonAccount = accounts.getJSONObject(identifier);
            if (jsonAccount.getBoolean("is_default", false))
                return Optional.of(identifier);
        }

        return Optional.empty();
    }

    /** Returns the default account in the accounts list. */
    @SuppressWarnings("unused")
    public Optional<ArchiveAccount> getDefaultAccount()
    {
        for (Map.Entry<String, Object> accountEntry : getAccounts().entrySet())
        {
            // Each account entry must be a JSON object, or the cast fails.
            JSONObject jsonAccount = (JSONObject)accountEntry.getValue();
            if (jsonAccount.getBoolean("is_default", false))
                return Optional.of(createAccount(jsonAccount));
        }

        return Optional.empty();
    }

    /** Returns the number of accounts that are marked as in use. */
    @SuppressWarnings("unused")
    public int getAccountsInUseCount()
    {
        int accountsInUseCount = 0;
        for (Map.Entry<String, Object> accountEntry : getAccounts().entrySet())
        {
            JSONObject jsonAccount = (JSONObject)accountEntry.getValue();
            if (jsonAccount.getBoolean("in_use", false))
                accountsInUseCount++;
        }

        return accountsInUseCount;
    }

    /**
     * The obsolete "Allow override" entry is removed only after the base migration has run.
     */
    @Override
    public void migrateToMultipleAccounts()
    {
        //  Do standard upgrades
        super.migrateToMultipleAccounts();

        //  Tidy up
        removeDataValue("Allow override");
    }

    /** Returns configuration-level information in HTML format. */
    @Override
    public String getHTML()
    {
        StringBuilder html = new StringBuilder();
        html.append("<table>");
        html.append("<tr>").append("<td>Name: </td><td>").append(getName()).append("</td></tr>");
        html.append("<tr>").append("<td>Description: </td><td>").append(getDescription()).append("</td></tr>");
        html.append("<tr>").append("<td>Mode: </td><td>").append(getServiceMode()).append("</td></tr>");
        html.append("<tr>").append("<td>UID: </td><td>").append(getUID()).append("</td></tr>");
        html.append("<tr>").append("<td>Default account: </td><td>&nbsp;</td></tr>");
        // Shows an empty name when no account is flagged as default.
        html.append("<tr>").append("<td>Name: </td><td>").append(getDefaultAccountIdentifier().orElse("")).append("</td></tr>");
        html.append("<tr>").append("<td>Status: </td><td>").append(getStatus().getName()).append("</td></tr>");
        html.append("<tr>").append("<td>Status Details: </td><td>").append(getStatus().getDetails()).append("</td></tr>");
        // Long status values are wrapped at 120 characters with HTML line breaks, and long words
        // are split as well.
        for (Map.Entry statusDataEntry : getStatus().getData().entrySet())
            html.append("<tr>").append("<td>").append("Status ").append(statusDataEntry.getKey()).append(": </td><td>").
                append(WordUtils.wrap(statusDataEntry.getValue().toString(), 120, "<br/>", true)).append("</td></tr>");
        html.append("</table>");

        return html.toString();
    }

    /**
     * Generates an archive key for the media file, using this configuration's location mapping and the
     * media file's batch ID.
     * Subclasses may override this to provide custom keys.
     */
    @SuppressWarnings("unused")
    public String generateArchiveKey(ServiceMediaFile serviceMediaFile, String objectKeyPrefix, int userID)
    {
        // The key follows the configuration's current mapping, so changing the mapping changes
        // keys for later archives.
        return generateArchiveKey(serviceMediaFile.getMediaFile().getPath(), objectKeyPrefix, getLocationMapping(), serviceMediaFile.getParams().getBatchId());
    }

    /**
     * Standard method for generating an archive key: with a non-empty objectKeyPrefix, the key is the prefix
     *   followed by the file name and the folders are ignored; if locationMapping is 'batchMirror', the key is
     *   the batch ID followed by the path; else the key is derived from the path without its leading slash.
     */
    public static String generateArchiveKey(String archivablePath, String objectKeyPrefix, String locationMapping, String batchID)
    {
        String objectKey;

        // Separators are normalised before any branch. "C:\media\clip.mov" becomes
        // "C:/media/clip.mov", and a doubled slash is collapsed once, so "///" becomes "//".
        archivablePath = archivablePath.replace("\\", "/");
        archivablePath = archivablePath.replace("//", "/");

        // The prefix must not be null. With a prefix, folders are dropped: prefix "/proj" and path
        // "/a/b/c.mov" give "proj/c.mov".
        if (!objectKeyPrefix.isEmpty())
        {
            Path path = Paths.get(archivablePath);
            String filename = path.getFileName().toString();
            if (objectKeyPrefix.charAt(0) == '/')
                objectKeyPrefix = objectKeyPrefix.substring(1);
            objectKey = objectKeyPrefix + '/' + filename;
        }
        else if (locationMapping.equals(LOCATION_MAPPING_BATCH_MIRROR))
            objectKey = batchID + ((archivablePath.charAt(0) != '/') ? "/" : "") + archivablePath;
        else
        {
            //  Drop the colon after a drive letter, e.g. 'c:/dir' becomes 'c/dir'
            archivablePath = archivablePath.replaceFirst("([a-zA-Z]):", "$1");
            // Leading slashes are stripped so the key is relative. "c:/dir/f.mov" ends as
            // "c/dir/f.mov", and "/vol/f.mov" as "vol/f.mov".
            archivablePath = (archivablePath.startsWith("//")) ? archivablePath.substring(2) :
                (archivablePath.charAt(0) == '/') ? archivablePath.substring(1) : archivablePath;
            objectKey = archivablePath;
        }

        return objectKey;
    }

    /**
     * Returns the prefix for object metadata. Subclasses may override it.
     */
    @SuppressWarnings("unused")
    public String getMetadataPrefix()
    {
        return "telvabex.catdv.archive";
    }

    /**
     * Returns list of prompts for config-level overrides within a job.
     * @param selectedOverrides the list of overrides selected
     * @param userID            the ID of the user
     */
    public ArrayList<CommandArgument> getOverrideFields(JSONObject selectedOverrides, int userID)
    {
        Optional<String> defaultAccountIdentifier = getDefaultAccountIdentifier();
        // With no default account, initial values can come only from the user's defaults.
        JSONObject defaultAccount = defaultAccountIdentifier.isPresent() ? getAccount(defaultAccountIdentifier.get()) : new JSONObject();
        JSONObject userDefaults = getDefaultParams(userID);
        ArrayList<CommandArgument> fields = new ArrayList<>();
        // There is one prompt per selected override, and its label is the stored description.
        for (String paramName : selectedOverrides.getMemberNames())
        {
            String label = selectedOverrides.getString(paramName);
            String[] choices = getChoicesForOverride(paramName);
            CommandArgument field = (choices != null) ?
                new CommandArgument(label, "list", choices) : new CommandArgument(label, "text");
            field.initialValue = getOverrideFieldInitialValue(paramName, defaultAccount, userDefaults);
            // The helper gives an empty string, not null, when neither source has the property.
            // This fallback to the first choice therefore applies only when a lookup itself yields
            // null.
            if (field.initialValue == null)
                field.initialValue = (choices != null) ? choices[0] : "";
            fields.add(field);
        }
        return fields;
    }

    /**
     * Returns the list of choices for an override parameter, or null for a free text field.
     * @param paramName         the name of the property
     */
    @SuppressWarnings({"unused", "SameReturnValue"})                //  Implementation point, other methods may need it
    public String[] getChoicesForOverride(String paramName)
    {
        // Null means a free text field. Subclasses return choices to get a list field.
        return null;
    }

    /**
     * Returns the initial value for an override field, based on the service account and the user's defaults.
     * @param paramName         the name of the parameter
     * @param serviceAccount    the service account
     * @param userDefaults      the user's set defaults for the service account, where defined, in overriding precedence
     * @return returns the initial value
     */
    private static String getOverrideFieldInitialValue(String paramName, JSONObject serviceAccount, JSONObject userDefaults)
    {
        // The user's default takes precedence over the account value. When neither has the
        // property, the result is an empty string.
        String initialValue = serviceAccount.containsKey(paramName) ? serviceAccount.getString(paramName) : "";
        if (userDefaults != null && userDefaults.containsKey(paramName))
            initialValue = userDefaults.getString(paramName);
        return initialValue;
    }

    /**
     * Called when adding a new job. The returned data defines params specific to the configuration type.
     */
    @SuppressWarnings("unused")
    public JSONObject getJobData(String jobType, String accountIdentifier, JSONObject overrideValues)
    {
        // The base type adds no job data of its own.
        return new JSONObject();
    }
}
