package telvabex.plugins.archive.plugin;

import java.util.Map;

import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedules a restore job for each clip without any dialog, as WorkerBackupCommand does for
 * copies.
 */

public class WorkerRestoreCommand extends WorkerBackupCommand
{
	public WorkerRestoreCommand(ServiceManager serviceManager, JSONObject overrides, String name, String jobType)
	{
		super(serviceManager, overrides, name, jobType);
	}

	@Override
	protected OperationResult schedule(ArchiveJobContext jobContext, int userID, Map<Integer, ServiceClip> jobClips, JSONObject overrideValues) throws Exception
	{
		return jobContext.scheduleRestore(jobType, userID, jobClips, overrideValues);
	}
}
