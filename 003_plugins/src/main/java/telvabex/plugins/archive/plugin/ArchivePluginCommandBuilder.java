/*
 * Builds the archive plugin's menu command lists for one client and filters the interactive ones
 * by the user's role and the service's command-access setting. The constructor reads that setting
 * once and fixes the hide flags. Each get method then builds a fresh list from the private factory
 * methods, and each factory labels its command with the configured service name. The worker lists
 * ignore the flags and always hold six commands. The worker factories cast the config to
 * ArchiveServiceConfig, so the manager's state must hold an archive config.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.command.ServiceJobQueueCommand;

public class ArchivePluginCommandBuilder {

	private ServiceManager svcMgr;
	private ServiceConfig config;
	
	/**
	 * All flags default to false, and a context that is not a ClientContext3 keeps them that way,
	 * so such clients see every command.
	 */
	private boolean hideManageCommand = false;
	private boolean hideArchiveCommands = false;
	private boolean hidePurgeCommand = false;
	private boolean hideAllCommands = false;

	public ArchivePluginCommandBuilder(ClientContext context, ServiceManager serviceManager) {
		svcMgr = serviceManager;
		config = svcMgr.getServiceState().getConfig();
		String restrictCommandAccess = config.getRestrictCommandAccess();
		
		// restrictCommandAccess determines whether to hide all commands, or config and archive,
		// or purge commands in Web UI for users who are not system administrators
		if(context instanceof ClientContext3) {
			// A role ID of 0 is the only one treated as administrator, and for that user every
			// flag below stays false whatever the setting says.
			boolean isSysAdmin = ((ClientContext3)context).getRoleID() == 0;
			
			// For a non-admin, any value other than 'none' hides manage. 'config / archive' also
			// hides copy and move, and 'config / archive / purge' further hides purge. 'all' sets
			// only hideAllCommands and hideManageCommand, and hideAllCommands overrides the rest.
			hideManageCommand = !isSysAdmin && !restrictCommandAccess.equals("none");
			hideArchiveCommands = !isSysAdmin && (restrictCommandAccess.equals("config / archive") || restrictCommandAccess.equals("config / archive / purge"));
			hidePurgeCommand = !isSysAdmin && restrictCommandAccess.equals("config / archive / purge");
			hideAllCommands = !isSysAdmin && restrictCommandAccess.equals("all");
		}
	}
	
	public boolean isManageCommandHidden() {
		return hideManageCommand;
	}
	
	public boolean isHideArchiveCommands() {
		return hideArchiveCommands;
	}

	public boolean isHideAllCommands() {
		return hideAllCommands;
	}
	
	/**
	 * The order is job queue, copy, move, restore, purge. For example, a non-admin under 'config /
	 * archive' gets three commands (queue, restore, purge), and under 'all' gets an empty list.
	 */
	public ArrayList<Command> getArchivingCommands() {
		ArrayList<Command> commands = new ArrayList<Command>();

		if(!hideAllCommands) {
			commands.add(createJobQueueCommand());

			if(!hideArchiveCommands) {
				commands.add(createCopyCommand());
				commands.add(createMoveCommand());
			}

			commands.add(createRestoreCommand());

			if(!hidePurgeCommand) {
				commands.add(createPurgeCommand());
			}
		}

		return commands;
	}

	/**
	 * Uses the same filtering as getArchivingCommands with bulk copy, move and restore, but purge
	 * is the same non-bulk PurgeCommand.
	 */
	public ArrayList<Command> getBulkArchivingCommands() {
		ArrayList<Command> commands = new ArrayList<Command>();

		if(!hideAllCommands) {
			commands.add(createJobQueueCommand());

			if(!hideArchiveCommands) {
				commands.add(createBulkCopyCommand());
				commands.add(createBulkMoveCommand());
			}

			commands.add(createBulkRestoreCommand());

			if(!hidePurgeCommand) {
				commands.add(createPurgeCommand());
			}
		}

		return commands;
	}

	/**
	 * No hide flag is checked here, so every user gets these six in this order.
	 */
	public ArrayList<Command> getWorkerCommands() {
		ArrayList<Command> commands = new ArrayList<Command>();
		
		commands.add(createWorkerCopyCommand());
		commands.add(createWorkerMoveCommand());
		commands.add(createWorkerRestoreCommand());
		commands.add(createWorkerPurgeCommand());
		commands.add(createWorkerArchivedFileAsClipCommand());
		commands.add(createWorkerArchivedFileAsClipCommand2());
		
		return commands;
	}
	
	public ArrayList<Command> getBulkWorkerCommands() {
		ArrayList<Command> commands = new ArrayList<Command>();
		
		commands.add(createWorkerBulkCopyCommand());
		commands.add(createWorkerBulkMoveCommand());
		commands.add(createWorkerBulkRestoreCommand());
		commands.add(createWorkerPurgeCommand());
		commands.add(createWorkerArchivedFileAsClipCommand());
		commands.add(createWorkerArchivedFileAsClipCommand2());
		
		return commands;
	}
	
	private Command createJobQueueCommand() {
		return new ServiceJobQueueCommand(svcMgr, "View " + config.getName() + " Archive Service Job Queue");
	}
	
	/**
	 * Copy and move share BackupWrapperCommand and differ only in the last mode string. The bulk
	 * variants reuse the same label, so only that mode string tells them apart.
	 */
	private Command createCopyCommand() {
		return new BackupWrapperCommand(svcMgr, "Schedule copy to " + config.getName(), "Copy");
	}

	private Command createBulkCopyCommand() {
		return new BackupWrapperCommand(svcMgr, "Schedule copy to " + config.getName(), "Bulk copy");
	}

	private Command createMoveCommand() {
		return new BackupWrapperCommand(svcMgr, "Schedule move to " + config.getName(), "Move");
	}

	private Command createBulkMoveCommand() {
		return new BackupWrapperCommand(svcMgr, "Schedule move to " + config.getName(), "Bulk move");
	}

	private Command createRestoreCommand() {
		return new RestoreWrapperCommand(svcMgr, "Schedule restore from " + config.getName(), "Restore");
	}

	private Command createBulkRestoreCommand() {
		return new RestoreWrapperCommand(svcMgr, "Schedule restore from " + config.getName(), "Bulk restore");
	}

	private Command createPurgeCommand() {
		return new PurgeCommand(svcMgr, "Purge local files copied to " + config.getName());
	}

	/**
	 * Worker backup commands get the archive overrides and worker restore commands get the restore
	 * overrides, both read from the config at each call.
	 */
	private Command createWorkerCopyCommand() {
		return new WorkerBackupCommand(svcMgr, ((ArchiveServiceConfig)config).getAllArchiveOverrides(), "Worker copy to " + config.getName(), "Copy");
	}

	private Command createWorkerBulkCopyCommand() {
		return new WorkerBackupCommand(svcMgr, ((ArchiveServiceConfig)config).getAllArchiveOverrides(), "Worker copy to " + config.getName(), "Bulk copy");
	}

	private Command createWorkerMoveCommand() {
		return new WorkerBackupCommand(svcMgr, ((ArchiveServiceConfig)config).getAllArchiveOverrides(), "Worker move to " + config.getName(), "Move");
	}

	private Command createWorkerBulkMoveCommand() {
		return new WorkerBackupCommand(svcMgr, ((ArchiveServiceConfig)config).getAllArchiveOverrides(), "Worker move to " + config.getName(), "Bulk move");
	}

	private Command createWorkerRestoreCommand() {
		return new WorkerRestoreCommand(svcMgr, ((ArchiveServiceConfig)config).getAllRestoreOverrides(), "Worker restore from " + config.getName(), "Restore");
	}

	private Command createWorkerBulkRestoreCommand() {
		return new WorkerRestoreCommand(svcMgr, ((ArchiveServiceConfig)config).getAllRestoreOverrides(), "Worker restore from " + config.getName(), "Bulk restore");
	}

	private Command createWorkerPurgeCommand() {
		return new WorkerPurgeClipCommand(svcMgr, "Worker purge file copied to " + config.getName(), "purge");
	}

	private Command createWorkerArchivedFileAsClipCommand() {
		return new WorkerArchivedFileAsClipCommand(svcMgr, "Worker get " + config.getName() + " file as clip");
	}

	private Command createWorkerArchivedFileAsClipCommand2() {
		return new WorkerArchivedFileAsClipCommand2(svcMgr, "Worker get " + config.getName() + " file as clip 2");
	}
}
