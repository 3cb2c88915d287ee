/*
 * Helpers for HTTP entities: one closes a streaming entity's content, and the other reads all
 * content into a byte array and closes the stream afterwards.
 */
package app.net.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.Args;
import org.apache.http.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;

public final class EntityStreams {
    private EntityStreams() {
    }

    public static void consumeQuietly(final HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        // Non-streaming entities are left alone; an IOException from close propagates to the
        // caller.
        if (entity.isStreaming()) {
            final InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }

    public static byte[] toByteArray(final HttpEntity entity) throws IOException {
        Args.notNull(entity, "Entity");
        final InputStream instream = entity.getContent();
        // An entity with no content stream yields null rather than an empty array.
        if (instream == null) {
            return null;
        }
        try {
            // Lengths above Integer.MAX_VALUE make Args.check throw IllegalArgumentException
            // before any read.
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            int bytesToRead = (int) entity.getContentLength();
            // An unknown length (negative, e.g. -1) falls back to a 4096-byte starting capacity;
            // the buffer grows as needed, so the declared length only sizes it and does not cap
            // it.
            if (bytesToRead < 0) {
                bytesToRead = 4096;
            }
            final ByteArrayBuffer buffer = new ByteArrayBuffer(bytesToRead);
            final byte[] tmp = new byte[4096];
            int l;
            // Reads chunks of up to 4096 bytes until end of stream; a 10000-byte body takes at
            // least three reads, e.g. 4096, 4096 and 1808.
            while ((l = instream.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toByteArray();
        } finally {
            // Runs even when reading or the length check throws, so the stream is closed on every
            // path past the null check.
            instream.close();
        }
    }
}
