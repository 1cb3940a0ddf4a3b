/*
 * Registers a MatrixStore archive plugin with the host, acting as both a server plugin and a
 * service plugin. Loading the class registers a licence code from a system property with RestAPI,
 * when that property is set. Either init method creates one MatrixStoreArchiveServiceManager, and
 * shutdown stops it. getCommands asks an ArchivePluginCommandBuilder, given that manager, for the
 * archiving and worker commands, adding a manage command first unless the builder hides it.
 * Building commands needs an init call to have created the manager first.
 */
package telvabex.plugins.archive.plugin.matrixstore;

import java.util.ArrayList;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiveServiceConfig;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

public class MatrixStorePlugin implements Plugin3, ServicePlugin
{
	static final String PLUGIN_NAME = "MatrixStore Storage Plugin";
	static final String PLUGIN_DETAILS = "Plugin for archiving to / restoring from MatrixStore storage";
	static final String VENDOR_DETAILS = "Developed by Example Vendor Ltd. http://www.vendor.example";
	static final String PLUGIN_VERSION = "2.2.7p2";
	/**
	 * With the values above this gives "catdvmatrixstoreplugin2.2.7p2".
	 */
	static final String PLUGIN_DEFAULT_DIR = "catdvmatrixstoreplugin" + PLUGIN_VERSION;

	/**
	 * Null until an init method runs, and it stays null if the service init runs in a
	 * non-standalone context.
	 */
	private ServiceManager			archiveServiceManager;

	static {
		// Runs once, when the class loads; a missing or empty property only logs a line, otherwise
		// the code is registered with RestAPI under the client key "ARCMS".
		String licenceCode = System.getProperty("catdv.matrixstore_archive.licence_code");
		if (licenceCode == null || licenceCode.isEmpty()) {
			System.out.println("MATRIXSTORE_LOG_INFO No plugin licence code found in the properties: catdv.matrixstore_archive.licence_code");
		}
		else
			RestAPI.addClientKey("ARCMS", System.getProperty("catdv.matrixstore_archive.licence_code"));
	}

	
	// =========================================================================================
	// Plugin
	// =========================================================================================
	@Override
	public String getPluginName()
	{
		return PLUGIN_NAME;
	}

	@Override
	public String getPluginDetails()
	{
		return PLUGIN_DETAILS;
	}

	@Override
	public String getPluginVersion()
	{
		return PLUGIN_VERSION;
	}

	@Override
	public String getVendorName()
	{
		return "Example Vendor Ltd.";
	}

	@Override
	public String getVendorDetails()
	{
		// Yields the plugin details, then ". ", then the vendor line.
		return PLUGIN_DETAILS + ". " + VENDOR_DETAILS;
	}


	@Override
	public int getAPIVersion()
	{
		return 3;
	}

	@Override
	public String getActivationCode()
	{
		return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
	}


	// =========================================================================================
	// Server Plugin
	// =========================================================================================
	@Override
	public void init(ServerContext context)
	{
		System.out.println("MATRIXSTORE_LOG_INFO " + "Initialising server plugin '" + getPluginName() + "' version " + getPluginVersion() + "...");

		// initialise our archive service manager
		archiveServiceManager = new MatrixStoreArchiveServiceManager();
		// Casts to ServerContext4, so a server context of any other type throws ClassCastException
		// here.
		archiveServiceManager.init((ServerContext4) context);
	}


	// =========================================================================================
	// Service Plugin
	// =========================================================================================
	@Override
	public void init(ServiceContext context)
	{
		// Only a standalone service context creates a manager; otherwise the field is left
		// unchanged.
		if (context.isStandalone())
		{
			System.out.println("MATRIXSTORE_LOG_INFO " + "Initialising service plugin '" + getPluginName() + "' version " + getPluginVersion() + "...");		

			// initialise our archive service manager
			archiveServiceManager = new MatrixStoreArchiveServiceManager();
			archiveServiceManager.init(context);			
		}
	}

	@Override
	public void shutdown()
	{
		// shut down the archive service manager if we have one
		if (archiveServiceManager != null) archiveServiceManager.shutdown();
	}

	// =========================================================================================
	// Commands
	// =========================================================================================
	public Command[] getCommands()
	{
		// Passes a null client context on to the command builder.
		return getCommands(null);
	}

	public Command[] getCommands(ClientContext context)
	{
		// The builder gets the current manager, so the commands reflect whichever init last ran.
		ArchivePluginCommandBuilder	commandBuilder = new ArchivePluginCommandBuilder(context, archiveServiceManager);
		ArrayList<Command> 	commands = new ArrayList<Command>();

		// hide the manage command if hidden is true
		if (!commandBuilder.isManageCommandHidden()) commands.add(createManageServiceCommand());

		// add in our archiving commands
		commands.addAll(commandBuilder.getArchivingCommands());

		// add in the service worker commands
		commands.addAll(commandBuilder.getWorkerCommands());

		// A zero-length array lets toArray allocate one of exactly the list's size.
		return commands.toArray(new Command[0]);
	}

	private Command createManageServiceCommand()
	{
		// get our service config so we can get the configured name
		MatrixStoreArchiveServiceConfig	serviceConfig = (MatrixStoreArchiveServiceConfig) archiveServiceManager.getServiceState().getConfig();
		return new MatrixStoreManageServiceCommand(archiveServiceManager, "Manage " + serviceConfig.getName() + " Archive Service");
	}
}
