/*
 * Compresses and restores whole byte arrays with GZIP in memory. compress writes all the bytes
 * through a GZIPOutputStream into a buffer. decompress reads a GZIP stream to its end in 4 KB
 * chunks.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** GZIP compression of whole byte arrays. */
public final class ZipUtil {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close writes the GZIP trailer, so the buffer is read only after it.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream.
        for (int n; (n = gzip.read(buff)) > 0; ) {
            out.write(buff, 0, n);
        }
        gzip.close();
        return out.toByteArray();
    }
}
