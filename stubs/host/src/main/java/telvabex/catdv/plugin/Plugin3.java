// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface Plugin3
{
	String getPluginName();

	String getPluginDetails();

	String getPluginVersion();

	String getVendorName();

	String getVendorDetails();

	int getAPIVersion();

	String getActivationCode();

	void init(ServerContext context);

	void shutdown();

	Command[] getCommands(ClientContext context);
}
