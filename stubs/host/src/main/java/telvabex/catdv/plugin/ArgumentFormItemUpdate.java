// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

/** New value for the form item of that name. */
public class ArgumentFormItemUpdate
{
	public String name;
	public String value;

	public ArgumentFormItemUpdate(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
