// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

import java.util.List;

public class CommandResponse
{
	public String message;
	/** 0 done (message shown), 2 error, 4 run chainedAction next. */
	public int resultMode;
	public Command chainedAction;
	/** Changes to items of the form that is showing. */
	public List<ArgumentFormItemUpdate> updates;
}
