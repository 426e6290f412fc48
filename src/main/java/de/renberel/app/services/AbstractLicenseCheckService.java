/*
 * Base for services that encrypt a message for a server with an RSA public key. parsePublicKey
 * turns Base64 text holding two serialized BigIntegers into a PublicKey. cryptMessage uses that
 * key to encrypt a string and returns the result as Base64. Both log failures and return null. The
 * string constants are shared keys and result codes for subclasses, and authenticate saves account
 * credentials in the app's preferences.
 */
package de.renberel.app.services;

import android.app.Service;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public abstract class AbstractLicenseCheckService extends Service {
	
	protected RenbeRelApp app;

	private static final String TAG = AbstractLicenseCheckService.class.getSimpleName();
	
	protected static final boolean DEBUG = false;
	
	protected static final String ENDPOINT = "app-lic-usr";
	
	protected static final String PNAME = "pname";
	
	protected static final String MESSAGE = "message";
	
	protected class ACLicenseCheckCode {
		static final String ERROR_NOT_CONNECTED = "ERROR_NOT_CONNECTED";
		static final String ERROR_ENCRYPTION_ERROR = "ERROR_ENCRYPTION_ERROR";
		static final String ERROR_NOT_AUTHENTICATED = "ERROR_NOT_AUTHENTICATED"; 
		static final String ERROR_SERVER_FAILURE = "ERROR_SERVER_FAILURE"; 
		static final String ERROR_INVALID_PUBLIC_KEY = "ERROR_INVALID_PUBLIC_KEY";
		static final String LICENSED = "LICENSED";
	}

	protected PublicKey parsePublicKey(String pubKeyStr) {
		// Line breaks are removed so that wrapped key text decodes as one string.
		pubKeyStr = pubKeyStr.replace("\n", "").replace("\r", "");
		PublicKey key = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeFast(pubKeyStr));
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(bis);
			// The modulus is read before the exponent. Any failure, including a wrong object type,
			// is logged and leaves key null.
			BigInteger m = (BigInteger) ois.readObject();
			BigInteger e = (BigInteger) ois.readObject();
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			key = fact.generatePublic(keySpec);
		} catch (Exception ex) {
			Log.e(TAG, "Reading public key failed; pubKeyStr:\n" + pubKeyStr, ex);
		}
		return key;
	}

	protected String cryptMessage(String msgStr, PublicKey pubKey) {
		final String PK_ALGORITHM = "RSA";
		final Cipher cipher;
		try {
			// With PKCS#1 padding the input can be at most the key size in bytes minus 11, for
			// example 117 bytes for a 1024-bit key. Longer input fails in doFinal and yields null.
			cipher = Cipher.getInstance(PK_ALGORITHM + "/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		} catch (Exception ex) {
			Log.e(TAG, "Creating Cipher failed.", ex);
			return null;
		}
		byte[] handLicCodeB = null;
		try {
			// getBytes uses the platform default charset.
			handLicCodeB = cipher.doFinal(msgStr.getBytes());
		} catch (IllegalBlockSizeException ex) {
			Log.e(TAG, "Unable to encrypt message.", ex);
			return null;
		} catch (BadPaddingException ex) {
			Log.e(TAG, "Unable to encrypt message.", ex);
			return null;
		}
		return Base64.encodeToString(handLicCodeB, false);
	}
	
	void authenticate(String emailAddress, String password,
			boolean remember) {
		((RenbeRelApp) getApplication()).mAccountPrefs.update(emailAddress, password, remember);
	}

}
