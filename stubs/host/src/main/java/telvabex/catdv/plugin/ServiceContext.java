// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface ServiceContext
{
	/** True when the service runs on its own, outside the host server process. */
	boolean isStandalone();

	/** Base URL of the host's REST interface. */
	String getServerURL();
}
