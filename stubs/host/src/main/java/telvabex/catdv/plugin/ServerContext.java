// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface ServerContext
{
	/** Base URL of the host's REST interface, e.g. http://127.0.0.1:8080/api */
	String getServerURL();
}
