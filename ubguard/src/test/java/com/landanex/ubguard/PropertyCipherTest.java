/*
 * Checks that PropertyCipher encrypts to something other than the clear text, decrypts back with
 * the same key, and does not give the clear text back under another key.
 */
package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class PropertyCipherTest {

  private static PropertyCipher newKey() throws Exception {
    // Three freshly generated salts on each call.
    PropertyCipher cipher = new PropertyCipher(PropertyCipher.generateSalt(), PropertyCipher.generateSalt(), PropertyCipher.generateSalt());
    cipher.createKey();
    return cipher;
  }

  @Test
  void valueDecryptsBackOnlyWithItsKey() throws Exception {
    PropertyCipher cipher = newKey();
    // The second value fills a whole cipher block, so a whole block of padding follows it.
    String[] clear = {"change_on_install", "sixteen_bytes_pw"};
    String[] encrypted = new String[clear.length];
    for (int i = 0; i < clear.length; i++) {
      encrypted[i] = cipher.encrypt(clear[i]);
      assertNotEquals(clear[i], encrypted[i]);
      assertEquals(clear[i], cipher.decrypt(encrypted[i]));
    }
    PropertyCipher other = newKey();
    String decrypted;
    // Decrypting under the wrong key may throw or return other text; either way it must not equal
    // the clear text.
    try {
      decrypted = other.decrypt(encrypted[0]);
    } catch (RuntimeException e) {
      decrypted = null;
    }
    assertNotEquals(clear[0], decrypted);
  }
}
