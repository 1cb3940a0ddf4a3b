// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

/** One prompt shown before a command runs; its answer arrives in CommandParameters.arguments at the same index. */
public class CommandArgument
{
	public String name;
	public String type;
	public String[] options;
	public String initialValue;

	public CommandArgument(String name, String type)
	{
		this(name, type, null);
	}

	public CommandArgument(String name, String type, String[] options)
	{
		this.name = name;
		this.type = type;
		this.options = options;
	}
}
