/*
 * Keeps the archive state of one media item as string name/value pairs in the inherited params
 * map, with every key passed through getParamName. Typed getters and setters convert counts, flags
 * and dates to and from those strings. saveLastArchived writes a text snapshot of the map, and
 * restoreLastArchived and generateClipArchiveStatus parse that snapshot back, so the snapshot
 * format must match what both parsers expect. The class also describes its fields as JSON field
 * definitions and a field group, and records purge and delete outcomes in the history.
 */
package telvabex.plugins.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiveParameters extends ServiceMediaParameters {

    /**
     * The archive type is appended to this namespace with a dot by both constructors, so each
     * archive type gets its own prefix.
     */
    static final String METADATA_PREFIX = "telvabex.catdv.archive";

    // parameters unique to archives

    protected static final String PARAM_ACCOUNT_IDENTIFIER = "accountIdentifier";
    protected static final String PARAM_DATE_LAST_ARCHIVED = "dateLastArchived";
    protected static final String PARAM_DATE_LAST_RESTORED = "dateLastRestored";
    protected static final String PARAM_NUM_ARCHIVES = "numArchives";
    protected static final String PARAM_LOCATION = "location";
    protected static final String PARAM_RESTORE_LOCATION = "restoreLocation";
    protected static final String PARAM_LAST_ARCHIVED_PARAMS = "lastArchivedParams";
    protected static final String PARAM_PURGE_ERROR = "purgeError";
    protected static final String PARAM_DELETE_ERROR = "deleteError";
    protected static final String PARAM_DELETED = "deleted";

    // status descriptions unique to archives

    public static final String STATUS_LINKED_TO_ARCHIVE = "Linked to existing %s archive";

    // constructors

    public ArchiveParameters(String archiveType) {
        // The prefix has the type appended, e.g. archiveType "tape" gives
        // "telvabex.catdv.archive.tape".
        super(METADATA_PREFIX + "." + archiveType, archiveType);
    }

    public ArchiveParameters(String archiveType, Map<String, String> paramsIn) {
        super(METADATA_PREFIX + "." + archiveType, archiveType, paramsIn);
    }

    // methods to get / set parameter values

    public void setAccountIdentifier(String accountIdentifier) {
        params.put(getParamName(PARAM_ACCOUNT_IDENTIFIER), accountIdentifier);
    }

    public String getAccountIdentifier() {
        return getString(getParamName(PARAM_ACCOUNT_IDENTIFIER), "");
    }

    public void setDateLastArchived(String value) {
        params.put(getParamName(PARAM_DATE_LAST_ARCHIVED), value);
    }

    public String getDateLastArchived() {
        // Returns null when the key was never set, which lets callers tell "never archived" apart
        // from a stored empty value.
        return params.containsKey(getParamName(PARAM_DATE_LAST_ARCHIVED)) ?
                getString(getParamName(PARAM_DATE_LAST_ARCHIVED), "") : null;
    }

    public long getDateLastArchivedInMillis() {
        return convertISODateToMillis(getDateLastArchived());
    }

    public void setDateLastRestored(String value) {
        params.put(getParamName(PARAM_DATE_LAST_RESTORED), value);
    }

    public String getDateLastRestored() {
        return params.containsKey(getParamName(PARAM_DATE_LAST_RESTORED)) ?
                getString(getParamName(PARAM_DATE_LAST_RESTORED), "") : null;
    }

    public long getDateLastRestoredInMillis() {
        return convertISODateToMillis(getDateLastRestored());
    }

    public void setPurgeError(String errorMsg) {
        params.put(getParamName(PARAM_PURGE_ERROR), errorMsg);
    }

    public String getPurgeError() {
        return getString(getParamName(PARAM_PURGE_ERROR), "");
    }

    public void setDeleteError(String errorMsg) {
        params.put(getParamName(PARAM_DELETE_ERROR), errorMsg);
    }

    public String getDeleteError() {
        return getString(getParamName(PARAM_DELETE_ERROR), "");
    }

    /**
     * Setter despite its name: it stores the flag as "1" or "0", and the getter below treats any
     * value other than "1" as false.
     */
    public void isDeleted(boolean deleted) {
        params.put(getParamName(PARAM_DELETED), deleted ? "1" : "0");
    }

    public boolean isDeleted() {
        return getString(getParamName(PARAM_DELETED), "0").equals("1");
    }

    public void setNumArchives(int value) {
        params.put(getParamName(PARAM_NUM_ARCHIVES), Integer.toString(value));
    }

    public int getNumArchives() {
        // An absent value counts as 0, but a stored non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getString(getParamName(PARAM_NUM_ARCHIVES), "0"));
    }

    public void setLocation(String location) {
        params.put(getParamName(PARAM_LOCATION), location);
    }

    public String getLocation() {
        return getString(getParamName(PARAM_LOCATION), "");
    }

    public void setRestoreLocation(String restoreLocation) { params.put(getParamName(PARAM_RESTORE_LOCATION), restoreLocation); }

    public String getRestoreLocation() {
        return getString(getParamName(PARAM_RESTORE_LOCATION), "");
    }

    /**
     * Wraps the single restore location in a one-entry map, keyed by its full parameter name, with
     * an empty string when it is unset.
     */
    public Map<String, String> getRestoreLocationAsMap() {
        Map<String, String> restoreLocationAsMap = new HashMap<>();
        restoreLocationAsMap.put(getParamName(PARAM_RESTORE_LOCATION), getString(getParamName(PARAM_RESTORE_LOCATION),""));
        return restoreLocationAsMap;
    }

    /**
     * Copies the values a restore needs from another parameter set: account, history, archive
     * count, last archive date, object id, the saved snapshot and the media path.
     */
    public void setParamsForRestore(ArchiveParameters paramsIn) {
        setAccountIdentifier(paramsIn.getAccountIdentifier());
        setHistory(paramsIn.getHistory());

        // A failure reading the JSON history is printed and ignored, so the remaining fields are
        // still copied.
        try {

            // this json may not be present in older archives

            setHistoryJSON(paramsIn.getHistoryJSON());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setNumArchives(paramsIn.getNumArchives());

        setDateLastArchived(paramsIn.getDateLastArchived());
        setObjectId(paramsIn.getObjectId());

        // The snapshot and the media path are copied only when the source has them, so existing
        // values here are not overwritten with empty ones.
        if (paramsIn.hasLastArchivedParams()) {
            setLastArchivedParams(paramsIn.getLastArchivedParams());
        }

        if (!paramsIn.getMediaFilePath().isEmpty()) {
            setMediaFilePath(paramsIn.getMediaFilePath());
        }
    }

    /**
     * Methods to save and retrieve params when the clip was last archived
     */

    public boolean hasLastArchivedParams() {
        return params.containsKey(getParamName(PARAM_LAST_ARCHIVED_PARAMS));
    }

    public String getLastArchivedParams() {
        return params.get(getParamName(PARAM_LAST_ARCHIVED_PARAMS));
    }

    public void setLastArchivedParams(String lastArchivedParams) {
        params.put(getParamName(PARAM_LAST_ARCHIVED_PARAMS), lastArchivedParams);
    }

    /**
     * Snapshots the current params, leaving out both history entries and the snapshot itself, so
     * the snapshot never nests inside a later one.
     */
    public void saveLastArchived() {
        Map<String, String> lastArchivedParams = new HashMap<String, String>(params);

        lastArchivedParams.remove(getParamName("history"));
        lastArchivedParams.remove(getParamName("historyJson"));
        lastArchivedParams.remove(getParamName(PARAM_LAST_ARCHIVED_PARAMS));

        // Map.toString writes the form "{k1=v1, k2=v2}", which the two parsers below split back
        // into pairs.
        setLastArchivedParams(lastArchivedParams.toString());
    }

    public void restoreLastArchived(String migrationAccountIdentifier) {

        // preserve params relating to the current archive

        String currentMediaFilePath = getMediaFilePath();

        // restore params that were set in the last archive

        if (hasLastArchivedParams()) {

            // Splitting on ", " or "=" assumes that no stored key or value contains either
            // sequence; otherwise the key/value pairing shifts.
            String lastArchivedParamsStr = getLastArchivedParams();

            // strip the outer braces

            lastArchivedParamsStr = lastArchivedParamsStr.substring(1, lastArchivedParamsStr.length() - 1);

            // split into name=value tokens

            String[] tokens = lastArchivedParamsStr.split(", |=");

            boolean paramsHaveAccountIdentifier = false;

            // Takes two tokens per pass, key then value, because Java evaluates the index
            // arguments left to right. For example "{a=1, b=2}" becomes "a=1, b=2", then
            // ["a","1","b","2"], giving a=1 and b=2. An odd trailing token is skipped. Keys
            // missing from the snapshot keep their current values.
            for (int i = 0; i < tokens.length -1; ) {
                if (tokens[i].equals(getParamName(PARAM_ACCOUNT_IDENTIFIER))) {
                    paramsHaveAccountIdentifier = true;
                }

                params.put(tokens[i++], tokens[i++]);
            }

            // fall back to the migration account identifier if none was saved

            if (!paramsHaveAccountIdentifier && !migrationAccountIdentifier.isEmpty()) {
                setAccountIdentifier(migrationAccountIdentifier);
            }

            // restore media path saved before last archive params

            setMediaFilePath(currentMediaFilePath);
        }
    }

    /**
     * Builds a status line from the archive count and the two flags. Example: two archives with a
     * snapshot, description "OK", service "S", no grouping, location "/x" and date D give
     * "Archived [OK] to 'S' (/x) at D". With no archives and neither flag set, the result is just
     * " [OK]".
     */
    public String generateClipArchiveStatus(
            String defaultStatusDescription,
            boolean archiveInProgress,
            boolean archiveFailed
    ) {
        ArchiveParameters latestParams = null;
        String clipArchiveStatus = "";

        if (getNumArchives() > 0) {
            clipArchiveStatus = "Archived";

            if (hasLastArchivedParams()) {
                try {
                    // Creates an instance of the same runtime class through its String
                    // constructor, so a subclass's getters read the snapshot; if that fails it
                    // falls back to the base class.
                    latestParams = (ArchiveParameters)(Class.forName(getClass().getName()).getConstructor(String.class).newInstance(serviceType));
                } catch (Exception ex) {
                    latestParams = new ArchiveParameters(serviceType);
                }

                // parse the saved name=value params string

                String lastArchivedParamsStr = getLastArchivedParams();

                lastArchivedParamsStr = lastArchivedParamsStr.substring(1, lastArchivedParamsStr.length() - 1);

                String[] tokens = lastArchivedParamsStr.split(", |=");

                // The snapshot is parsed the same way as in restoreLastArchived, but into a
                // separate object so this instance is left unchanged.
                for (int i = 0; i < tokens.length - 1; ) {
                    latestParams.params.put(tokens[i++], tokens[i++]);
                }

                // An empty media path in the snapshot means the clip was linked to an existing
                // archive rather than uploaded.
                if (latestParams.getMediaFilePath().isEmpty()) {
                    clipArchiveStatus = "Linked";
                }
            }

        } else if (archiveInProgress) {
            latestParams = this;
            clipArchiveStatus = "Archiving";
        } else if (archiveFailed) {
            latestParams = this;
            clipArchiveStatus = "Archive failed";
        }

        // Linked statuses omit the bracketed description, giving for example "Linked to 'S' (/x)
        // at D".
        if(!clipArchiveStatus.equals("Linked")) {
            clipArchiveStatus += " [" + defaultStatusDescription + "]";
        }

        // Target details are appended only when a source object was chosen, which is never the
        // case when there are no archives and neither flag is set.
        if (latestParams != null) {
            clipArchiveStatus += " to '" +
                    latestParams.getServiceName() +
                    (!latestParams.getGrouping().isEmpty() ? " / " + latestParams.getGrouping() : "") +
                    "' (" + latestParams.getLocation() + ")" +
                    " at " + latestParams.getDate();
        }

        return clipArchiveStatus;
    }

    /**
     * Methods used to construct json format
     * representation of field definition info
     */

    @Override
    public List<JSONObject> getFieldDefinitionValues() {

        // Each definition joins a full parameter name, a display label built from the shared
        // prefix, a description and a field type; the JSON history also passes its field format.
        List<JSONObject> jsonFieldDefinitions = new ArrayList<>();

        // construct field name prefix

        String namePrefix = this.getFieldDefinitionNamePrefix();

        // construct field definition for each parameter

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("serviceType"), namePrefix + " Archive Type", "Archive type code", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("serviceName"), namePrefix + " Archive Name", "User readable archive name", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("status"), namePrefix + " Archive Status", "Current archive status", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_ACCOUNT_IDENTIFIER), namePrefix + " Account Identifier", getServiceName() + " archive account identifier", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LOCATION), namePrefix + " Archive Location", "Full location of this media in the archive", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_RESTORE_LOCATION), namePrefix + " Restore Location", "Location this media is being / was last restored to", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("date"), namePrefix + " Date Updated", "Date the archive details were last updated", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_ARCHIVED), namePrefix + " Date Last Archived", "Date this media was last archived", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_RESTORED), namePrefix + " Date Last Restored", "Date this media was last restored", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PURGE_ERROR), namePrefix + " Purge Error", "Error from purge failure", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_NUM_ARCHIVES), namePrefix + " Archive Count", "Number of times this media has been archived", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("archiveKey"), namePrefix + " Archive Key", "Identifies this media in the archive", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("batchID"), namePrefix + " Archive Batch ID", "Identifies the batch of files with which the clip was archived", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("jobID"), namePrefix + " Job ID", "ID of archive job for current / most recent transfer", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("parentJobID"), namePrefix + " Bulk Job ID", "ID of bulk job responsible for transfer", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("userId"), namePrefix + " User ID", "ID of user who initiated current / most recent transfer", "number"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("mediaFilePath"), namePrefix + " Media File Path", "Media file path of clip when last archived", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LAST_ARCHIVED_PARAMS), namePrefix + " Last Archived Params", "Copy of params when last archived (for restore)", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("historyJson"), namePrefix + " History (json)", "Log of activity in json format", "json", getHistoryJsonFieldFormat()));

        return jsonFieldDefinitions;
    }

    /**
     * Specify which fields to exclude from service panel
     */

    @Override
    public String[] getFieldNamesExcludedFromServicePanel() {
        // Hides bookkeeping fields from the service panel, including the raw history and the
        // snapshot text.
        String[] excluded = {
                getParamName("batchID"),
                getParamName("userId"),
                getParamName("mediaFilePath"),
                getParamName("parentJobID"),
                getParamName("history"),
                getParamName(PARAM_LAST_ARCHIVED_PARAMS)
        };

        return excluded;
    }

    /**
     * Method used to construct json format
     * representation of field group info
     */

    @Override
    public JSONObject getFieldGroupValues(String origin) {
        // The identifier prefix is the archive-type namespace set in the constructor, so this
        // group covers that archive type's fields.
        JSONObject jsonFieldGroup = new JSONObject();
        jsonFieldGroup.put("name", getServiceName() + " Archive Fields");
        jsonFieldGroup.put("description", "Fields defining the " + getServiceName() + " archive state");
        jsonFieldGroup.put("objectClass", "media");
        jsonFieldGroup.put("identifierPrefix", prefix);
        jsonFieldGroup.put("originInfo", origin);
        jsonFieldGroup.put("originType", "plugin");

        return jsonFieldGroup;
    }

    /**
     * Method used by the bulk job
     */

    public String getIdentifierForBulkJob() {
        // Bulk jobs are labelled as covering every clip, whatever the parameter values.
        return "All clips";
    }

    public void addPurgeEntryToHistory(String userName, String fileType) throws Exception {
        addPurgeEntryToHistory(userName, fileType, ArchiveError.ERROR_NONE, "");
    }

    public void addPurgeEntryToHistory(String userName, String fileType, int errorCode, String errorMsg) throws Exception {
        // Chooses the history text by code: "Purged media" on success, "Purge media incomplete"
        // when ancestors failed, otherwise "Purge media failed".
        String purgeText = (errorCode == ArchiveError.ERROR_NONE)
                ? "Purged " + fileType :
                errorCode == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED ? "Purge " + fileType + " incomplete" : "Purge " + fileType + " failed";

        // History failures are printed together with the raw JSON and rethrown, so the purge error
        // and restore date below are left unchanged.
        try {
            addHistoryEntry(null, userName, purgeText, errorMsg);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error adding entry to json history: " + getRawHistoryJSON());
            throw ex;
        }

        // An empty message from the two-argument overload clears any earlier purge error.
        setPurgeError(errorMsg);

        // The restore date is cleared when media was purged successfully or when the item was not
        // found, so the clip no longer shows a restored state.
        if ((fileType.equals("media") && errorCode == ArchiveError.ERROR_NONE) || errorCode == ArchiveError.ERROR_NOT_FOUND) {
            setDateLastRestored("");
        }
    }

    public void addDeleteEntryToHistory(String userName, int errorCode, String errorMsg) throws Exception {
        // Only success or failure is told apart here; the specific code is not reflected in the
        // text.
        String deleteText = (errorCode == ArchiveError.ERROR_NONE)
                ? "Deleted from archive" :
                "Delete from archive failed";

        try {
            addHistoryEntry(null, userName, deleteText, errorMsg);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error adding entry to json history: " + getRawHistoryJSON());
            throw ex;
        }

        // Stored after the history entry, so a success with an empty message clears any earlier
        // delete error.
        setDeleteError(errorMsg);
    }
}
