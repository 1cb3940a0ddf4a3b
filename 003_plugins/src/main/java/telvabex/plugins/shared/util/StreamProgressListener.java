package telvabex.plugins.shared.util;

/** Told the percentage of a file transferred so far, each time it changes. */
public interface StreamProgressListener
{
	void progressChanged(int percentComplete);
}
