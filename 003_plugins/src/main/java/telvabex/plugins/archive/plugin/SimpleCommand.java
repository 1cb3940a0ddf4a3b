package telvabex.plugins.archive.plugin;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandResponse;

/**
 * A command with a name, menu and clip mode fixed when it is made, and no shortcut.
 */
abstract class SimpleCommand implements Command {

	private String name;
	private int menu;
	private int clipMode;

	SimpleCommand(String name, int menu, int clipMode) {
		this.name = name;
		this.menu = menu;
		this.clipMode = clipMode;
	}

	public String getName() {
		return name;
	}

	public int getMenu() {
		return menu;
	}

	public int getClipMode() {
		return clipMode;
	}

	public String getShortcut() {
		return null;
	}

	// The response of a command that stops with this error message.
	static CommandResponse error(String message) {
		CommandResponse resp = new CommandResponse();
		resp.message = message;
		resp.resultMode = 2;

		return resp;
	}
}
