package telvabex.plugins.archive.plugin;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Links a file already in the archive, found by account, container and object ID, without any
 * dialog. The message is the JSON the host needs to make a clip of it: its name and its media
 * (file path, size and the archive metadata recording the link).
 */

public class WorkerArchivedFileAsClipCommand extends SimpleCommand
{
	private ServiceManager serviceManager;

	public WorkerArchivedFileAsClipCommand(ServiceManager serviceManager, String name)
	{
		super(name, 0, 0);
		this.serviceManager = serviceManager;
	}

	/**
	 * execute reads the arguments by these positions.
	 */
	@Override
	public CommandArgument[] getArguments()
	{
		return new CommandArgument[] {
			new CommandArgument("Account Identifier", "text"),
			new CommandArgument("Vault", "text"),
			new CommandArgument("Object ID", "text")
		};
	}

	protected ServiceMediaFile getArchivedServiceMediaFile(ArchiveServiceState serviceState, String[] arguments) throws Exception
	{
		ArchiveServiceFile archiveServiceFile = serviceState.getArchiveServiceFile(arguments[0], arguments[1], arguments[2]);
		return ((ArchiveServiceConfig)serviceState.getConfig()).createArchivedServiceMediaFile(arguments[0], arguments[1], archiveServiceFile);
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();
		serviceState.getConfig().debug(getClass().getSimpleName(), "execute", "get archived file as clip");

		ServiceMediaFile serviceMediaFile;
		try {
			serviceMediaFile = getArchivedServiceMediaFile(serviceState, params.arguments);
		} catch (ServiceException ex) {
			return error(ex.getMessage());
		}

		JSONObject jsonMedia = new JSONObject();
		jsonMedia.put("filePath", serviceMediaFile.getMediaPath());
		jsonMedia.put("fileSize", serviceMediaFile.getFileSize());
		jsonMedia.put("metadata", new JSONObject(serviceMediaFile.getParams().toMap()));
		JSONObject jsonClip = new JSONObject();
		jsonClip.put("name", serviceMediaFile.getClipName());
		jsonClip.put("media", jsonMedia);

		CommandResponse response = new CommandResponse();
		response.resultMode = 0;
		response.message = JSON.stringify(jsonClip);
		return response;
	}
}
