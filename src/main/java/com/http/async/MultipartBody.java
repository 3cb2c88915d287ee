package com.http.async;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MultipartBody {

	private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();
	private String boundary = null;

	protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private boolean finished = false;
	private boolean headerWritten = false;

	protected MultipartBody() {
		final StringBuffer buf = new StringBuffer();
		final Random rand = new Random();
		// The boundary is 30 characters picked from the 64 in BOUNDARY_CHARS, new for each body.
		for (int i = 0; i < 30; i++) {
			buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
		}
		this.boundary = buf.toString();
	}

	/** Adds the first boundary to the body */
	protected void writeFirstBoundary() throws IOException {
		// Only the first part writes the opening boundary.
		if (!headerWritten) {
			buffer.write(("--" + boundary + "\r\n").getBytes());
		}
		headerWritten = true;
	}

	/** Adds the last boundary to the body */
	protected void writeEndBoundary() throws IOException {
		if (!finished) {
			buffer.write(("\r\n--" + boundary + "--\r\n").getBytes());
			finished = true;
		}
	}

	/** Adds a new String part */
	protected void addPart(final String key, final String value)
			throws IOException {
		writeFirstBoundary();
		buffer.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n")
				.getBytes());
		buffer.write(value.getBytes());
		buffer.write(("\r\n--" + boundary + "\r\n").getBytes());
	}

	/** Adds a new Data part with default content type */
	protected void addFilePart(final String name, final String fileName,
			final InputStream stream, final boolean lastPart)
			throws IOException {
		addFilePart(name, fileName, stream, "application/octet-stream",
				lastPart);
	}

	/** Adds a new Data part */
	protected void addFilePart(final String name, final String fileName,
			final InputStream stream, final String type, final boolean lastPart)
			throws IOException {

		writeFirstBoundary();

		try {
			final String filename = fileName;
			final String mulType = "Content-Type: " + type + "\r\n";

			buffer.write(("Content-Disposition: form-data; name=\"" + name + "\"; "
					+ "filename=\"" + filename + "\"\r\n").getBytes());
			buffer.write(mulType.getBytes());
			buffer.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes());

			final byte[] tmp = new byte[4096];
			int l = 0;
			while ((l = stream.read(tmp)) != -1) {
				buffer.write(tmp, 0, l);
			}

			// The last part skips the separator. writeEndBoundary later adds
			// "\r\n--boundary--\r\n".
			if (!lastPart) {
				buffer.write(("\r\n--" + boundary + "\r\n").getBytes());
			}

			buffer.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			// The stream is closed even when writing fails, so it cannot be read again.
			stream.close();
		}
	}

	/** Writes the last boundary and returns the length of the body */
	protected long getContentLength() throws IOException {
		// This has a side effect: the closing boundary is written once. Call it before
		// getContentStream so the stream includes that boundary.
		writeEndBoundary();
		return buffer.toByteArray().length;
	}

	/** Returns the content type of this multipart request */
	protected String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	/** Get an input stream with the contents including the boundaries */
	protected InputStream getContentStream() throws IOException {
		// Returns a copy of the buffer as it is at the time of the call.
		return new ByteArrayInputStream(buffer.toByteArray());
	}

}
