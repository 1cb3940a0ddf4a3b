// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

public interface ClientContext3 extends ClientContext
{
	/** 0 is the system administrator role. */
	int getRoleID();
}
