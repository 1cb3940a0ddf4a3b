package telvabex.plugins.service;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Starts and stops one plugin service. init connects to the host's REST interface, loads the
 * service config (creating it the first time), registers the field group, field definitions and
 * panel that hold the service's clip parameters, and starts the job runner; shutdown stops the
 * runner and closes the service.
 */
public abstract class ServiceManager {
    private RestAPI catDVapi = null;
    private String version;
    private String pluginName;
    private String panelName;
    private String panelDescription;
    private Service service;
    private ServiceState serviceState;

    public abstract String getPluginDefaultDir();

    public String getDefaultPluginPath() {
        return new File(System.getProperty("user.dir"), getPluginDefaultDir()).getPath();
    }

    protected void initService(String version, String pluginName, String panelName, String panelDescription,
            Service service, ServiceState serviceState) {
        this.version = version;
        this.pluginName = pluginName;
        this.panelName = panelName;
        this.panelDescription = panelDescription;
        this.service = service;
        this.serviceState = serviceState;
    }

    public void init(ServerContext4 context) {
        start(context.getServerURL(), ServiceConfig.MODE_SERVER);
    }

    public void init(ServiceContext context) {
        start(context.getServerURL(), ServiceConfig.MODE_STANDALONE);
    }

    // A failure is logged and leaves the service without a job runner; its commands still list.
    private void start(String serverURL, String serviceMode) {
        ServiceLog serviceLog = serviceState.getConfig().getServiceLog();
        try {
            catDVapi = new RestAPI(serverURL);
            serviceState.getConfig().setServiceMode(serviceMode);
            serviceState.load();
            registerFields();
            if (service instanceof ServiceImpl) {
                ((ServiceImpl)service).startJobRunner();
            }
            serviceLog.info(pluginName + " " + version + " started (" + serviceMode + ")");
        } catch (Exception ex) {
            serviceLog.error("Failed to start " + pluginName + ": " + ex.getMessage());
        }
    }

    /**
     * Adds what the host lacks of the field group (found by its identifier prefix), the field
     * definitions (found by identifier, otherwise updated) and the panel (found by name). The
     * panel shows every field but those the parameters exclude from it.
     */
    private void registerFields() throws Exception {
        ServiceMediaParameters params = serviceState.getConfig().createServiceMediaParameters("", new HashMap<>());
        JSONObject jsonFieldGroup = findByMember(catDVapi.getFieldGroups(), "identifierPrefix", params.getPrefix());
        if (jsonFieldGroup == null) {
            jsonFieldGroup = catDVapi.addFieldGroup(params.getFieldGroupValues(pluginName + " " + version));
        }
        Integer fieldGroupID = jsonFieldGroup.getInteger("ID");

        JSONArray jsonFields = catDVapi.getFieldDefinitions();
        List<String> excludedFromPanel = Arrays.asList(params.getFieldNamesExcludedFromServicePanel());
        JSONArray panelFields = new JSONArray();
        for (JSONObject jsonFieldDefinition : params.getFieldDefinitionValues()) {
            String identifier = jsonFieldDefinition.getString("identifier");
            jsonFieldDefinition.put("fieldGroupID", fieldGroupID);
            JSONObject storedField = findByMember(jsonFields, "identifier", identifier);
            if (storedField == null) {
                catDVapi.addFieldDefinition(jsonFieldDefinition);
            } else {
                jsonFieldDefinition.put("ID", storedField.getInteger("ID"));
                catDVapi.updateFieldDefinition(jsonFieldDefinition);
            }
            if (!excludedFromPanel.contains(identifier)) {
                panelFields.add(identifier);
            }
        }

        if (findByMember(catDVapi.getPanels(), "name", panelName) == null) {
            JSONObject jsonPanel = new JSONObject();
            jsonPanel.put("name", panelName);
            jsonPanel.put("description", panelDescription);
            jsonPanel.put("fieldGroupID", fieldGroupID);
            jsonPanel.put("fields", panelFields);
            catDVapi.addPanel(jsonPanel);
        }
    }

    private static JSONObject findByMember(JSONArray jsonObjects, String name, String value) {
        if (jsonObjects != null) {
            for (int i = 0; i < jsonObjects.size(); i++) {
                if (value.equals(jsonObjects.getJsonObject(i).getString(name))) {
                    return jsonObjects.getJsonObject(i);
                }
            }
        }
        return null;
    }

    public void shutdown() {
        try {
            service.close();
        } catch (Exception ex) {
            serviceState.getConfig().getServiceLog().error("Failed to close " + pluginName + ": " + ex.getMessage());
        }
    }

    public RestAPI getCatDVapi() {
        return catDVapi;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }
}
