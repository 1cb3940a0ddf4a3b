/*
 * Holds one clip's service parameters as a flat map of strings, and converts typed values, history
 * entries and field definitions to and from it. The constructors seed the service type and copy in
 * only the entries under this prefix. Getters fall back to an empty string or zero, and setters
 * overwrite. addHistoryEntry updates both history forms in one call so they stay in step.
 * Subclasses supply the field definitions, panel exclusions and field group that ServiceManager
 * registers with the host.
 */
package telvabex.plugins.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A clip's service parameters, kept as the clip's media metadata. Every name is stored with the
 * prefix, e.g. "status" under prefix "p" is "p.status"; values are strings. The history is kept
 * twice: as text lines and as JSON ({"entries": [ ... ]}).
 */
public abstract class ServiceMediaParameters {
    /**
     * The same pattern stamps new history entries with the current time and parses stored dates in
     * convertISODateToMillis, so changing it affects both; it is read in the JVM's default time
     * zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected static final String PARAM_SERVICE_TYPE = "serviceType";
    protected static final String PARAM_SERVICE_NAME = "serviceName";
    protected static final String PARAM_STATUS = "status";
    protected static final String PARAM_DATE = "date";
    /**
     * The stored name is "archiveKey" although the accessors call it the object ID; changing this
     * value would stop keys already stored on clips from being found.
     */
    protected static final String PARAM_OBJECT_ID = "archiveKey";
    protected static final String PARAM_BATCH_ID = "batchID";
    protected static final String PARAM_JOB_ID = "jobID";
    protected static final String PARAM_PARENT_JOB_ID = "parentJobID";
    protected static final String PARAM_USER_ID = "userId";
    protected static final String PARAM_MEDIA_FILE_PATH = "mediaFilePath";
    protected static final String PARAM_HISTORY = "history";
    protected static final String PARAM_HISTORY_JSON = "historyJson";

    protected String prefix;
    protected String serviceType;
    /**
     * Keys are full prefixed names. A setter given null stores a null entry, which getString then
     * reads as its default.
     */
    protected Map<String, String> params = new HashMap<>();

    public ServiceMediaParameters(String prefix, String serviceType) {
        this.prefix = prefix;
        this.serviceType = serviceType;
        // The service type is set on every instance; the three-argument constructor may then
        // overwrite this entry with the value stored in paramsIn, while the serviceType field
        // keeps the constructor argument.
        params.put(getParamName(PARAM_SERVICE_TYPE), serviceType);
    }

    // Only the names under this prefix are taken from paramsIn; other metadata is left out.
    public ServiceMediaParameters(String prefix, String serviceType, Map<String, String> paramsIn) {
        this(prefix, serviceType);
        if (paramsIn != null) {
            for (Map.Entry<String, String> param : paramsIn.entrySet()) {
                // The dot stops prefix "p" from taking keys such as "pq.status". Null values are
                // skipped, so a missing key and a null one read the same.
                if (param.getKey().startsWith(prefix + ".") && param.getValue() != null) {
                    params.put(param.getKey(), param.getValue());
                }
            }
        }
    }

