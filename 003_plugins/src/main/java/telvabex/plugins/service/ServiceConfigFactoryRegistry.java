/*
 * Maps each service type to the factory that builds its configs, so a stored config JSON becomes
 * the right config class by reading its type field. The map is static and concurrent and shared by
 * every caller, so a type's factory must be registered before any config of that type is read.
 */
package telvabex.plugins.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Service config factories keyed by service type.
 */
public class ServiceConfigFactoryRegistry {
    private static final Map<String, ServiceConfigFactory> factories = new ConcurrentHashMap<>();

    public static void register(String serviceType, ServiceConfigFactory serviceConfigFactory) {
        // A second registration for the same type replaces the first one.
        factories.put(serviceType, serviceConfigFactory);
    }

    public static ServiceConfigFactory get(String serviceType) throws ServiceException {
        ServiceConfigFactory serviceConfigFactory = factories.get(serviceType);
        if (serviceConfigFactory == null) {
            throw new ServiceException("No service config factory registered for service type '" + serviceType + "'");
        }
        return serviceConfigFactory;
    }

    // The type is read from the stored config.
    public static ServiceConfig createServiceConfig(JSONObject jsonService) throws ServiceException {
        return get(jsonService.getString(ServiceConfig.FIELD_TYPE)).createServiceConfig(jsonService);
    }
}
