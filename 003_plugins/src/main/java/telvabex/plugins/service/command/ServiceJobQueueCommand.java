/*
 * Builds a read-only form that lists up to 500 jobs of the configured service type as a table,
 * newest first, with a Close button. Running the command only returns an empty response.
 */
package telvabex.plugins.service.command;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceManager;

/**
 * Shows the service's jobs, newest first, with their type, description, status and progress.
 */
public class ServiceJobQueueCommand extends AbstractCommand3 {

	private static final int MAX_JOBS = 500;

	private ServiceManager svcMgr;

	public ServiceJobQueueCommand(ServiceManager serviceManager, String commandName) {
		super(commandName, 774, 0);
		this.svcMgr = serviceManager;
	}

	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {
		ServiceConfig config = svcMgr.getServiceState().getConfig();
		// One set of name and value criteria: filter by service type, then sort by job ID
		// descending, so higher IDs come first.
		String[][][] queries = {{
			{ Job.FIELD_SERVICE_TYPE, config.getType() },
			{ "sortBy", Job.FIELD_ID },
			{ "sortDir", "DESC" }
		}};

		List<String[]> rows = new ArrayList<String[]>();
		// Each call builds a new job context, and only the first MAX_JOBS matches are fetched,
		// starting at offset 0.
		for(Job job : svcMgr.getServiceState().createJobContext().findJobsByComplexCriteria(queries, 0, MAX_JOBS)) {
			// The five cells match the column headers below, in order; progress gets a percent
			// sign, so 40 becomes "40%".
			rows.add(new String[] { Integer.toString(job.getId()), job.getJobType(), job.getDescription(), job.getStatus(), job.getPercentComplete() + "%" });
		}

		ArgumentFormItem[] items = {
			new ArgumentFormItem("jobs", config.getName() + " jobs", "", new String[] { "ID", "Type", "Description", "Status", "Progress" }, rows.toArray(new String[0][])),
			new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] {"Close"})
		};
		return new ArgumentForm(getName(), "resizable", items);
	}

	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
		return new CommandResponse();
	}
}
