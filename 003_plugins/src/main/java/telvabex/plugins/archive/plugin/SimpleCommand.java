package telvabex.plugins.archive.plugin;

import telvabex.catdv.plugin.Command;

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
}
