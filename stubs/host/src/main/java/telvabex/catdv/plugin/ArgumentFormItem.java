// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

/** One item of an ArgumentForm: a field (value, choices) or a container (items). */
public class ArgumentFormItem
{
	public String name;
	public String label;
	public String type;
	/** Item options, e.g. "events" (changes are sent to the command) or "vfill". */
	public String options;
	public String value;
	public String[] choices;
	public ArgumentFormItem[] items;
	/** Rows of a table item, whose choices are its column headings. */
	public String[][] rows;

	public ArgumentFormItem(String name, String type, String options, String value)
	{
		this(name, "", type, options, value);
	}

	public ArgumentFormItem(String name, String type, String[] choices)
	{
		this(name, "", type, "", "", choices);
	}

	public ArgumentFormItem(String name, String label, String type, String options, String value)
	{
		this(name, label, type, options, value, null);
	}

	public ArgumentFormItem(String name, String label, String type, String options, String value, String[] choices)
	{
		this.name = name;
		this.label = label;
		this.type = type;
		this.options = options;
		this.value = value;
		this.choices = choices;
	}

	/** A table (ArgumentForm.TYPE_TABLE): its value is the first column of the selected row. */
	public ArgumentFormItem(String name, String label, String options, String[] columns, String[][] rows)
	{
		this(name, label, ArgumentForm.TYPE_TABLE, options, "", columns);
		this.rows = rows;
	}

	public ArgumentFormItem(String name, String type, ArgumentFormItem[] items)
	{
		this(name, "", type, "", items);
	}

	public ArgumentFormItem(String name, String label, String type, String options, ArgumentFormItem[] items)
	{
		this(name, label, type, options, null, null);
		this.items = items;
	}
}
