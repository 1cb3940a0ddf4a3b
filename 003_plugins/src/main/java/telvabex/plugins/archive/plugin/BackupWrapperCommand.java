package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceCommandHelper;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedules a job of its type for each selected clip: a copy or move ("Copy", "Move", "Bulk
 * copy" or "Bulk move"), or a restore for RestoreWrapperCommand. When the config allows overrides, a chained command first asks the user for them, starting
 * from the user's defaults, which it then updates. The user is told how many jobs were queued and
 * why any clip was refused.
 */
public class BackupWrapperCommand extends SimpleCommand {

	private ServiceManager svcMgr;
	private String jobType;

	public BackupWrapperCommand(ServiceManager serviceManager, String commandName, String jobType) {
		super(commandName, 774, 6);
		this.svcMgr = serviceManager;
		this.jobType = jobType;
	}

	/**
	 * The override prompts depend on the user, so they are asked by the chained command.
	 */
	public CommandArgument[] getArguments() {
		return null;
	}

	private static boolean isRestore(String jobType) {
		return jobType.equals(ArchiveJob.TYPE_RESTORE) || jobType.equals(ArchiveJob.TYPE_BULK_RESTORE);
	}

	/**
	 * Queues a job of this type per clip: a restore for the restore job types, else a copy or
	 * move. The service config is saved after, to keep the accounts the jobs marked in use and
	 * the user's defaults.
	 */
	static OperationResult schedule(ServiceState state, String jobType, int userID, CommandParameters params, JSONObject overrides) throws Exception {
		ArchiveJobContext jobContext = (ArchiveJobContext)state.createJobContext();
		Map<Integer, ServiceClip> jobClips = ServiceCommandHelper.getJobClips(params, jobContext, true);

		OperationResult result;
		// the job runner takes no job until its clip is updated
		synchronized(state.getConfig().getServiceLockObject()) {
			if(isRestore(jobType)) {
				result = jobContext.scheduleRestore(jobType, userID, jobClips, overrides);
			} else {
				result = jobContext.scheduleBackup(jobType, userID, jobClips, overrides);
			}
		}
		state.save();

		return result;
	}

	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
		try {
			svcMgr.getServiceState().load();
		} catch(ServiceException ex) {
			return error("Failed to load service - " + ex.getMessage());
		}

		ArchiveServiceConfig config = (ArchiveServiceConfig)svcMgr.getServiceState().getConfig();

		if(params.clips.length == 0) {
			return error("No clips selected");
		}
		if(config.getAccounts().size() == 0) {
			return error("No '" + config.getName() + "' service accounts have been added");
		}

		JSONObject overrides = isRestore(jobType) ? config.getRestoreOverrides() : config.getArchiveOverrides();
		if(overrides.size() == 0) {
			return scheduleJobs(context, params.clips, new JSONObject());
		}

		CommandResponse resp = new CommandResponse();
		resp.chainedAction = new OverridesCommand(params.clips, config.getOverrideFields(overrides, context.getUserID()), overrides.getMemberNames());
		resp.resultMode = 4;

		return resp;
	}

	private CommandResponse scheduleJobs(ClientContext context, Clip[] clips, JSONObject overrides) throws Exception {
		CommandResponse resp = new CommandResponse();
		CommandParameters clipParams = new CommandParameters();
		clipParams.clips = clips;
		OperationResult result = schedule(svcMgr.getServiceState(), jobType, context.getUserID(), clipParams, overrides);

		int numJobs = result.getJobIDs().size();
		String queued = numJobs + " " + jobType.toLowerCase() + " job" + (numJobs == 1 ? "" : "s") + " queued";
		if(result.getErrors().isEmpty()) {
			resp.message = queued;
			resp.resultMode = 0;
		} else {
			StringBuilder html = new StringBuilder("<p>" + queued + "</p><p>Not queued:</p><ul>");
			for(JobError error : result.getErrors()) {
				html.append("<li>").append(error.getMessage().replace("\n", "<br/>")).append("</li>");
			}
			html.append("</ul>");

			resp.message = queued + ", " + result.getErrors().size() + " not queued";
			resp.chainedAction = new HTMLMessageCommand(getName(), html.toString());
			resp.resultMode = 4;
		}

		return resp;
	}

	/**
	 * Asks for the overrides, keeps them as the user's defaults and schedules the jobs.
	 */
	private class OverridesCommand extends SimpleCommand {

		private Clip[] clips;
		private ArrayList<CommandArgument> fields;
		private String[] overrideNames;

		OverridesCommand(Clip[] clips, ArrayList<CommandArgument> fields, String[] overrideNames) {
			super(BackupWrapperCommand.this.getName(), 0, 0);
			this.clips = clips;
			this.fields = fields;
			this.overrideNames = overrideNames;
		}

		public CommandArgument[] getArguments() {
			return fields.toArray(new CommandArgument[0]);
		}

		public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
			// Answers come back in the order of the override names.
			JSONObject overrides = new JSONObject();
			for(int i = 0; i < overrideNames.length && i < params.arguments.length; i++) {
				overrides.put(overrideNames[i], params.arguments[i]);
			}

			((ArchiveServiceConfig)svcMgr.getServiceState().getConfig()).updateUserDefaults(context.getUserID(), overrides);
			return scheduleJobs(context, clips, overrides);
		}
	}
}
