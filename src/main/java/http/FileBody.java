/*
 * Streams a file from disk as an OkHttp request body, with the media type fixed at construction.
 */
package http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class FileBody extends RequestBody
{
	public final MediaType contentType;
	public final File file;

	public FileBody(MediaType contentType, File file)
	{
		this.contentType = contentType;
		this.file = file;
	}

	@Override
	public long contentLength()
	{
		// Read anew at each call, so it follows the file's current size; File.length() gives 0
		// when the file does not exist.
		return file.length();
	}

	@Override
	public MediaType contentType()
	{
		return contentType;
	}

	@Override
	public void writeTo(BufferedSink source) throws IOException
	{
		final File file = this.file;
		// Try-with-resources closes the file source even if writeAll throws; a missing file fails
		// here with FileNotFoundException.
		try (Source in = Okio.source(new FileInputStream(file))) {
			source.writeAll(in);
		}
	}
}
