// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public class CommandParameters
{
	public Clip[] clips = new Clip[0];
	/** Answers to the command's arguments, by position; a checkbox answers "1" or "0", a submit the button pressed. */
	public String[] arguments = new String[0];
}
