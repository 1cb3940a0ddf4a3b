/*
 * Counts the bytes passed to bulk writes through write(byte[],int,int) against a caller-given
 * size. percentComplete starting at -1 makes the first write report.
 */
package telvabex.plugins.shared.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a file, telling the listener the percentage of the expected size written whenever that changes. */
public class ProgressReportingFileOutputStream extends FileOutputStream
{
	private final long expectedSize;
	private final StreamProgressListener listener;
	private long bytesWritten = 0;
	private int percentComplete = -1;

	public ProgressReportingFileOutputStream(File file, long expectedSize, StreamProgressListener listener) throws FileNotFoundException
	{
		super(file);
		this.expectedSize = expectedSize;
		this.listener = listener;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		// The count is only added after super.write returns, so a failed write is not counted.
		super.write(buffer, offset, count);
		counted(count);
	}

	private void counted(int n)
	{
		bytesWritten += n;
		// Capped at 100: 300 bytes written of an expected 200 gives 100. An expected size of zero
		// or less gives 100 at the first write.
		int percent = (expectedSize <= 0) ? 100 : (int) Math.min(100, bytesWritten * 100 / expectedSize);
		if (percent != percentComplete)
		{
			percentComplete = percent;
			listener.progressChanged(percent);
		}
	}
}
