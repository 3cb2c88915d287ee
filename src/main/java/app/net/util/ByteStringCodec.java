/*
 * Converts between strings and byte arrays, with an ASCII pair for encoding and decoding and an
 * encoder for a named charset; each method rejects a null input through Args before converting.
 */
package app.net.util;

import org.apache.http.Consts;
import org.apache.http.util.Args;

import java.io.UnsupportedEncodingException;

public final class ByteStringCodec {

    private ByteStringCodec() {
    }

    public static byte[] encodeString(final String data, final String charset) {
        Args.notNull(data, "Input");
        Args.notEmpty(charset, "Charset");
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing, so the output encoding can differ from the one asked for.
            return data.getBytes();
        }
    }

    public static byte[] encodeAscii(final String data) {
        Args.notNull(data, "Input");
        try {
            return data.getBytes(Consts.ASCII.name());
        } catch (UnsupportedEncodingException ex) {
            throw new Error("ASCII not supported");
        }
    }

    public static String decodeAsciiRange(final byte[] bytes, final int pos, final int len) {
        Args.notNull(bytes, "Input");
        try {
            // Bytes outside the ASCII range decode to the replacement character; a pos or len
            // outside the array throws IndexOutOfBoundsException.
            return new String(bytes, pos, len, Consts.ASCII.name());
        } catch (UnsupportedEncodingException ex) {
            throw new Error("ASCII not supported");
        }
    }

    public static String decodeAscii(final byte[] bytes) {
        Args.notNull(bytes, "Input");
        // Decodes the whole array, e.g. {72, 105} gives "Hi".
        return decodeAsciiRange(bytes, 0, bytes.length);
    }
}
