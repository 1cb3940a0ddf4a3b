/*
 * Builds the management form and applies each of its events to the archive service config. execute
 * first reloads the state and stores the event's parameters in a field. getSelectedAccount and
 * getAccountValues read that field, so execute must set it before either is called. execute then
 * dispatches on the event name to a handler. The handler returns whether the config changed, and
 * only then is the state saved and the config HTML sent back. The account handlers validate
 * through checkAccount and report each refusal through refuse, which sets result mode 2.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Form to manage an archive service: the accounts table, the panel of the selected account with
 * its buttons, and the archiving options. Each event or button of the form runs execute, which
 * changes the service config and saves it on the host. Subclasses supply the account fields.
 */
public abstract class ManageServiceCommand extends AbstractCommand3 {

	/**
	 * Each of these names is both a form item name and the event name execute switches on, so
	 * renaming one changes both.
	 */
	private static final String ACCOUNTS_TABLE = "accountsTable";
	/**
	 * The label that shows the outcome message of each account button.
	 */
	private static final String ACCOUNT_MESSAGE = "accountMessage2";
	private static final String CONFIG_HTML = "configHTML";
	private static final String EXCLUDE_EXISTING = "excludeExistingFromRestore";
	private static final String PURGE_DIRECTORIES = "purgeDirectories";

	protected ServiceManager svcMgr;
	// the parameters of the event being handled, read by getSelectedAccount
	private CommandParameters3 params = null;

	public ManageServiceCommand(ServiceManager serviceManager, String commandName) {
		super(commandName, 774, 0);
		this.svcMgr = serviceManager;
	}

	protected abstract String[] getAccountsTableHeadings();

