// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public class ArgumentForm
{
	public static final String TYPE_HTML = "html";
	public static final String TYPE_LABEL = "label";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_PASSWORD = "password";
	public static final String TYPE_RADIO = "radio";
	public static final String TYPE_SUBMIT = "submit";
	public static final String TYPE_PANEL = "panel";
	public static final String TYPE_TAB = "tab";
	public static final String TYPE_TABLE = "table";

	public String title;
	/** Comma-separated form options, e.g. "resizable,refresh:0". */
	public String options;
	public ArgumentFormItem[] items;

	public ArgumentForm(String title, String options, ArgumentFormItem[] items)
	{
		this.title = title;
		this.options = options;
		this.items = items;
	}
}
