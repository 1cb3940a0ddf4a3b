// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

/** A command that shows a form (getArgumentForm) and then runs with the form's values. */
public abstract class AbstractCommand3 implements Command
{
	private String name;
	private int menu;
	private int clipMode;

	public AbstractCommand3(String name, int menu, int clipMode)
	{
		this.name = name;
		this.menu = menu;
		this.clipMode = clipMode;
	}

	public String getName()
	{
		return name;
	}

	public int getMenu()
	{
		return menu;
	}

	public int getClipMode()
	{
		return clipMode;
	}

	public String getShortcut()
	{
		return null;
	}

	public CommandArgument[] getArguments()
	{
		return null;
	}

	public abstract ArgumentForm getArgumentForm(ClientContext3 context) throws Exception;

	public abstract CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception;

	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
	{
		return execute((ClientContext3) context, (CommandParameters3) params);
	}
}
