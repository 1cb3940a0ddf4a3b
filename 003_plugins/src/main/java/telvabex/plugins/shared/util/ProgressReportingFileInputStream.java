/*
 * Counts the bytes returned by bulk reads through read(byte[],int,int) against the file length
 * taken at construction. percentComplete starts at -1, so the first read always reports.
 */
package telvabex.plugins.shared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a file, telling the listener the percentage of its length read whenever that changes. */
public class ProgressReportingFileInputStream extends FileInputStream
{
	private final long length;
	private final StreamProgressListener listener;
	private long bytesRead = 0;
	private int percentComplete = -1;

	public ProgressReportingFileInputStream(File file, StreamProgressListener listener) throws FileNotFoundException
	{
		super(file);
		this.length = file.length();
		this.listener = listener;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		int n = super.read(buffer, offset, count);
		counted(n);
		return n;
	}

	private void counted(int n)
	{
		// At end of file n is -1 and adds nothing, but the percentage is still checked.
		if (n > 0)
			bytesRead += n;
		// For example, 50 bytes of 200 gives 25; an empty file reports 100.
		int percent = (length == 0) ? 100 : (int) (bytesRead * 100 / length);
		if (percent != percentComplete)
		{
			percentComplete = percent;
			listener.progressChanged(percent);
		}
	}
}
