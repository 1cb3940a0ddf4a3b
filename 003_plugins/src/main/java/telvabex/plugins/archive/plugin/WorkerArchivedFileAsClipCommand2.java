/*
 * Finds an archived file from its media file path alone. It looks for the media store whose
 * service path under the config's mapping name matches the path. That service path gives the
 * account identifier and container name, and from them it builds the media file that the inherited
 * execute turns into clip JSON. A path that no store matches throws ServiceException, which
 * execute returns as the error message.
 */
package telvabex.plugins.archive.plugin;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;

/**
 * As WorkerArchivedFileAsClipCommand, but the archived file is found by the media file path it
 * was archived from: the media store whose service path belongs to this service gives the
 * account and container.
 */

public class WorkerArchivedFileAsClipCommand2 extends WorkerArchivedFileAsClipCommand
{
	public WorkerArchivedFileAsClipCommand2(ServiceManager serviceManager, String name)
	{
		super(serviceManager, name);
	}

	@Override
	public CommandArgument[] getArguments()
	{
		// A single argument, read as arguments[0] below.
		return new CommandArgument[] { new CommandArgument("Media file path", "text") };
	}

	@Override
	protected ServiceMediaFile getArchivedServiceMediaFile(ArchiveServiceState serviceState, String[] arguments) throws Exception
	{
		ArchiveServiceConfig config = (ArchiveServiceConfig)serviceState.getConfig();
		String mediaFilePath = arguments[0];

		ArchiveJobContext jobContext = (ArchiveJobContext)serviceState.createJobContext();
		MediaStore mediaStore = jobContext.findMediaStoreWithServicePathMatchingMediaPath(config.getMediaStoreMappingName(), mediaFilePath);
		if (mediaStore == null) {
			throw new ServiceException("No media store with a '" + config.getMediaStoreMappingName() + "' service path matches " + mediaFilePath);
		}
		ServicePath servicePath = mediaStore.getServicePath(config.getMediaStoreMappingName());

		// The media file path itself is passed where the parent passes its Object ID argument.
		ArchiveServiceFile archiveServiceFile = serviceState.getArchiveServiceFile(servicePath.accountIdentifier, servicePath.containerName, mediaFilePath);
		return config.createArchivedServiceMediaFile(servicePath.accountIdentifier, servicePath.containerName, archiveServiceFile);
	}
}
