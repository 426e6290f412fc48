/*
 * Binds the license services through their AIDL stubs as a client app would, and checks that
 * server requests carry the device's location. publicKey builds a key string of the kind the
 * license checks take: a fresh RSA public key's modulus and exponent, serialized as two objects
 * and Base64-encoded. The license test goes through its states in order (not logged in, bad key,
 * logged in, server stopped, no network), so each answer depends on the changes made before it.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import de.renberel.app.services.ILicenseService;
import de.renberel.app.services.ISignedLicenseService;
import de.renberel.app.services.LicenseCheckService;
import de.renberel.app.services.LocationService;
import de.renberel.app.services.SignedLicenseCheckService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * An example client that binds the licence services as another app would.
 */
public class ServicesTest extends AppTestBase {

	/**
	 * Each call makes a new 1024-bit key pair and keeps only the public half, writing the modulus
	 * first and the exponent second.
	 */
	private static String publicKey() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		final RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(key.getModulus());
		out.writeObject(key.getPublicExponent());
		out.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static ILicenseService licenseService() {
		// asInterface on the binder that onBind returns gives the service's interface within the
		// same process, so calls reach the service directly.
		return ILicenseService.Stub.asInterface(Robolectric.buildService(LicenseCheckService.class).create().get().onBind(null));
	}

	@Test
	public void licenceCheckAnswersEachErrorAndTheServersRefusal() throws Exception {
		final String key = publicKey();
		final ILicenseService service = licenseService();
		// Before authenticate the check answers ERROR_NOT_AUTHENTICATED whatever the key.
		assertEquals("ERROR_NOT_AUTHENTICATED", service.isLicensed(key, "com.example.chess", false));
		// authenticate stores the login in the app's account preferences, as the next assertion
		// shows.
		service.authenticate("tester@example.org", "secret", true);
		assertEquals("tester@example.org", app.mAccountPrefs.mEmailAddress);
		// This string is rejected with ERROR_INVALID_PUBLIC_KEY once the client is logged in.
		assertEquals("ERROR_INVALID_PUBLIC_KEY", service.isLicensed("bm90IGEga2V5", "com.example.chess", false));
		// The server refuses the license, and no valid cached license is stored for the package.
		assertEquals("NOT_LICENSED", service.isLicensed(key, "com.example.chess", false));
		assertFalse(app.getDbAdapter().hasValidCachedLicense("com.example.chess", true));
		server.stop();
		// With the server stopped the check answers ERROR_SERVER_FAILURE; with no active network
		// it answers ERROR_NOT_CONNECTED instead.
		assertEquals("ERROR_SERVER_FAILURE", service.isLicensed(key, "com.example.chess", true));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("ERROR_NOT_CONNECTED", service.isLicensed(key, "com.example.chess", true));
	}

	@Test
	public void signedCheckIsRefusedWithAWrongLogin() throws Exception {
		final ISignedLicenseService service = ISignedLicenseService.Stub.asInterface(
				Robolectric.buildService(SignedLicenseCheckService.class).create().get().onBind(null));
		// A wrong password leaves the signed service unauthenticated; its answer is an object
		// whose getStatus gives the text.
		service.authenticate("tester@example.org", "wrong", false);
		assertEquals("ERROR_NOT_AUTHENTICATED", service.isLicensed(publicKey(), "com.example.chess", 42, false).getStatus());
		service.authenticate("tester@example.org", "secret", false);
		assertEquals("NOT_LICENSED", service.isLicensed(publicKey(), "com.example.chess", 42, false).getStatus());
	}

	@Test
	public void requestsCarryTheLastKnownLocation() throws Exception {
		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A network fix at 52.5, 13.4 is simulated before LocationService is bound, so a last
		// known location exists.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		shadowOf(lm).simulateLocation(fix);
		bind(LocationService.class, Robolectric.buildService(LocationService.class).create().get().onBind(null));
		// Binding happens through the main looper, which is idled so the connection is in place
		// before the query.
		app.mCommunicator.bindLocationService();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		app.mCommunicator.executeQuery("forum-threads", null);
		// The query sends the latitude as its "lat" parameter.
		assertEquals("52.5", server.lastParams().get("lat"));
	}
}
