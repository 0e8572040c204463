package http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import buffers.BodySink;
import buffers.SourceStream;
import buffers.TextCodec;

public final class FileBody extends CheckClickListener
{
	public final MediaType contentType;
	public final File file;

	public FileBody(MediaType contentType, File file)
	{
		this.contentType = contentType;
		this.file = file;
	}

	@Override
	public long getContentLength()
	{
		// Read from the file on every call, so a change to the file before writing changes the
		// result.
		return file.length();
	}

	@Override
	public MediaType getContentType()
	{
		return contentType;
	}

	@Override
	public void writeTo(BodySink source) throws IOException
	{
		final File file = this.file;
		// try-with-resources closes the file stream even if write throws.
		try (SourceStream in = new SourceStream(new FileInputStream(file), TextCodec.charset)) {
			source.write(in);
		}
	}
}
