/*
 * Turns a plain message into a byte frame and back. encode optionally compresses the body and then
 * passes the pieces to pack, which writes each one as a five-digit decimal length followed by its
 * bytes. When the codec is encrypted, the frame holds the header, a key encoded with TextCodec,
 * and the body encrypted under this instance's key. decode walks the same layout and always
 * decrypts with this instance's key, skipping the encoded key in the frame. So a frame from an
 * encrypted codec only decodes on a codec holding the same key and the same encrypted setting.
 */
package app.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Locale;

import app.codec.AesCipher;
import app.codec.TextCodec;
import app.codec.ZipUtil;
import app.common.IdFactory;
import app.keys.CipherKeys;

public final class MessageCodec {
    /**
     * Generated once per instance by IdFactory; encode encrypts the body with it and decode
     * decrypts with it.
     */
    public String key;
    public boolean encrypted;

    public MessageCodec(boolean encrypted) {
        this.encrypted = encrypted;
        this.key = IdFactory.createId();
    }

    public final EncodedMessage encode(final PlainMessage message, boolean compress) {
        byte[] header = message.header.getBytes();
        byte[] body = message.body.getBytes();

        try {
            if (compress) {
                body = ZipUtil.compress(body);
            }
        } catch (Exception e) {
            // If compression throws, the body stays as it was and the returned message reports it
            // as uncompressed, so decode will not try to decompress it.
            compress = false;
        }

        byte[] data;

        if (encrypted) {
            final byte[] wrappedKey = encodeText(this.key, CipherKeys.KEY_TEXT);
            final byte[] encodedBody = encrypt(this.key, body);
            // Three segments in this order: header, encoded key, encrypted body.
            data = pack(header, wrappedKey, encodedBody);
        } else {
            data = pack(header, body);
        }

        return new EncodedMessage(compress, data);
    }

    public final PlainMessage decode(final EncodedMessage message) {
        String type = null;
        String body = null;
        InputStream is = null;

        try {
            is = new ByteArrayInputStream(message.data);

            // Reads a five-byte length prefix; for example "00012" parses to 12 and the next 12
            // bytes are the header.
            byte[] buff = new byte[5];
            is.read(buff);

            buff = new byte[parseLength(new String(buff))];
            is.read(buff);
            type = new String(buff);

            buff = new byte[5];
            is.read(buff);
            int len = parseLength(new String(buff));

            // The encrypted layout has the wrapped key before the body: skip it.
            if (encrypted) {
                // Skips the encoded key segment, then reuses the five-byte buffer to read the
                // body's own length.
                is.skip(len);
                is.read(buff);
                len = parseLength(new String(buff));
            }

            // A zero-length body leaves body null, and only the header type is returned.
            if (len > 0) {
                buff = new byte[len];
                is.read(buff);

                if (encrypted) {
                    buff = decrypt(key, buff);
                }

                if (message.compressed) {
                    buff = ZipUtil.decompress(buff);
                }

                body = new String(buff);
            }
        } catch (Exception ex) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Any exception leaves the fields parsed so far; null comes back only when neither the
        // type nor the body was read.
        return type == null && body == null
                ? null
                : new PlainMessage(type, body);
    }

    public static String formatLength(int n) {
        // Pads to five digits, for example 42 becomes "00042". decode always reads exactly five
        // characters, so each segment must be at most 99999 bytes.
        return String.format(Locale.US, "%05d", n);
    }

    public static int parseLength(String n) {
        return Integer.parseInt(n);
    }

    public static byte[] encodeText(String text, String key) {
        return TextCodec.encode(text, key);
    }

    public static byte[] encrypt(String key, byte[] bytes) {
        return AesCipher.encrypt(key, bytes);
    }

    public static byte[] decrypt(String key, byte[] bytes) {
        return AesCipher.decrypt(key, bytes);
    }

    // Each segment is written as a five-digit decimal length followed by its bytes.
    public static byte[] pack(byte[]... data) {
        // With no segments there is nothing to frame, and the result is null rather than an empty
        // array.
        if (data.length == 0) {
            return null;
        }

        byte[] buff = null;

        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;

        try {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);

            for (int index = 0; index < data.length; index++) {
                final int len = data[index].length;
                dos.write(formatLength(len).getBytes());
                dos.write(data[index]);
            }

            dos.flush();

            buff = os.toByteArray();
        } catch (Exception ex) {

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignored) {
                }
            }
        }

        return buff;
    }
}
