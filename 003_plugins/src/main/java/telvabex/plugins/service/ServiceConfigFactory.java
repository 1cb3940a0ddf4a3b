package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Creates the configs of one service type.
 */
public interface ServiceConfigFactory {

    ServiceConfig createServiceConfig(String uid);

    ServiceConfig createServiceConfig(JSONObject jsonService);

    ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description,
                                      long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data,
                                      String jobDataTemplate);
}
