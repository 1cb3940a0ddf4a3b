package telvabex.plugins.archive.plugin;

import telvabex.plugins.service.ServiceManager;

/**
 * Schedules a restore job ("Restore" or "Bulk restore") for each selected clip, asking for the
 * restore overrides the config allows, as BackupWrapperCommand does for copies: the restore job
 * type given makes it a restore.
 */
public class RestoreWrapperCommand extends BackupWrapperCommand {

	public RestoreWrapperCommand(ServiceManager serviceManager, String commandName, String jobType) {
		super(serviceManager, commandName, jobType);
	}
}
