/*
 * Starts a purge or delete over the selected clips. It checks the service state, the selection and
 * the accounts, and in delete mode reads options from a dialog. It then chains PurgeClipCommand
 * over the de-duplicated clips. The constructor fixes the mode, and purge mode shows no dialog.
 * Failures return a message with resultMode 2 instead of a chain.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ServiceCommandHelper;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;

/**
 * First command in chain when Purge command called from CatDV 
 * Presents dialog to user to choose whether to delete archived files and local proxies / media as well
 * Then sets up a chain to process each clip as required. 
 */
public class PurgeCommand implements Command {

	private ServiceManager svcMgr;
	private String name;
	private String mode;
	private String deleteWarning = "";

	/**
	 * In purge mode deleteWarning stays empty and getArguments returns null.
	 */
	PurgeCommand(ServiceManager serviceManager, String commandName) {
		this.svcMgr = serviceManager;
		this.name = commandName;
		this.mode = "purge";
	}

	public PurgeCommand(ServiceManager serviceManager, String commandName, String deleteWarning) {
		this.svcMgr = serviceManager;
		this.name = commandName;
		this.mode = "delete";
		this.deleteWarning = deleteWarning;
	}

	public String getName() {
		return name;
	}

	public int getMenu() {
		return 774;
	}

	public int getClipMode() {
		return 6;
	}

	public String getShortcut() {
		return null;
	}

	public CommandArgument[] getArguments() {
		ArchiveServiceState state = (ArchiveServiceState)svcMgr.getServiceState();
		ServiceConfig config = state.getConfig();
		
		CommandArgument[] arguments = null;
		
		// execute reads these by position: 0 label, 1 media checkbox, 2 proxy checkbox, 3 warning
		// label, 4 confirmation checkbox, 5 submit button. Inserting or moving an entry breaks
		// those indexes.
		if(mode.equals("delete")) {
			// present user with options for deleting local content
			ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
			args.add(new CommandArgument("Delete archived files from " + config.getName() + ":", "label"));
			args.add(new CommandArgument("Delete local media", "checkbox"));
			args.add(new CommandArgument("Delete local proxy", "checkbox"));
			args.add(new CommandArgument(WordUtils.wrap(deleteWarning, 100), "label"));
			args.add(new CommandArgument("ARE YOU SURE YOU WANT TO DELETE FROM ARCHIVE?", "checkbox"));
			args.add(new CommandArgument("Delete archived files from " + config.getName(), "submit", new String[] {"Yes", "No"} ));

			arguments = args.toArray(new CommandArgument[0]);
		}

		return arguments;
	}

	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
		CommandResponse resp = new CommandResponse();

		try {
			// The state is loaded before its config is read below. A ServiceException ends the
			// command with its message.
			svcMgr.getServiceState().load();
		} catch(ServiceException ex) {
			resp.message = "Failed to load service - " + ex.getMessage();
			resp.resultMode = 2;
		
			return resp;
		}

		ArchiveServiceState state = (ArchiveServiceState)svcMgr.getServiceState();
		state.getConfig().debug("PurgeCommand", "execute", mode + " clip(s)");
		
		// check some clips selected 
		if(params.clips.length == 0) {
			resp.message = "No clips selected";
			resp.resultMode = 2;
			
			return resp;
		}

		try {
			// check some accounts are configured
			if(state.getConfig().getAccounts().size() == 0) {
				resp.resultMode = 2;
				resp.message = "No '" + state.getConfig().getName() + "' service accounts have been added";
				
				return resp;
			}
			
			PurgeCommandOptions options = new PurgeCommandOptions(mode);
			
			if(mode.equals("delete")) {
				// Choosing 'No' returns an empty response with no message and no chain.
				if(!params.arguments[5].equals("Yes")) {
					return resp;
				}

				// make sure user has set 'confirm' checkbox to yes
				if(!params.arguments[4].equals("1")) {
					resp.resultMode = 2;
					resp.message = "Delete NOT confirmed";
					
					return resp;
				}
				
				// A ticked checkbox arrives as '1', and each ticked box adds its kind to
				// deleteWith, which PurgeClipCommand passes on to deleteClip.
				if(params.arguments[1].equals("1")) {
					options.deleteWith.add("media");
				}
				if(params.arguments[2].equals("1")) {
					options.deleteWith.add("proxy");
				}
			}
			
			// The clip list passes through ServiceCommandHelper.getAllUniqueClips before
			// processing.
			ArrayList<Clip> clipList = ServiceCommandHelper.getAllUniqueClips(params.clips);

			// set up the chained, non-interactive, command to process each clip
			resp.chainedAction = new PurgeClipCommand(svcMgr, clipList.toArray(new Clip[0]), options);
			resp.resultMode = 4;
       } catch (Exception e) {
			// Any other exception, including a bad index into the dialog arguments, becomes a
			// message such as 'Delete error: ...'.
			e.printStackTrace();

			resp.resultMode = 2;
			resp.message = StringUtils.capitalize(mode) + " error: " + e.getMessage();
		}
		
		return resp;
	}
}
