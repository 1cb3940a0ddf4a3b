// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface ClientContext
{
	String getUserName();

	int getUserID();
}
