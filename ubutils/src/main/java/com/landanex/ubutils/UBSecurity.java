/*
 * Wraps the JCA keystore and cipher calls. The setters store the transformation, keystore type,
 * key-generation algorithm, file path and password as instance state that every other instance
 * method reads, so they must be called first. setKeyStoreSecretKeyEntry generates a new secret
 * key, stores it under an alias and writes the whole keystore back to the file.
 * encryptWithKeyStore and decryptWithKeyStore reload that file on each call, fetch the key by
 * alias and run a single doFinal over the given bytes. The static random helpers do not depend on
 * this state.
 */
package com.landanex.ubutils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@SuppressWarnings("unused")
public class UBSecurity{

	private String gTransformation;

	private String gKeyStoreType;

	private String gKeyStoreAlgorithm;
	
	private String gKeyStoreFilePath;
	
	private char[] gKeyStorePassword;
	
	/**
	 * When true, setKeyStoreSecretKeyEntry starts from an empty keystore instead of reading the
	 * file, and any file at gKeyStoreFilePath is then overwritten.
	 */
	private boolean gIsNewKeyStoreFile = false;

	public void setTransformation(String pTransformation){
		gTransformation = pTransformation;
	}
	
	public void setKeyStoreType(String pKeyStoreType){
		gKeyStoreType = pKeyStoreType;
	}
	
	public void setKeyStoreAlgorithm(String pKeyStoreAlgorithm){
		gKeyStoreAlgorithm = pKeyStoreAlgorithm;
	}
	
	public void setKeyStoreFile(String pKeyStoreFilePath){
		gKeyStoreFilePath = pKeyStoreFilePath;
	}
	
	public void setKeyStoreFileNew(boolean pIsNew){
		gIsNewKeyStoreFile = pIsNew;
	}
	
	public void setKeyStorePassword(String pKeyStorePassword){
		// A null password throws NullPointerException here. The same char array is used both to
		// load and to store the keystore.
		gKeyStorePassword = pKeyStorePassword.toCharArray();
	}
	
	/**
	 * Precondition: the type, algorithm, path and password are set. The key is generated before
	 * the keystore is opened, so an unknown algorithm fails before any file is touched. An
	 * existing entry with the same alias is replaced.
	 */
	public void setKeyStoreSecretKeyEntry(String pAlias, String pKeyPassword) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
		FileInputStream vFileInputStream = null;
		FileOutputStream vFileOutputStream = null;
		KeyGenerator vKeyGenerator = KeyGenerator.getInstance(gKeyStoreAlgorithm);
		SecretKey vSecretKey = vKeyGenerator.generateKey();
		KeyStore vKeyStore = KeyStore.getInstance(gKeyStoreType);
		try {
			if(gIsNewKeyStoreFile == true){
				vKeyStore.load(null, gKeyStorePassword);	
			} else {
				vFileInputStream = new FileInputStream(gKeyStoreFilePath);
				vKeyStore.load(vFileInputStream, gKeyStorePassword);
			}
			// A null certificate chain is passed because a secret key has none.
			vKeyStore.setKeyEntry(pAlias, vSecretKey, pKeyPassword.toCharArray(), null);
			// The output stream is opened only after loading has succeeded, because
			// FileOutputStream truncates the file and would empty it before it was read.
			vFileOutputStream = new FileOutputStream(gKeyStoreFilePath);
			vKeyStore.store(vFileOutputStream, gKeyStorePassword);
		} finally {
			// The nested finally closes the output stream even if closing the input stream throws.
			try{
				if(vFileInputStream != null){
					vFileInputStream.close();
				}
			} finally {
				if(vFileOutputStream != null){
					vFileOutputStream.close();
				}
			}
		}
	}

	@SuppressWarnings("resource")
	private Key getKeyStoreKey(String pAlias, String pKeyPassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException{
		FileInputStream vFileInputStream = null;
		KeyStore vKeyStore = KeyStore.getInstance(gKeyStoreType);
		try{
			vFileInputStream = new FileInputStream(gKeyStoreFilePath);
			vKeyStore.load(vFileInputStream, gKeyStorePassword);
			return vKeyStore.getKey(pAlias, pKeyPassword.toCharArray());
		} finally {
			if(vFileInputStream != null){
				vFileInputStream.close();
			}
		}
	}

	private Cipher initKeyStoreCipher(String pAlias, String pKeyPassword, int pCipherMode, AlgorithmParameterSpec pAlgorithmParameterSpec) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException{
		Key vKey = this.getKeyStoreKey(pAlias, pKeyPassword);
		if(vKey == null){
			throw new InvalidKeyException();
		}
		Cipher vCipher = Cipher.getInstance(gTransformation);
		// The spec is passed straight to Cipher.init, so decryption must be given the same
		// parameters, such as the IV, that were used to encrypt.
		vCipher.init(pCipherMode, vKey, pAlgorithmParameterSpec);
		return vCipher;
	}

	public byte[] encryptWithKeyStore(String pAlias, String pKeyPassword, AlgorithmParameterSpec pAlgorithmParameterSpec, byte[] pEncrypting) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException{
		return this.initKeyStoreCipher(pAlias, pKeyPassword, Cipher.ENCRYPT_MODE, pAlgorithmParameterSpec).doFinal(pEncrypting);
	}
	
	public byte[] decryptWithKeyStore(String pAlias, String pKeyPassword, AlgorithmParameterSpec pAlgorithmParameterSpec, byte[] pDecrypting) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException{
		return this.initKeyStoreCipher(pAlias, pKeyPassword, Cipher.DECRYPT_MODE, pAlgorithmParameterSpec).doFinal(pDecrypting); 
	}
	
	/**
	 * pByteLength sets the array size: zero returns an empty array, and a negative value throws
	 * NegativeArraySizeException.
	 */
	public static byte[] generateSecureRandom(String pSecureRandomAlgorithm, int pByteLength) throws NoSuchAlgorithmException{
		SecureRandom vSecureRandom = SecureRandom.getInstance(pSecureRandomAlgorithm);
		byte[] vRandomBytes = new byte[pByteLength];
		vSecureRandom.nextBytes(vRandomBytes);
		return vRandomBytes;
	}
	
	public static String generateSecureRandomBase64(String pSecureRandomAlgorithm, int pByteLength) throws NoSuchAlgorithmException{
		return UBBase64.byteArrayToBase64(UBSecurity.generateSecureRandom(pSecureRandomAlgorithm, pByteLength));
	}

	/**
	 * Returns the block size of the configured transformation, for example 16 for AES; stream
	 * ciphers report 0.
	 */
	public int getCipherBlockSize() throws NoSuchAlgorithmException, NoSuchPaddingException{
		return Cipher.getInstance(gTransformation).getBlockSize();
	}

}
