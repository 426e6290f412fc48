/*
 * Answers license queries over a binder by asking the server and returning its verdict with a
 * signature and the signed data. authenticate is passed on to the base service. isLicensed checks
 * for a stored email, parses the caller's public key and encrypts "email-package:salt" with it. It
 * then posts the package name and the encrypted text to the "app-lic-usr" query. Each failure step
 * returns a SignedResponse with an error code string and null signature and data.
 */
package de.renberel.app.services;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.util.IOUtils;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SignedLicenseCheckService extends AbstractLicenseCheckService {

	private final IBinder mBinder = new ISignedLicenseService.Stub() {
		
		@Override
		public void authenticate(String email, String password, boolean permanently) throws RemoteException {
			SignedLicenseCheckService.this.authenticate(email, password, permanently);
		}
		
		@Override
		public SignedResponse isLicensed(String publicKeyString, String pname, int salt, boolean debug) throws RemoteException {
			// Refreshes the inherited app field on every call before reading account prefs and the
			// communicator.
			app = (RenbeRelApp)getApplication();
			final String email = app.mAccountPrefs.mEmailAddress;
			
			String response;
			final String signature;
			final String signedData;
			
			// A null email means no account is stored, so nothing is sent until the user
			// authenticates.
			if (email == null) {
				return new SignedResponse("ERROR_NOT_AUTHENTICATED", null, null);
			}
			
			final PublicKey publicKey = parsePublicKey(publicKeyString);
			if (publicKey == null) {
				return new SignedResponse("ERROR_INVALID_PUBLIC_KEY", null, null);
			}
			
			final StringBuilder messageBuilder = new StringBuilder(email).append('-');
			messageBuilder.append(pname).append(':');
			messageBuilder.append(salt);
			final String rawMessage = messageBuilder.toString();
			// cryptMessage returns null when encryption fails, which is handled just below.
			final String encryptedMessage = cryptMessage(rawMessage, publicKey);
			
			if (encryptedMessage == null) {
				return new SignedResponse("ERROR_ENCRYPTION_ERROR", null, null);
			}
			
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					
			postParams.add(new BasicNameValuePair("pname", pname));
			postParams.add(new BasicNameValuePair("message", encryptedMessage));
			
			// Without a connection no request is attempted and ERROR_NOT_CONNECTED is returned.
			if (IOUtils.connected(app)) {
				try {
					final JSONObject result = app.mCommunicator.executeQuery("app-lic-usr", postParams);
					// Each value is the first element of a JSON array; a missing key or empty
					// array throws and ends in ERROR_SERVER_FAILURE.
					response = result.getJSONArray("isLicensed").getString(0);
					signedData = result.getJSONArray("signedData").getString(0);
					signature = result.getJSONArray("signature").getString(0);
					return new SignedResponse(response, signature, signedData);
				} catch (IOException e) {
					if (e instanceof HttpResponseException) {
	                    int statusCode = ((HttpResponseException)e).getStatusCode();
	                    // HTTP 401 maps to ERROR_NOT_AUTHENTICATED so the caller can authenticate
	                    // again; every other status counts as a server failure.
	                    if (statusCode == 401) {
	                    	response = "ERROR_NOT_AUTHENTICATED";
	                    } else {
	                    	response = "ERROR_SERVER_FAILURE";
	                    }
	                } else {
	                	response = "ERROR_SERVER_FAILURE";
	                }
	            } catch(Exception e) {
	                Log.e("LicenseCheckService", "Unknown error. Possibly no Internet connection.", e);
	                response = "ERROR_SERVER_FAILURE";
	            }
			} else {
				response = "ERROR_NOT_CONNECTED";
			}
			// Every failure path reaches here with null signature and signed data.
			return new SignedResponse(response, null, null);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
}
