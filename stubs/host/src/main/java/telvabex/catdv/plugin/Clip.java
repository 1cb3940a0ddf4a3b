// Stand-in for the host server's plugin API: called members only.
package telvabex.catdv.plugin;

import java.io.File;

/** A clip as the host hands it to a command; a metaclip has members and no media. */
public class Clip
{
	private int clipID;
	private String name;
	private String mediaPath;
	private Clip[] metaclipMembers;

	public Clip(int clipID, String name, String mediaPath, Clip[] metaclipMembers)
	{
		this.clipID = clipID;
		this.name = name;
		this.mediaPath = mediaPath;
		this.metaclipMembers = metaclipMembers;
	}

	public int getClipID()
	{
		return clipID;
	}

	public String getName()
	{
		return name;
	}

	public String getMediaPath()
	{
		return mediaPath;
	}

	public File getMediaFile()
	{
		return mediaPath != null ? new File(mediaPath) : null;
	}

	/** Null for a clip that is not a metaclip. */
	public Clip[] getMetaclipMembers()
	{
		return metaclipMembers;
	}
}
