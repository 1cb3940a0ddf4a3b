/*
 * Holds one service's configuration as read from and written back to host JSON, with typed access
 * to the options kept in its data object. Concrete subclasses supply the media parameters, the
 * account identifier param name, the encrypted param names, the lock object and the HTML. The JSON
 * constructor gives absent members defaults; initialiseDefaultData can then fill missing options,
 * and migrateToMultipleAccounts moves a single-account setup under Accounts. Every option getter
 * reads the data object directly, so a value set with setDataValue is seen at once, and
 * getAsJSONObject writes the whole config back.
 */
package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A service's configuration as stored on the host: identity, status, params and data. The data
 * holds the options and the accounts (under "Accounts", keyed by account identifier).
 */
public abstract class ServiceConfig {
    /**
     * Member names of the service JSON, used both when reading in the constructor and when writing
     * in getAsJSONObject.
     */
    public static final String FIELD_ID = "ID";
    public static final String FIELD_UID = "UID";
    public static final String FIELD_CLIENT_CODE = "clientCode";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_CREATED_DATE = "createdDate";
    public static final String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_PARAMS = "params";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_JOB_DATA_TEMPLATE = "jobDataTemplate";

    public static final String MODE_SERVER = "server";
    public static final String MODE_STANDALONE = "standalone";

    /**
     * Keys inside the data object; the getters below read them with the same defaults
     * initialiseDefaultData writes.
     */
    protected static final String DATA_ACCOUNTS = "Accounts";
    protected static final String DATA_RESTRICT_COMMAND_ACCESS = "Restrict command access";
    protected static final String DATA_NUM_DELAYED_RETRIES = "Number of delayed retries";
    protected static final String DATA_DELAYED_RETRY_INTERVAL = "Delayed retry interval";
    protected static final String DATA_MAX_FILES_PER_JOB = "Max files per job";
    protected static final String DATA_MEDIA_STORE_MAPPING_NAME = "Media store mapping name";

    protected Integer id;
    protected String uid;
    protected String clientCode;
    protected String type;
    protected String name;
    protected String description;
    protected long dateCreated;
    protected long dateLastUpdated;
    protected ServiceStatus status;
    protected JSONObject params;
    protected JSONObject data;
    protected String jobDataTemplate;
    /**
     * Neither read by the JSON constructor nor written by getAsJSONObject: it starts as server and
     * changes only through setServiceMode.
     */
    protected String serviceMode = MODE_SERVER;

    public ServiceConfig(JSONObject jsonService, String clientCode) {
        // Absent members get defaults: no ID gives null, missing dates become the current time, a
        // missing status becomes CODE_CONFIGURED "Configured", and missing params or data become
        // empty objects.
        this(jsonService.containsKey(FIELD_ID) ? jsonService.getInteger(FIELD_ID) : null,
                jsonService.getString(FIELD_UID),
                clientCode,
                jsonService.getString(FIELD_TYPE),
                jsonService.getString(FIELD_NAME, ""),
                jsonService.getString(FIELD_DESCRIPTION, ""),
                jsonService.getLong(FIELD_CREATED_DATE, System.currentTimeMillis()),
                jsonService.getLong(FIELD_LAST_MODIFIED_DATE, System.currentTimeMillis()),
                jsonService.containsKey(FIELD_STATUS) ? new ServiceStatus(jsonService.getJSONObject(FIELD_STATUS)) : new ServiceStatus(ServiceStatus.CODE_CONFIGURED, "Configured"),
                jsonService.containsKey(FIELD_PARAMS) ? jsonService.getJSONObject(FIELD_PARAMS) : new JSONObject(),
                jsonService.containsKey(FIELD_DATA) ? jsonService.getJSONObject(FIELD_DATA) : new JSONObject(),
                jsonService.getString(FIELD_JOB_DATA_TEMPLATE, ""));
    }

    public ServiceConfig(Integer id, String uid, String clientCode, String type, String name,
            String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data,
            String jobDataTemplate) {
        this.id = id;
        this.uid = uid;
        this.clientCode = clientCode;
        this.type = type;
        this.name = name;
        this.description = description;
        this.dateCreated = dateCreated;
        this.dateLastUpdated = dateLastUpdated;
        this.status = status;
        this.params = params;
        this.data = data;
        this.jobDataTemplate = jobDataTemplate;
    }

    // Fills in the options a config lacks; values already set are kept.
    protected void initialiseDefaultData() {
        if (!hasData(DATA_ACCOUNTS)) {
            setDataValue(DATA_ACCOUNTS, new JSONObject());
        }
        if (!hasData(DATA_RESTRICT_COMMAND_ACCESS)) {
            setDataValue(DATA_RESTRICT_COMMAND_ACCESS, "none");
        }
        if (!hasData(DATA_NUM_DELAYED_RETRIES)) {
            setDataValue(DATA_NUM_DELAYED_RETRIES, 3);
        }
        if (!hasData(DATA_DELAYED_RETRY_INTERVAL)) {
            setDataValue(DATA_DELAYED_RETRY_INTERVAL, 60);
        }
        if (!hasData(DATA_MAX_FILES_PER_JOB)) {
            // 0 is stored to mean no limit on files per bulk job.
            setDataValue(DATA_MAX_FILES_PER_JOB, 0);
        }
    }

    public abstract ServiceMediaParameters createServiceMediaParameters();

