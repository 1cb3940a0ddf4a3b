/*
 * Carries a status code, name, details and a JSON data object, and converts them to and from the
 * JSON form stored with a service config. getAsJSONObject writes the four members that the JSON
 * constructor reads back.
 */
package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The state of a service as stored with its config: a code, a name, details and extra data.
 */
public class ServiceStatus {
    public static final int CODE_CONFIGURED = 10;

    private int code;
    private String name;
    private String details;
    private JSONObject data;

    public ServiceStatus(int code, String name) {
        this(code, name, "", new JSONObject());
    }

    public ServiceStatus(int code, String name, String details, JSONObject data) {
        this.code = code;
        this.name = name;
        this.details = details;
        this.data = data;
    }

    public ServiceStatus(JSONObject jsonStatus) {
        // A missing name or details becomes empty and missing data an empty object. "code" must be
        // present: getInteger's result is unboxed to an int, so a null code throws
        // NullPointerException.
        this(jsonStatus.getInteger("code"), jsonStatus.getString("name", ""), jsonStatus.getString("details", ""),
                jsonStatus.containsKey("data") ? jsonStatus.getJSONObject("data") : new JSONObject());
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getAsJSONObject() {
        JSONObject jsonStatus = new JSONObject();
        jsonStatus.put("code", code);
        jsonStatus.put("name", name);
        jsonStatus.put("details", details);
        jsonStatus.put("data", data);
        return jsonStatus;
    }
}
