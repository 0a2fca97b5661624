/*
 * Checks the two ciphers and the SDK request builders under Robolectric: each cipher undoes its
 * own encrypt, the two give different output for the same text, both return the standard MD5 hex
 * of "abc" and two lowercase hex digits per byte, and the requests carry their module and action
 * names.
 */
package app.util;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.payment.IdEncoder;
import app.sdk.CashierRequest;
import app.sdk.SdkConfigRequest;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

  @Test
  public void encryptThenDecryptGivesTheTextBack() {
    Encryptor enc = new Encryptor();
    String sealed = enc.encrypt("12|token|手机");
    assertNotEquals("12|token|手机", sealed);
    assertEquals("12|token|手机", enc.decrypt(sealed));

    IdEncoder ids = new IdEncoder();
    String id = ids.encrypt("866123456789012");
    assertEquals("866123456789012", ids.decrypt(id));
    // The same plain text sealed by IdEncoder must differ from Encryptor's sealed text; the
    // assertion message gives differing keys as the reason.
    assertNotEquals("the two keys differ", sealed, ids.encrypt("12|token|手机"));
  }

  @Test
  public void md5AndHex() {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", new Encryptor().md5("abc"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", new IdEncoder().md5("abc"));
    // Bytes 0 and 0xff show each byte padded to two lowercase digits, so 0 never shrinks to one
    // character.
    assertEquals("00ff10", Encryptor.toHex(new byte[] {0, (byte) 0xff, 0x10}));
    assertEquals("00ff10", IdEncoder.toHex(new byte[] {0, (byte) 0xff, 0x10}));
  }

  @Test
  public void sdkRequests() throws Exception {
    JSONObject config = new SdkConfigRequest().getRequestJson();
    assertEquals("sdkConfig", config.getString("module"));
    assertEquals("obtain", config.getString("action"));
    assertEquals("5.0.0", new SdkConfigRequest().getSdkVersion());
    assertEquals("cashier", new CashierRequest().getRequestJson().getString("module"));
  }
}
