package telvabex.plugins.shared.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Path, directory, batch ID and stream transfer helpers. */
public class Util
{
	public static boolean isPathSeparator(char c)
	{
		return c == '/' || c == '\\';
	}

	/**
	 * True when the path exists and is writable, or does not exist yet and its nearest existing
	 * ancestor is a writable directory.
	 */
	public static boolean pathIsWritable(String path)
	{
		if (path == null || path.isEmpty())
			return false;
		try
		{
			Path p = Paths.get(path);
			while (p != null && !Files.exists(p))
				p = p.getParent();
			return p != null && Files.isWritable(p) && (Files.isDirectory(p) || p.equals(Paths.get(path)));
		}
		catch (InvalidPathException ex)
		{
			return false;
		}
	}

	/**
	 * Replaces the leading root of path (as matched, ignoring case) with newRoot; the rest takes
	 * newRoot's separator: ("/vol/a/b.mov", "/vol", "R:\restore") gives "R:\restore\a\b.mov".
	 */
	public static String replacePathRoot(String path, String root, String newRoot)
	{
		String rest = path.substring(Math.min(root.length(), path.length()));
		while (!rest.isEmpty() && isPathSeparator(rest.charAt(0)))
			rest = rest.substring(1);
		char separator = (newRoot.indexOf('\\') >= 0 && newRoot.indexOf('/') < 0) ? '\\' : '/';
		rest = rest.replace(separator == '/' ? '\\' : '/', separator);
		if (rest.isEmpty())
			return newRoot;
		boolean endsWithSeparator = !newRoot.isEmpty() && isPathSeparator(newRoot.charAt(newRoot.length() - 1));
		return newRoot + (endsWithSeparator ? "" : String.valueOf(separator)) + rest;
	}

	/** Makes the directories that the file at filePath will be written in. */
	public static void makeDirectory(String filePath) throws IOException
	{
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null)
			Files.createDirectories(parent.toPath());
	}

	/** Deletes the directories above file, nearest first, while they are empty. */
	public static void removeAncestorsIfEmpty(Path file) throws IOException
	{
		Path dir = file.toAbsolutePath().getParent();
		while (dir != null && Files.isDirectory(dir))
		{
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir))
			{
				if (entries.iterator().hasNext())
					return;
			}
			Files.delete(dir);
			dir = dir.getParent();
		}
	}

	public static String generateBatchId(Date date)
	{
		return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(date);
	}

	/** Copies size bytes from in to out; fails if in ends first. */
	public static void transfer(long size, InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[64 * 1024];
		long remaining = size;
		while (remaining > 0)
		{
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (n < 0)
				throw new IOException("Stream ended after " + (size - remaining) + " of " + size + " bytes");
			out.write(buffer, 0, n);
			remaining -= n;
		}
		out.flush();
	}
}