    // Builds a clip's parameters from its media metadata.
    public abstract ServiceMediaParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn);

    public void setID(Integer id) {
        this.id = id;
    }

    public String getUID() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ServiceStatus getStatus() {
        return status;
    }

    public String getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(String serviceMode) {
        this.serviceMode = serviceMode;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Tests only for the key, not its value.
     */
    public boolean hasData(String name) {
        return data.containsKey(name);
    }

    public void setDataValue(String name, Object value) {
        data.put(name, value);
    }

    public void removeDataValue(String name) {
        data.remove(name);
    }

    // Nothing needs to know which values changed: save() stores the whole config.
    public void setDataUpdated(String name) {
    }

    /**
     * Accepts numbers and numeric strings: 3.7 gives 3, "120" gives 120, a missing key or empty
     * string gives the default, and a non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getDataInt(String name, int defaultValue) {
        Object value = data.get(name);
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        return (value != null && !value.toString().isEmpty()) ? Integer.parseInt(value.toString()) : defaultValue;
    }

    public String getRestrictCommandAccess() {
        return data.getString(DATA_RESTRICT_COMMAND_ACCESS, "none");
    }

    public void setRestrictCommandAccess(String value) {
        setDataValue(DATA_RESTRICT_COMMAND_ACCESS, value);
    }

    public abstract String[] getChoicesForRestrictCommandAccess();

    // The number of times a failed top-level job is retried before it fails for good.
    public int getNumDelayedRetries() {
        return getDataInt(DATA_NUM_DELAYED_RETRIES, 3);
    }

    // Seconds a waiting job waits before it is run again.
    public int getDelayedRetryInterval() {
        return getDataInt(DATA_DELAYED_RETRY_INTERVAL, 60);
    }

    // 0 or less means no limit on the files under one bulk job.
    public int getMaxFilesPerJob() {
        return getDataInt(DATA_MAX_FILES_PER_JOB, 0);
    }

    // Media store paths of the form "<name>://account/container/folder" belong to this service.
    public String getMediaStoreMappingName() {
        // Without its own option, the service type is the mapping name.
        return data.getString(DATA_MEDIA_STORE_MAPPING_NAME, getType());
    }

    public JSONObject getAccounts() {
        // Creates an empty Accounts object on first use, so the account methods below all work on
        // a config whose data lacked it.
        if (!hasData(DATA_ACCOUNTS)) {
            setDataValue(DATA_ACCOUNTS, new JSONObject());
        }
        return data.getJSONObject(DATA_ACCOUNTS);
    }

    public boolean hasAccount(String accountIdentifier) {
        // A null identifier is never an account.
        return accountIdentifier != null && getAccounts().containsKey(accountIdentifier);
    }

    // Null when there is no account with this identifier.
    public JSONObject getAccount(String accountIdentifier) {
        return hasAccount(accountIdentifier) ? getAccounts().getJSONObject(accountIdentifier) : null;
    }

    public void updateAccount(String accountIdentifier, JSONObject jsonAccount) {
        // Adds a new account or replaces the one with the same identifier.
        getAccounts().put(accountIdentifier, jsonAccount);
    }

    public void removeAccount(String accountIdentifier) {
        getAccounts().remove(accountIdentifier);
    }

    public abstract String getAccountIdentifierParamName();

    public abstract List<String> getEncryptedParamNames();

    // A config from before accounts kept one account in its params: that becomes the default
    // account.
    public void migrateToMultipleAccounts() {
        // Example: params holding the identifier "acct1" and no accounts yields Accounts {"acct1":
        // all those params plus is_default true}, and params become empty. With an empty
        // identifier or any account already present nothing changes, so a second call does
        // nothing.
        String accountIdentifier = params.getString(getAccountIdentifierParamName(), "");
        if (getAccounts().size() == 0 && !accountIdentifier.isEmpty()) {
            JSONObject jsonAccount = new JSONObject();
            jsonAccount.putAll(params);
            jsonAccount.put("is_default", true);
            updateAccount(accountIdentifier, jsonAccount);
            // Clearing params keeps the account's values only under Accounts, and getAsJSONObject
            // then writes empty params.
            params = new JSONObject();
        }
    }

    // Reloading replaces the config object, so the lock must outlive it.
    public abstract Object getServiceLockObject();

    public abstract String getHTML();

    public JSONObject getAsJSONObject() {
        JSONObject jsonService = new JSONObject();
        // A config with no ID yet is written without the ID member.
        if (id != null) {
            jsonService.put(FIELD_ID, id);
        }
        jsonService.put(FIELD_UID, uid);
        jsonService.put(FIELD_CLIENT_CODE, clientCode);
        // Written through getType so that a subclass overriding it is written with the same type
        // it is looked up by.
        jsonService.put(FIELD_TYPE, getType());
        jsonService.put(FIELD_NAME, name);
        jsonService.put(FIELD_DESCRIPTION, description);
        jsonService.put(FIELD_CREATED_DATE, dateCreated);
        jsonService.put(FIELD_LAST_MODIFIED_DATE, dateLastUpdated);
        // status must be non-null; the JSON constructor always supplies one.
        jsonService.put(FIELD_STATUS, status.getAsJSONObject());
        jsonService.put(FIELD_PARAMS, params);
        jsonService.put(FIELD_DATA, data);
        jsonService.put(FIELD_JOB_DATA_TEMPLATE, jobDataTemplate);
        return jsonService;
    }

    public ServiceLog getServiceLog() {
        // Looked up again on each call, keyed by service type.
        return ServiceLog.get(getType());
    }

    public void info(String message) {
        getServiceLog().info(message);
    }

    public void debug(String className, String methodName, String message) {
        getServiceLog().debug(className, methodName, message);
    }
}
