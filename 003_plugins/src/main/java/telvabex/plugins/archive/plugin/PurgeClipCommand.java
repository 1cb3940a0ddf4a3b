/*
 * Purges or deletes one clip per run and chains a new instance for the next clip, so a selection
 * is processed as a sequence of commands that share one PurgeCommandOptions. Each step mutates
 * that object in place: the clip index, the success count, the error text and any pending
 * confirmation. A date or size mismatch re-chains the same clip with a question, and the rerun
 * takes the no-checks path using the user's answer. The last step reports the collected errors and
 * the count.
 */
package telvabex.plugins.archive.plugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceManager;

/**
 * Second command in chain after PurgeCommand.
 * Used to actually process one clip at a time, purging or deleting it, and have a temporary confirm dialog if required
 */
public class PurgeClipCommand implements Command {

	private ServiceManager svcMgr;
	private Clip[] clips;
	private PurgeCommandOptions options;

	PurgeClipCommand(ServiceManager serviceManager, Clip[] clips, PurgeCommandOptions options) {
		this.svcMgr = serviceManager;
		this.clips = clips;
		this.options = options;
	}
	
	public String getName() {
		return "Purge clip media";
	}

	public int getMenu() {
		return 0;
	}

	public int getClipMode() {
		return 0;
	}

	public String getShortcut() {
		return null;
	}

	public CommandArgument[] getArguments() {
		CommandArgument[] arguments = null;
		
		// Returns null, so no dialog appears, unless a confirmation is pending and 'Yes to all'
		// has not been chosen.
		if(!options.confirmAll && !options.confirmMessage.isEmpty()) {
			arguments = new CommandArgument[]{
				new CommandArgument(options.confirmMessage, "label"),
				new CommandArgument("Confirm " + options.mode, "submit", new String[] {"Yes to all", "Yes", "No"} )
			};
		}

		return arguments;
	}

	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
		ArchiveServiceState state = (ArchiveServiceState)svcMgr.getServiceState();
		state.getConfig().debug("PurgeClipCommand", "execute", options.mode + " clip(s)");
		
		CommandResponse response = new CommandResponse();
		
		Clip clip = clips[options.clipIndex];
		
		ArchiveJobContext jobContext = (ArchiveJobContext)state.createJobContext();
		ServiceClip serviceClip = jobContext.getClip(clip.getClipID());

		if(clip.getMediaFile() != null) {
			serviceClip.getParams().setMediaFilePath(clip.getMediaFile().getPath());
		}
		
		if(!options.confirmMessage.isEmpty()) {
			if(!options.confirmAll) {
				// The last argument is the submit button's value. After 'Yes to all', confirmAll
				// stays true for the rest of the chain, and the arguments are then never read,
				// which matters because no dialog was shown.
				options.confirmAll = params.arguments[params.arguments.length - 1].equals("Yes to all");
			}
			
			// Any answer other than 'No' goes ahead. 'No' skips the clip without counting it or
			// recording an error.
			boolean confirmDelete = options.confirmAll || !params.arguments[params.arguments.length - 1].equals("No");
			
			if(confirmDelete) {
				OperationResult result;
				
				if(options.mode.equals("purge")) {
					result = jobContext.purgeClipNoChecks(context.getUserName(), serviceClip, state);
				} else {
					result = jobContext.deleteClipNoChecks(context.getUserName(), serviceClip, state, options.deleteWith);
				}

				if(result.getSuccess()) {
					options.numPurged++;
				} else {
					// Only the first error is kept, wrapped at 120 columns and separated from
					// earlier errors by a newline and a space.
					JobError error = result.getErrors().get(0);
					if(!options.resultMessage.isEmpty()) options.resultMessage += "\n ";
					options.resultMessage += WordUtils.wrap(error.getMessage(), 120);
				}
			}
		} else {
			OperationResult result;
			
			if(options.mode.equals("purge")) {
				result = jobContext.purgeClip(context.getUserName(), serviceClip, state);
			} else {
				result = jobContext.deleteClip(context.getUserName(), serviceClip, state, options.deleteWith);
			}

			if(result.getSuccess()) {
				options.numPurged++;
			} else {
				JobError error = result.getErrors().get(0);

				// ERROR_FILE_MISMATCH re-chains the same clip with a confirmation message. clipIndex
				// is not advanced, so the same clip runs again through the no-checks path.
				if(error.getCode().intValue() == ArchiveError.ERROR_FILE_MISMATCH) {
					// if date or size mismatch then pop up confirmation and rerun this clip
					options.confirmMessage = "Clip '" + clip.getName() + "' has been updated since it was last archived (date or size mismatch). Are you sure you want to delete it?";
					response.chainedAction = new PurgeClipCommand(svcMgr, clips, options);
					response.resultMode = 4;
					
					return response;
				}
				
				if(!options.resultMessage.isEmpty()) options.resultMessage += "\n ";
				options.resultMessage += WordUtils.wrap(error.getMessage(), 120);
			}
		}

		// Clearing confirmMessage sends the next clip through the checked path. With three clips,
		// indexes 0 and 1 chain onward and index 2 appends a summary such as 'Purged 3 clips.' or
		// 'Deleted 2 clips.'
		if(options.clipIndex < clips.length - 1) {
			options.clipIndex++;
			options.confirmMessage = "";
			response.chainedAction = new PurgeClipCommand(svcMgr, clips, options);
			response.resultMode = 4;
		} else {
			options.resultMessage += "\n" + StringUtils.capitalize(options.mode) + "d " + options.numPurged + " clips.";
			response.resultMode = 0;
			response.message = options.resultMessage;
		}

		return response;
	}
}
