/*
 * Answers license queries from other apps bound through ILicenseService. If the local database
 * holds a valid cached license and the caller does not force a check, isLicensed returns LICENSED
 * at once and refreshes the cache on a background thread. Otherwise isLicensed runs doActualCheck
 * synchronously. doActualCheck encrypts the stored account email with the caller's public key and
 * asks the server whether that account holds the package. It then caches the answer with a
 * timestamp and returns the server's status or an ERROR_ code.
 */
package de.renberel.app.services;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.util.IOUtils;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseCheckService extends AbstractLicenseCheckService {

    private final IBinder mBinder = new ILicenseService.Stub() {

        public void authenticate(String emailAddress, String password, boolean storePw) throws RemoteException {
            LicenseCheckService.this.authenticate(emailAddress, password, storePw);
        }

        public String isLicensed(final String publicKey, final String pname, boolean force) throws RemoteException {
            // Assigns app before doActualCheck reads it, both here and in the background refresh.
            app = (RenbeRelApp) getApplication();
            final DbAdapter db = app.getDbAdapter();
            final boolean foundInCache;
            final String result;

            // With force set, the cache lookup is skipped entirely and the check always goes to
            // the server.
            if (!force && db.hasValidCachedLicense(pname, false)) {
                foundInCache = true;
            } else {
                foundInCache = false;
            }

            if (!force && foundInCache) {
                // The refresh's result only reaches the database; the caller has already received
                // LICENSED.
                new Thread(new Runnable() {
                    public void run() {
                        doActualCheck(db, pname, publicKey);

                    }
                }).start();

                result = "LICENSED";
            } else {
                result = doActualCheck(db, pname, publicKey);
            }

            return result;
        }

        // Each failure maps to its own ERROR_ string, checked in order: no account, bad key,
        // encryption failure, no connection, then server errors.
        protected String doActualCheck(DbAdapter db, String pname, String publicKey) {
            String result;

            // A null email means no account is stored, so the check ends before any key or network
            // work.
            String ap_emailAddress = app.mAccountPrefs.mEmailAddress;
            if (ap_emailAddress == null) {
                result = "ERROR_NOT_AUTHENTICATED";
            } else {
                PublicKey key = parsePublicKey(publicKey);
                if (key == null) {
                    result = "ERROR_INVALID_PUBLIC_KEY";
                } else {
                    // The account's email address and the package name joined by a hyphen,
                    // encrypted with the caller's key so the server can match both.
                    String message = ap_emailAddress + "-" + pname;

                    String cryptedMessage = cryptMessage(message, key);
                    if (cryptedMessage == null) {
                        result = "ERROR_ENCRYPTION_ERROR";
                    } else {
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("pname", pname));
                        params.add(new BasicNameValuePair("message", cryptedMessage));

                        // Offline checks return ERROR_NOT_CONNECTED and leave the cache unchanged.
                        if (IOUtils.connected(app)) {
                            try {
                                JSONObject response = app.mCommunicator.executeQuery("app-lic-usr", params);

                                JSONArray array = response.getJSONArray("isLicensed");
                                // The first element of the isLicensed array is the status and is
                                // returned verbatim; the cache stores only whether it equals
                                // LICENSED, with the current time.
                                String status = array.getString(0);

                                boolean licensed = "LICENSED".equals(status);

                                db.addUpdateLicensedApp(pname, System.currentTimeMillis(), licensed);

                                result = status;
                            } catch (IOException ex) {
                                // HTTP 401 means the server rejected the account, reported as
                                // ERROR_NOT_AUTHENTICATED; any other I/O failure and JSON errors
                                // become ERROR_SERVER_FAILURE.
                                if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode() == 401) {
                                    result = "ERROR_NOT_AUTHENTICATED";
                                } else {
                                    result = "ERROR_SERVER_FAILURE";
                                }
                            } catch (Exception ex) {
                                Log.e("LicenseCheckService", "Unknown error. Possibly no Internet connection.", ex);
                                result = "ERROR_SERVER_FAILURE";
                            }
                        } else {
                            result = "ERROR_NOT_CONNECTED";
                        }
                    }
                }
            }

            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
