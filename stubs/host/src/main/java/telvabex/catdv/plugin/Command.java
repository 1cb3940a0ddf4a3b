// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface Command
{
	String getName();

	int getMenu();

	int getClipMode();

	String getShortcut();

	/** Null when the command asks for nothing before it runs. */
	CommandArgument[] getArguments();

	CommandResponse execute(ClientContext context, CommandParameters params) throws Exception;
}
