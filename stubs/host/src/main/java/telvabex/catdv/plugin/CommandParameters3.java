// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters of a form command: the value of each form item by name, and the item whose event or button fired. */
public class CommandParameters3 extends CommandParameters
{
	public String event;
	public Map<String, String> formValues = new LinkedHashMap<>();
}
