package telvabex.plugins.archive.plugin;

import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedules a restore job for each clip without any dialog, as WorkerBackupCommand does for
 * copies: the restore job type given makes it a restore.
 */

public class WorkerRestoreCommand extends WorkerBackupCommand
{
	public WorkerRestoreCommand(ServiceManager serviceManager, JSONObject overrides, String name, String jobType)
	{
		super(serviceManager, overrides, name, jobType);
	}
}
