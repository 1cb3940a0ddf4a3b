package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Creates the configs of one service type.
 */
public interface ServiceConfigFactory {

    ServiceConfig createServiceConfig(JSONObject jsonService);
}
