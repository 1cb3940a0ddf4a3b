/*
 * Shows the HTML given at construction in a form with a single Close button. getArgumentForm
 * rebuilds that form on each request, and execute returns an empty CommandResponse, so closing the
 * form changes nothing.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Command to display generic HTML message
 */
public class HTMLMessageCommand extends AbstractCommand3 {

	private String html;
	
	public HTMLMessageCommand(String name, String html) {
		super(name, 0, 0);
		this.html = html;
	}
		
	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {
		List<ArgumentFormItem> items = new ArrayList<ArgumentFormItem>();

		items.add(new ArgumentFormItem("html", ArgumentForm.TYPE_HTML, "", html));
		items.add(new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[]{"Close"} ));
				
		return new ArgumentForm(getName(), "resizable,refresh:0", items.toArray(new ArgumentFormItem[0]));
	}

	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
		return new CommandResponse();
	}
}
