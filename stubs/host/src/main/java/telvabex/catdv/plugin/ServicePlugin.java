// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface ServicePlugin
{
	void init(ServiceContext context);

	void shutdown();
}
