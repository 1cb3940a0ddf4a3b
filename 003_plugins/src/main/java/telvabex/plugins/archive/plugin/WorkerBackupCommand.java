package telvabex.plugins.archive.plugin;

import java.util.Map;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceCommandHelper;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedules a copy or move job for each clip without any dialog, for automation. Its arguments
 * are the overrides given at construction, by position; an empty value leaves that override
 * unset. The operation result comes back as JSON in the message.
 */

public class WorkerBackupCommand implements Command
{
	protected ServiceManager serviceManager;
	private JSONObject overrides;
	private String name;
	protected String jobType;

	public WorkerBackupCommand(ServiceManager serviceManager, JSONObject overrides, String name, String jobType)
	{
		this.serviceManager = serviceManager;
		this.overrides = overrides;
		this.name = name;
		this.jobType = jobType;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getMenu()
	{
		return 0;
	}

	@Override
	public int getClipMode()
	{
		return 5;
	}

	@Override
	public String getShortcut()
	{
		return null;
	}

	@Override
	public CommandArgument[] getArguments()
	{
		CommandArgument[] commandArguments = new CommandArgument[overrides.size()];
		String[] overrideNames = overrides.getMemberNames();
		for (int i = 0; i < overrideNames.length; i++) {
			commandArguments[i] = new CommandArgument(overrides.getString(overrideNames[i]), "text");
		}
		return commandArguments;
	}

	protected OperationResult schedule(ArchiveJobContext jobContext, int userID, Map<Integer, ServiceClip> jobClips, JSONObject overrideValues) throws Exception
	{
		return jobContext.scheduleBackup(jobType, userID, jobClips, overrideValues);
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();
		serviceState.getConfig().debug(getClass().getSimpleName(), "execute", jobType + " clip(s)");

		CommandResponse response = new CommandResponse();

		ArchiveJobContext archiveJobContext = (ArchiveJobContext)serviceState.createJobContext();

		JSONObject overrideValues = new JSONObject();
		String[] overrideNames = overrides.getMemberNames();
		for (int i = 0; i < overrideNames.length && i < params.arguments.length; i++) {
			if (params.arguments[i] != null && !params.arguments[i].isEmpty()) { overrideValues.put(overrideNames[i], params.arguments[i]); }
		}

		Map<Integer, ServiceClip> jobClips = ServiceCommandHelper.getJobClips(params, archiveJobContext, true);
		OperationResult result;
		// the job runner takes no job until its clip is updated
		synchronized (serviceState.getConfig().getServiceLockObject()) {
			result = schedule(archiveJobContext, userContext.getUserID(), jobClips, overrideValues);
		}
		// keeps the accounts the jobs marked in use
		serviceState.save();

		response.resultMode = 0;
		response.message = JSON.stringify(result.getAsJSONObject());
		return response;
	}
}
