package telvabex.plugins.job;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Creates the job context for one service type.
 */
public interface JobContextFactory
{
    JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception;
}
