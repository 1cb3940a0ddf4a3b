package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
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

/**
 * Describes a purge or delete clip command and is responsible for executing the command
 * when invoked.
 *
 * The work itself is delegated to the ArchiveJobContext.
 *
 */

public class WorkerPurgeClipCommand implements Command
{
	private ServiceManager serviceManager;
	private String name;
    private String mode;

	public WorkerPurgeClipCommand(ServiceManager serviceManager, String name, String mode)
	{
        this.serviceManager = serviceManager;
        this.name = name;
        this.mode = mode;
	}

	// method descriptions for the Commands interface
	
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
	
	/**
	 * Only delete mode offers arguments; purge returns null. The order declared here fixes the
	 * indexes execute reads: 0 is local media, 1 is local proxy.
	 */
	@Override
	public CommandArgument[] getArguments()
	{
        CommandArgument[] commandArguments = null;
        if ( mode.equals("delete")) {
            ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
            args.add(new CommandArgument("Delete local media", "checkbox"));
            args.add(new CommandArgument("Delete local proxy", "checkbox"));
            commandArguments = args.toArray(new CommandArgument[0]);
        }
		return commandArguments;
	}
	
	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
        ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();
        serviceState.getConfig().debug("WorkerPurgeClipCommand", "execute", "purge or delete clip(s)");

		CommandResponse response = new CommandResponse();

        ArchiveJobContext archiveJobContext = (ArchiveJobContext)serviceState.createJobContext();

        // build list of service clips to process,
        // copying the media file path from the command clip to the service clip
        ArrayList<Clip> allUniqueClips = ServiceCommandHelper.getAllUniqueClips(params.clips);
        List<ServiceClip> jobClips = new ArrayList<ServiceClip>();
        for (Clip clip : allUniqueClips) {
            ServiceClip jobClip = archiveJobContext.getClip(clip.getClipID());
            // Clips the job context cannot resolve are skipped silently, so the operation may
            // cover fewer clips than were selected.
            if (jobClip != null) {
                // A clip with no media file leaves the service clip's existing media path
                // untouched.
                if (clip.getMediaFile() != null) { jobClip.getParams().setMediaFilePath(clip.getMediaFile().getPath()); }
                jobClips.add(jobClip);
            }
        }

        // resolve any items to delete with (only matters if command is 'delete')
        List<String> deleteWith = new ArrayList<String>();
        if (mode.equals("delete")) {
            // Only the exact string "1" adds an item. Both arguments must be present whenever mode
            // is "delete".
            if (params.arguments[0].equals("1")) { deleteWith.add("media"); }
            if (params.arguments[1].equals("1")) { deleteWith.add("proxy"); }
        }

        // purge/delete the list of clips
        OperationResult purgeResult;
        // Any mode other than "purge" is treated as delete, with deleteWith empty unless mode is
        // exactly "delete".
        if (mode.equals("purge")) {
            purgeResult = archiveJobContext.purgeClips(userContext.getUserName(), jobClips, serviceState);
        } else {
            purgeResult = archiveJobContext.deleteClips(userContext.getUserName(), jobClips, serviceState, deleteWith);
        }

        response.resultMode = 0;
        // The outcome travels as JSON text in the message; resultMode stays 0 whether clips
        // succeeded or failed.
        response.message = JSON.stringify(purgeResult.getAsJSONObject()); // return the operation result as the message
        return response;
	}
}
