/*
 * Checks MessageCodec in four ways: round trips over every pairing of its encryption switch and
 * compress flag, length prefixes under an Arabic default locale, decoding by a second encrypted
 * codec, and the framing helpers pack, parseLength and formatLength.
 */
package app.base;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class MessageCodecTest {

  /**
   * The body mixes Chinese and ASCII and repeats a word, so multi-byte text and a repeated run
   * both pass through; the encoded compressed flag must echo the argument.
   */
  private static void assertRoundTrip(boolean encrypted, boolean compress) {
    MessageCodec codec = new MessageCodec(encrypted);
    EncodedMessage encoded = codec.encode(new PlainMessage("head", "正文 body body body"), compress);
    assertEquals(compress, encoded.compressed);
    PlainMessage decoded = codec.decode(encoded);
    assertEquals("head", decoded.header);
    assertEquals("正文 body body body", decoded.body);
  }

  @Test
  public void encodeThenDecodeGivesHeaderAndBodyBack() {
    assertRoundTrip(false, false);
    assertRoundTrip(false, true);
    assertRoundTrip(true, false);
    assertRoundTrip(true, true);
  }

  @Test
  public void lengthPrefixesStayAsciiDigitsInAnyLocale() {
    Locale before = Locale.getDefault();
    // Arabic is set as the default so that any locale-dependent formatting would show up in the
    // prefix; finally restores the old default for later tests.
    Locale.setDefault(new Locale("ar"));
    try {
      assertEquals("00007", MessageCodec.formatLength(7));
      assertRoundTrip(true, true);
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void encryptedBodyNeedsTheSameKey() {
    EncodedMessage encoded = new MessageCodec(true).encode(new PlainMessage("h", "secret"), false);
    assertFalse(new String(encoded.data).contains("secret"));
    PlainMessage other = new MessageCodec(true).decode(encoded);
    // A fresh codec is expected not to recover the body, and decode may return null, so null is
    // mapped before comparing.
    assertNotEquals("secret", other == null ? null : other.body);
  }

  @Test
  public void framing() {
    // Each part is framed as a five-digit decimal length and then its bytes: "ab" gives 00002ab
    // and "xyz" gives 00003xyz; packing no parts gives null.
    assertEquals("00002ab00003xyz", new String(MessageCodec.pack("ab".getBytes(), "xyz".getBytes())));
    assertNull(MessageCodec.pack());
    assertEquals(42, MessageCodec.parseLength("00042"));
    assertEquals("00007", MessageCodec.formatLength(7));
    // A zero-length body part decodes to a null body, while two bytes, too few for a length
    // prefix, decode to null as a whole.
    PlainMessage empty = new MessageCodec(false).decode(new EncodedMessage(false, MessageCodec.pack("h".getBytes(), new byte[0])));
    assertEquals("h", empty.header);
    assertNull(empty.body);
    assertNull(new MessageCodec(false).decode(new EncodedMessage(false, "xx".getBytes())));
  }
}