    public String getParamName(String name) {
        return prefix + "." + name;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * paramName must already be the full prefixed name, unlike getInt, which adds the prefix
     * itself.
     */
    protected String getString(String paramName, String defaultValue) {
        String value = params.get(paramName);
        return (value != null) ? value : defaultValue;
    }

    private int getInt(String name) {
        String value = getString(getParamName(name), "");
        // An absent or empty value gives 0; any other non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public Map<String, String> toMap() {
        // Returns a copy, so callers can change the result without changing these parameters.
        return new HashMap<>(params);
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceName(String serviceName) {
        params.put(getParamName(PARAM_SERVICE_NAME), serviceName);
    }

    public String getServiceName() {
        return getString(getParamName(PARAM_SERVICE_NAME), "");
    }

    // Subclasses name the part of the service the media went to, such as a vault.
    public String getGrouping() {
        return "";
    }

    public void setStatus(String status) {
        params.put(getParamName(PARAM_STATUS), status);
    }

    public String getStatus() {
        return getString(getParamName(PARAM_STATUS), "");
    }

    public void setDate(String date) {
        params.put(getParamName(PARAM_DATE), date);
    }

    public String getDate() {
        return getString(getParamName(PARAM_DATE), "");
    }

    public void setObjectId(String objectId) {
        params.put(getParamName(PARAM_OBJECT_ID), objectId);
    }

    public String getObjectId() {
        return getString(getParamName(PARAM_OBJECT_ID), "");
    }

    public void setBatchId(String batchId) {
        params.put(getParamName(PARAM_BATCH_ID), batchId);
    }

    public String getBatchId() {
        return getString(getParamName(PARAM_BATCH_ID), "");
    }

    public void setJobId(int jobId) {
        params.put(getParamName(PARAM_JOB_ID), Integer.toString(jobId));
    }

    public int getJobId() {
        return getInt(PARAM_JOB_ID);
    }

    public void setParentJobId(int parentJobId) {
        params.put(getParamName(PARAM_PARENT_JOB_ID), Integer.toString(parentJobId));
    }

    public void setUserId(int userId) {
        params.put(getParamName(PARAM_USER_ID), Integer.toString(userId));
    }

    public int getUserId() {
        return getInt(PARAM_USER_ID);
    }

    public void setMediaFilePath(String mediaFilePath) {
        params.put(getParamName(PARAM_MEDIA_FILE_PATH), mediaFilePath);
    }

    public String getMediaFilePath() {
        return getString(getParamName(PARAM_MEDIA_FILE_PATH), "");
    }

    public void setHistory(String history) {
        params.put(getParamName(PARAM_HISTORY), history);
    }

    public String getHistory() {
        return getString(getParamName(PARAM_HISTORY), "");
    }

    public void setHistoryJSON(JSONObject jsonHistory) {
        params.put(getParamName(PARAM_HISTORY_JSON), JSON.stringify(jsonHistory));
    }

    public JSONObject getHistoryJSON() throws Exception {
        String rawHistory = getRawHistoryJSON();
        // Empty text gives a new object; otherwise the text must parse to a JSON object, or the
        // cast throws ClassCastException.
        JSONObject jsonHistory = rawHistory.isEmpty() ? new JSONObject() : (JSONObject)JSON.parse(rawHistory);
        // Callers can then append to "entries" without checking; a stored object that lacks it
        // gets an empty array.
        if (!jsonHistory.containsKey("entries")) {
            jsonHistory.put("entries", new JSONArray());
        }
        return jsonHistory;
    }

    public String getRawHistoryJSON() {
        return getString(getParamName(PARAM_HISTORY_JSON), "");
    }

    public int getNumHistoryJSONEntries() {
        try {
            // Any failure to read or parse the history counts as zero entries instead of being
            // thrown.
            return getHistoryJSON().getJSONArray("entries").size();
        } catch (Exception ex) {
            return 0;
        }
    }

    public JSONObject generateHistoryEntry(String date, String userName, String update, String errorMsg) {
        // Values go to the field names by position, so an override of getHistoryJsonFieldNames
        // must return at least four names, or the indexing below throws.
        String[] fieldNames = getHistoryJsonFieldNames();
        JSONObject historyEntry = new JSONObject();
        historyEntry.put(fieldNames[0], date);
        historyEntry.put(fieldNames[1], userName);
        historyEntry.put(fieldNames[2], update);
        historyEntry.put(fieldNames[3], (errorMsg != null) ? errorMsg : "");
        return historyEntry;
    }

    /**
     * The same names become the table columns in getHistoryJsonFieldFormat, so entries and columns
     * share their keys.
     */
    protected String[] getHistoryJsonFieldNames() {
        return new String[] { "Date", "Username", "Update", "Error" };
    }

    // A null date stands for now. The entry is added to both the text and the JSON history.
    public void addHistoryEntry(String date, String userName, String update, String errorMsg) throws Exception {
        if (date == null || date.isEmpty()) {
            // A new formatter is made on each call, because SimpleDateFormat instances are not
            // safe to share between threads.
            date = new SimpleDateFormat(DATE_FORMAT).format(Calendar.getInstance().getTime());
        }
        // For example, user "admin", update "Archived" and error "timeout" give "<date> admin:
        // Archived (timeout)"; a null or empty error adds no parentheses.
        String line = date + " " + userName + ": " + update + ((errorMsg != null && !errorMsg.isEmpty()) ? " (" + errorMsg + ")" : "");
        // Lines are joined with a newline, and the first line has none before it.
        setHistory(getHistory().isEmpty() ? line : getHistory() + "\n" + line);

        JSONObject jsonHistory = getHistoryJSON();
        jsonHistory.getJSONArray("entries").add(generateHistoryEntry(date, userName, update, errorMsg));
        setHistoryJSON(jsonHistory);
    }

    // Dates are stored as "yyyy-MM-dd HH:mm:ss"; null, empty or unparsable text gives 0.
    protected long convertISODateToMillis(String date) {
        if (date == null || date.isEmpty()) {
            return 0L;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
        } catch (ParseException ex) {
            return 0L;
        }
    }

    public String getFieldDefinitionNamePrefix() {
        return serviceType;
    }

    public JSONObject getFieldDefinitionValues(String identifier, String name, String description, String fieldType) {
        JSONObject jsonFieldDefinition = new JSONObject();
        jsonFieldDefinition.put("identifier", identifier);
        jsonFieldDefinition.put("name", name);
        jsonFieldDefinition.put("description", description);
        jsonFieldDefinition.put("fieldType", fieldType);
        // Every field defined here is marked as not editable on the host.
        jsonFieldDefinition.put("isEditable", false);
        return jsonFieldDefinition;
    }

    public JSONObject getFieldDefinitionValues(String identifier, String name, String description, String fieldType, JSONObject format) {
        JSONObject jsonFieldDefinition = getFieldDefinitionValues(identifier, name, description, fieldType);
        // The format goes under "data", for example the table format from
        // getHistoryJsonFieldFormat for the JSON history field.
        jsonFieldDefinition.put("data", format);
        return jsonFieldDefinition;
    }

    // The columns of the JSON history, shown as a table by the host.
    public JSONObject getHistoryJsonFieldFormat() {
        JSONArray columns = new JSONArray();
        for (String fieldName : getHistoryJsonFieldNames()) {
            columns.add(fieldName);
        }
        JSONObject format = new JSONObject();
        // arrayName matches the "entries" key that getHistoryJSON guarantees, so the table reads
        // its rows from there.
        format.put("arrayName", "entries");
        format.put("columns", columns);
        return format;
    }

    /**
     * Each definition needs an "identifier" member: ServiceManager.registerFields finds stored
     * fields by it, then sets "fieldGroupID" and, for an existing field, "ID".
     */
    public abstract List<JSONObject> getFieldDefinitionValues();

    /**
     * Identifiers listed here are still registered as fields but are left off the service panel.
     */
    public abstract String[] getFieldNamesExcludedFromServicePanel();

    /**
     * origin is the plugin name and version. The group is found again on later starts only by an
     * "identifierPrefix" equal to getPrefix, so without it a new group is added at each start.
     */
    public abstract JSONObject getFieldGroupValues(String origin);
}
