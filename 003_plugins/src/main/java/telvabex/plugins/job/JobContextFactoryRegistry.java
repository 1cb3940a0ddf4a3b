/*
 * Decides how each service's job context is built: a factory registered for the service's type
 * makes it, and any other type gets a plain JobContext. Registration and lookup share one static
 * map, so a factory takes effect only for contexts created after it is registered.
 */
package telvabex.plugins.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Job context factories keyed by service type; a type without one gets a plain JobContext.
 */
public class JobContextFactoryRegistry
{
    /**
     * A later register call for the same type replaces the earlier factory.
     */
    private static final Map<String, JobContextFactory> factories = new ConcurrentHashMap<String, JobContextFactory>();

    public static void register(String serviceType, JobContextFactory jobContextFactory)
    {
        factories.put(serviceType, jobContextFactory);
    }

    public static JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception
    {
        JobContextFactory jobContextFactory = factories.get(serviceConfig.getType());
        return (jobContextFactory != null) ? jobContextFactory.createJobContext(catDVapi, serviceConfig) : new JobContext(catDVapi, serviceConfig);
    }
}
