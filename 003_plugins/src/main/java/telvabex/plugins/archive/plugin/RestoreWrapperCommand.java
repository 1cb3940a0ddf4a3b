package telvabex.plugins.archive.plugin;

import java.util.Map;

import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedules a restore job ("Restore" or "Bulk restore") for each selected clip, asking for the
 * restore overrides the config allows, as BackupWrapperCommand does for copies.
 */
public class RestoreWrapperCommand extends BackupWrapperCommand {

	public RestoreWrapperCommand(ServiceManager serviceManager, String commandName, String jobType) {
		super(serviceManager, commandName, jobType);
	}

	@Override
	protected JSONObject getOverrides(ArchiveServiceConfig config) {
		return config.getRestoreOverrides();
	}

	@Override
	protected OperationResult schedule(ArchiveJobContext jobContext, int userID, Map<Integer, ServiceClip> jobClips, JSONObject overrides) throws Exception {
		return jobContext.scheduleRestore(jobType, userID, jobClips, overrides);
	}
}
