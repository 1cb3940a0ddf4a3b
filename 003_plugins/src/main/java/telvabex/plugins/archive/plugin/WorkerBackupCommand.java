/*
 * Schedules copy or move jobs from positional arguments. getArguments makes one text argument for
 * each configured override. execute pairs each answer with the override name at the same index
 * before calling BackupWrapperCommand.schedule, then returns the result as JSON. The pairing
 * depends on getMemberNames returning the names in the same order on each call.
 */
package telvabex.plugins.archive.plugin;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedules a copy or move job for each clip without any dialog, for automation. Its arguments
 * are the overrides given at construction, by position; an empty value leaves that override
 * unset. The operation result comes back as JSON in the message.
 */

public class WorkerBackupCommand extends SimpleCommand
{
	private ServiceManager serviceManager;
	private JSONObject overrides;
	private String jobType;

	public WorkerBackupCommand(ServiceManager serviceManager, JSONObject overrides, String name, String jobType)
	{
		super(name, 0, 5);
		this.serviceManager = serviceManager;
		this.overrides = overrides;
		this.jobType = jobType;
	}

	@Override
	public CommandArgument[] getArguments()
	{
		// The array is sized by overrides.size() and filled by index from getMemberNames, so the
		// two counts must agree.
		CommandArgument[] commandArguments = new CommandArgument[overrides.size()];
		String[] overrideNames = overrides.getMemberNames();
		for (int i = 0; i < overrideNames.length; i++) {
			// The argument label is the override's configured string value, not its name.
			commandArguments[i] = new CommandArgument(overrides.getString(overrideNames[i]), "text");
		}
		return commandArguments;
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ServiceState serviceState = serviceManager.getServiceState();
		serviceState.getConfig().debug(getClass().getSimpleName(), "execute", jobType + " clip(s)");

		JSONObject overrideValues = new JSONObject();
		String[] overrideNames = overrides.getMemberNames();
		// Extra arguments are ignored, and missing ones leave the later overrides unset. For
		// example, overrides a, b and c with the arguments "x" and "" give only a = "x".
		for (int i = 0; i < overrideNames.length && i < params.arguments.length; i++) {
			if (params.arguments[i] != null && !params.arguments[i].isEmpty()) { overrideValues.put(overrideNames[i], params.arguments[i]); }
		}

		// schedule schedules the jobs while holding the service lock and saves the state
		// afterwards.
		OperationResult result = BackupWrapperCommand.schedule(serviceState, jobType, userContext.getUserID(), params, overrideValues);

		CommandResponse response = new CommandResponse();
		// The result mode is 0 even when some clips were refused; those errors are in the returned
		// JSON.
		response.resultMode = 0;
		response.message = JSON.stringify(result.getAsJSONObject());
		return response;
	}
}
