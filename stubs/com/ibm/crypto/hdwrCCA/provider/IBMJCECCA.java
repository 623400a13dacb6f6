/*
 * Plain stand-in for the IBM CCA hardware provider (stubs/); there is no device here. It offers
 * the services KSCrypto asks of it and hands the work to the JDK: a secret key factory that turns
 * a key label into an AES key (the label's SHA-256, first 16 bytes, in place of the key the device
 * holds under that label), IBMSecureRandom and the AES cipher. Register it as a JDK provider, e.g.
 * with security.provider.N=com.ibm.crypto.hdwrCCA.provider.IBMJCECCA in a java.security file.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class IBMJCECCA extends Provider {

	public IBMJCECCA() {
		super("IBMJCECCA", "1.0", "Stand-in for the IBM CCA hardware provider");
		put("SecretKeyFactory.AES", LabelKeyFactory.class.getName());
		put("SecureRandom.IBMSecureRandom", Random.class.getName());
		put("Cipher.AES", AESCipher.class.getName());
	}

	public static class LabelKeyFactory extends SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
			if (!(spec instanceof KeyLabelKeySpec)) throw new InvalidKeySpecException("KeyLabelKeySpec expected");
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(((KeyLabelKeySpec) spec).getLabel().getBytes("UTF-8"));
				return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
			} catch (Exception e) {
				throw new InvalidKeySpecException(e);
			}
		}

		protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("Key labels stay on the device");
		}

		protected SecretKey engineTranslateKey(SecretKey key) {
			return key;
		}
	}

	public static class Random extends SecureRandomSpi {
		private final SecureRandom jdk = new SecureRandom();

		protected void engineSetSeed(byte[] seed) {
			jdk.setSeed(seed);
		}

		protected void engineNextBytes(byte[] bytes) {
			jdk.nextBytes(bytes);
		}

		protected byte[] engineGenerateSeed(int numBytes) {
			return jdk.generateSeed(numBytes);
		}
	}

	//the JDK's AES cipher in the mode and padding asked for
	public static class AESCipher extends CipherSpi {
		private String mode = "ECB";
		private String padding = "NoPadding";
		private Cipher jdk;

		protected void engineSetMode(String mode) {
			this.mode = mode;
		}

		protected void engineSetPadding(String padding) {
			this.padding = padding;
		}

		private Cipher cipher() {
			try {
				if (jdk == null) jdk = Cipher.getInstance("AES/" + mode + "/" + padding, "SunJCE");
			} catch (java.security.GeneralSecurityException e) {
				throw new java.security.ProviderException(e);
			}
			return jdk;
		}

		protected int engineGetBlockSize() {
			return 16;
		}

		protected int engineGetOutputSize(int inputLen) {
			return inputLen + 16;
		}

		protected byte[] engineGetIV() {
			return jdk == null ? null : jdk.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return jdk == null ? null : jdk.getParameters();
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
			cipher().init(opmode, key, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
			cipher().init(opmode, key, params, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
			cipher().init(opmode, key, params, random);
		}

		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			return jdk.update(input, offset, len);
		}

		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws javax.crypto.ShortBufferException {
			return jdk.update(input, offset, len, output, outOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return jdk.doFinal(input, offset, len);
		}

		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return jdk.doFinal(input, offset, len, output, outOffset);
		}
	}
}