	protected abstract ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config);

	protected abstract String[][] generateAccountTableData(ArchiveServiceConfig config);

	// Updates that fill the account panel from the selected account, or with defaults.
	protected abstract List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig config);

	// Returns "" when the account works, else why it does not.
	protected abstract String verifyAndConfigureAccount(ArchiveAccount account);

	protected abstract boolean isMultipleAccountsEnabled();

	protected abstract ArgumentFormItem createArchivingTab(ArchiveServiceConfig config);

	/** The account whose row is selected in the accounts table, if any. */
	protected Optional<ArchiveAccount> getSelectedAccount(ArchiveServiceConfig config) {
		// Before the first execute, params is null and no identifier is read.
		String identifier = (params != null) ? params.formValues.get(ACCOUNTS_TABLE) : null;

		// An identifier that is not in the config, for example when no row is selected, gives an
		// empty Optional, and each handler turns that into a refusal.
		return config.hasAccount(identifier) ? Optional.of(config.createAccount(config.getAccount(identifier))) : Optional.empty();
	}

	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {
		// The state is reloaded so the form is built from the config as last saved.
		svcMgr.getServiceState().load();
		ArchiveServiceConfig config = (ArchiveServiceConfig)svcMgr.getServiceState().getConfig();

		List<ArgumentFormItem> accountItems = new ArrayList<ArgumentFormItem>();
		// Selecting a row sends the ACCOUNTS_TABLE event, which execute answers with the panel
		// updates from selectAccount.
		accountItems.add(new ArgumentFormItem(ACCOUNTS_TABLE, "Accounts", "events", getAccountsTableHeadings(), generateAccountTableData(config)));
		accountItems.add(createAccountsPanel(config));
		// Starts empty; execute fills it with the message of each event whose name ends in
		// "Account".
		accountItems.add(new ArgumentFormItem(ACCOUNT_MESSAGE, ArgumentForm.TYPE_LABEL, "", ""));
		// The name of each submit item is the event name that reaches execute.
		accountItems.add(new ArgumentFormItem("addAccount", ArgumentForm.TYPE_SUBMIT, new String[] {"Add"}));
		accountItems.add(new ArgumentFormItem("updateAccount", ArgumentForm.TYPE_SUBMIT, new String[] {"Update"}));
		accountItems.add(new ArgumentFormItem("deleteAccount", ArgumentForm.TYPE_SUBMIT, new String[] {"Delete"}));
		accountItems.add(new ArgumentFormItem("setDefaultAccount", ArgumentForm.TYPE_SUBMIT, new String[] {"Set Default"}));

		List<ArgumentFormItem> items = new ArrayList<ArgumentFormItem>();
		items.add(new ArgumentFormItem("accountsTab", "Accounts", ArgumentForm.TYPE_TAB, "", accountItems.toArray(new ArgumentFormItem[0])));
		items.add(createArchivingTab(config));
		// Sent again by execute after each saved change, so it always matches the stored config.
		items.add(new ArgumentFormItem(CONFIG_HTML, ArgumentForm.TYPE_HTML, "", config.getHTML()));
		items.add(new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] {"Close"}));

		return new ArgumentForm(getName(), "resizable", items.toArray(new ArgumentFormItem[0]));
	}

	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
		CommandResponse resp = new CommandResponse();
		resp.updates = new ArrayList<ArgumentFormItemUpdate>();
		// Stored before the state is loaded, so the helpers called below read this event's form
		// values.
		this.params = params;

		ServiceState state = svcMgr.getServiceState();
		try {
			// If loading fails, execute returns result mode 2 with no form updates and does not
			// touch the config.
			state.load();
		} catch(ServiceException ex) {
			resp.resultMode = 2;
			resp.message = "Failed to load service - " + ex.getMessage();

			return resp;
		}
		ArchiveServiceConfig config = (ArchiveServiceConfig)state.getConfig();
		// A null event becomes "" and falls to the default branch, which returns with no updates.
		String event = (params.event != null) ? params.event : "";
		boolean changed;

		switch(event) {
			case ACCOUNTS_TABLE:
				// Selecting a row changes nothing, so execute returns before the save.
				resp.updates.addAll(selectAccount(config));
				return resp;
			case "addAccount":
				changed = addAccount(config, resp);
				break;
			case "updateAccount":
				changed = updateAccount(config, resp);
				break;
			case "deleteAccount":
				changed = deleteAccount(config, resp);
				break;
			case "setDefaultAccount":
				changed = setDefaultAccount(config, resp);
				break;
			case EXCLUDE_EXISTING:
			case PURGE_DIRECTORIES:
				// Both options share one branch: whichever checkbox fired, every option present in
				// the form values is written, and the config counts as changed even if the values
				// are the same.
				if(params.formValues.containsKey(EXCLUDE_EXISTING)) {
					config.setExcludeExistingFromRestore(params.formValues.get(EXCLUDE_EXISTING));
				}
				if(params.formValues.containsKey(PURGE_DIRECTORIES)) {
					config.setPurgeDirectories(params.formValues.get(PURGE_DIRECTORIES));
				}
				resp.message = "Archiving options saved";
				changed = true;
				break;
			default:
				// "Close", or an event with nothing to save
				return resp;
		}

		// A refusal leaves changed false, so the loaded state is not saved and the config HTML is
		// not re-sent.
		if(changed) {
			state.save();
			resp.updates.add(new ArgumentFormItemUpdate(CONFIG_HTML, config.getHTML()));
		}
		// The four button events ("addAccount", "updateAccount", "deleteAccount",
		// "setDefaultAccount") end in "Account", so the label shows both successes and refusals.
		// The option events do not end in "Account", and the table event has already returned.
		if(event.endsWith("Account")) {
			resp.updates.add(new ArgumentFormItemUpdate(ACCOUNT_MESSAGE, resp.message));
		}

		return resp;
	}

	/** The values of the account panel: those sent by the form over those of the selected account (or the defaults). */
	private Map<String, String> getAccountValues(ArchiveServiceConfig config) {
		Map<String, String> values = new HashMap<String, String>();
		// The panel values of the selected account, or the defaults, come first; the form values
		// are added after and win, so a field the form did not send keeps the account's value.
		for(ArgumentFormItemUpdate update : selectAccount(config)) {
			values.put(update.name, update.value);
		}
		values.putAll(params.formValues);

		return values;
	}

	// Each of these returns true when it changed the config, else sets why it was refused.

	private boolean addAccount(ArchiveServiceConfig config, CommandResponse resp) {
		// The account is filled from the panel values before any check, so checkAccount sees what
		// the user entered.
		ArchiveAccount account = config.createAccount();
		account.updateFromCommandParams(getAccountValues(config));

		if(!isMultipleAccountsEnabled() && config.getAccounts().size() > 0) {
			return refuse(resp, "Only one '" + config.getName() + "' account can be added");
		}
		// A null old identifier means any existing account with the new identifier counts as a
		// duplicate.
		if(!checkAccount(config, account, null, resp)) {
			return false;
		}

		JSONObject jsonAccount = account.getAsJSONObject();
		// the first account becomes the default
		if(!config.getDefaultAccountIdentifier().isPresent()) {
			jsonAccount.put("is_default", true);
		}
		config.updateAccount(account.getIdentifier(), jsonAccount);
		resp.message = "Account '" + account.getIdentifier() + "' added";

		return true;
	}

	private boolean updateAccount(ArchiveServiceConfig config, CommandResponse resp) {
		Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
		if(!selectedAccount.isPresent()) {
			return refuse(resp, "Select the account to update");
		}

		ArchiveAccount account = selectedAccount.get();
		// The identifier is kept before the values are applied, because the values may rename the
		// account.
		String oldIdentifier = account.getIdentifier();
		account.updateFromCommandParams(getAccountValues(config));
		if(!checkAccount(config, account, oldIdentifier, resp)) {
			return false;
		}

		// On a rename the old entry is removed before the new one is written. checkAccount has
		// already refused a rename onto another existing identifier; for example, renaming "a" to
		// "b" is refused while "b" exists.
		if(!oldIdentifier.equals(account.getIdentifier())) {
			config.removeAccount(oldIdentifier);
		}
		config.updateAccount(account.getIdentifier(), account.getAsJSONObject());
		// An account in use is still saved, and the connection warning is added to the message.
		resp.message = "Account '" + account.getIdentifier() + "' updated" + (account.isInUse() ? ". " + ArchiveServiceConfig.CONNECTION_WARNING : "");

		return true;
	}

	private boolean checkAccount(ArchiveServiceConfig config, ArchiveAccount account, String oldIdentifier, CommandResponse resp) {
		// The checks run in this order, and the first failure stops them: mandatory fields, then
		// duplicates, then the subclass's verification.
		if(account.isMissingMandatoryValue()) {
			return refuse(resp, "Please enter a value for each field marked *");
		}
		// An update that keeps its identifier equals oldIdentifier, so it is not reported as a
		// duplicate of itself.
		if(!account.getIdentifier().equals(oldIdentifier) && config.hasAccount(account.getIdentifier())) {
			return refuse(resp, "Account '" + account.getIdentifier() + "' already exists");
		}
		String verifyError = verifyAndConfigureAccount(account);
		if(!verifyError.isEmpty()) {
			return refuse(resp, "Account '" + account.getIdentifier() + "' not saved: " + verifyError);
		}

		return true;
	}

	private boolean deleteAccount(ArchiveServiceConfig config, CommandResponse resp) {
		Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
		if(!selectedAccount.isPresent()) {
			return refuse(resp, "Select the account to delete");
		}
		ArchiveAccount account = selectedAccount.get();
		// An account marked in use by scheduled jobs is refused before anything is removed.
		if(account.isInUse()) {
			return refuse(resp, "Account '" + account.getIdentifier() + "' is in use and cannot be deleted");
		}

		config.removeAccount(account.getIdentifier());
		// the first account left takes over as default
		if(account.isDefault() && config.getFirstAccountIdentifier().isPresent()) {
			config.getAccount(config.getFirstAccountIdentifier().get()).put("is_default", true);
		}
		resp.message = "Account '" + account.getIdentifier() + "' deleted";

		return true;
	}

	private boolean setDefaultAccount(ArchiveServiceConfig config, CommandResponse resp) {
		Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
		if(!selectedAccount.isPresent()) {
			return refuse(resp, "Select the account to make the default");
		}

		// Every account is rewritten with true only for the selected one, so exactly one default
		// is left however many were set before.
		for(String identifier : config.getAccounts().getMemberNames()) {
			config.getAccount(identifier).put("is_default", identifier.equals(selectedAccount.get().getIdentifier()));
		}
		resp.message = "Account '" + selectedAccount.get().getIdentifier() + "' is the default";

		return true;
	}

	/**
	 * Always returns false, so a handler can return its result directly as "changed".
	 */
	private static boolean refuse(CommandResponse resp, String message) {
		resp.resultMode = 2;
		resp.message = message;

		return false;
	}
}
