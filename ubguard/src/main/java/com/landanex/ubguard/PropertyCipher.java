/*
 * Encrypts and decrypts setting values with an AES key from the conf/.ubGuard.jks key store.
 * encrypt zero-terminates the text and pads it to whole blocks. It then applies the keyed cipher
 * 47 times with one random IV and returns Base64 of the IV followed by the result. decrypt splits
 * the IV off, applies 47 decryptions and cuts the text at the first zero byte.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.UBBase64;
import com.landanex.ubutils.UBSecurity;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;

final class PropertyCipher
extends UBSecurity
{
  private final String keyAlias;
  private final String keyPassword;
  private final int blockSize;

  PropertyCipher(String keyStorePassword, String keyAlias, String keyPassword)
  throws GeneralSecurityException
  {
    super.setTransformation("AES/CBC/NoPadding");
    super.setKeyStoreType("JCEKS");
    super.setKeyStoreAlgorithm("AES");
    super.setKeyStoreFile(UBGuard.HOME_DIR + "conf/.ubGuard.jks");

    blockSize = super.getCipherBlockSize();
    super.setKeyStorePassword(keyStorePassword);

    this.keyAlias = keyAlias;
    this.keyPassword = keyPassword;
  } // PropertyCipher()
//
// Package
//
  static String generateSalt()
  throws GeneralSecurityException
  {
    return(generateSecureRandomBase64("SHA1PRNG", 16));
  } // generateSalt()

  final void createKey()
  throws GeneralSecurityException, IOException
  {
    super.setKeyStoreFileNew(true);
    super.setKeyStoreSecretKeyEntry(keyAlias, keyPassword);
  } // createKey()

  final String encrypt(String cleartext)
  throws GeneralSecurityException, IOException
  {
    byte[] clear;
    byte[] initVector;
    byte[] padding;
    byte[] ciphertext;
    int paddingLength;
    int i;

    clear = cleartext.getBytes();

    initVector = generateSecureRandom("SHA1PRNG", blockSize);
    padding = generateSecureRandom("SHA1PRNG", blockSize);
    // pad to a whole number of blocks based on the encoded byte length
    paddingLength = (((clear.length + blockSize) / blockSize) * blockSize) - clear.length;
    // The padding length is always 1 to blockSize bytes: with 16-byte blocks, 5 bytes get 11 and
    // 16 bytes get 16, so there is always room for the zero terminator.
    ciphertext = new byte[clear.length + paddingLength];

    System.arraycopy(clear, 0, ciphertext, 0, clear.length);

    i = clear.length;
    ciphertext[i++] = 0x00;

    // The random bytes after the zero are never read back, since decrypt stops at the first zero.
    System.arraycopy(padding, 0, ciphertext, i, paddingLength - 1);

    // NoPadding keeps the length unchanged, so each pass takes the previous output as input with
    // the same IV.
    for(i = 0; i < 47; i ++ )
      ciphertext = super.encryptWithKeyStore(keyAlias, keyPassword, new IvParameterSpec(initVector), ciphertext);

    return(UBBase64.byteArrayToBase64(UBSystemUtils.getConcatenatedBytes(initVector, ciphertext)));
  } // encrypt()

  final String decrypt(String ciphertext)
  throws GeneralSecurityException, IOException
  {
    byte[] ciphertextRaw;
    byte[] initVector;
    byte[] cleartext;
    String clear;
    int i;

    ciphertextRaw = UBBase64.base64ToByteArray(ciphertext);
    initVector = new byte[blockSize];
    // Everything after the first blockSize bytes is the ciphertext; input shorter than one block
    // makes this length negative and throws.
    cleartext = new byte[ciphertextRaw.length - blockSize];

    System.arraycopy(ciphertextRaw, 0, initVector, 0, blockSize);
    System.arraycopy(ciphertextRaw, blockSize, cleartext, 0, ciphertextRaw.length - blockSize);

    for(i = 0; i < 47; i ++ )
      cleartext = super.decryptWithKeyStore(keyAlias, keyPassword, new IvParameterSpec(initVector), cleartext);

    // the plain text ends at the first zero byte
    clear = new String(cleartext);

    return(clear.substring(0, clear.indexOf(0)));
  } // decrypt()
} // PropertyCipher
