/*
 * Prepares every test in the same way. It starts a new StubServer, writes its URL into the app's
 * server preference, and binds both app services to real service instances so code that binds them
 * receives their binders. waitFor is the shared way to let background requests finish, and
 * startApp opens the launcher screen with focus.
 */
package de.renberel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.renberel.app.activities.MainActivity;
import de.renberel.app.services.InstallationService;
import de.renberel.app.services.LocationService;
import de.renberel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server and points the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;
	protected RenbeRelApp app;
	protected InstallationService installationService;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		app = (RenbeRelApp) RuntimeEnvironment.getApplication();
		// commit writes the setting at once, so activities built afterwards read the new server.
		app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("server", server.url()).commit();
		// As on a device, binding a service reaches its own binder.
		installationService = Robolectric.buildService(InstallationService.class).create().get();
		bind(InstallationService.class, installationService.onBind(null));
		bind(LocationService.class, Robolectric.buildService(LocationService.class).create().get().onBind(null));
		// The app bound the location service in onCreate, before these bindings existed.
		app.mCommunicator.bindLocationService();
	}

	protected void bind(Class<?> service, IBinder binder) {
		// After this, a bindService call with an intent for this service class gets this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
	}

	@After
	public void stopServer() {
		// Stopping after each test lets the next @Before start a new server.
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the pool's requests go on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 200 rounds of 20 ms, about four seconds. The sleep gives pool threads
		// time, and each idle runs the callbacks they posted.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// One last idle runs callbacks posted during the final sleep before the closing check.
		ShadowLooper.idleMainLooper();
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached");
	}

	/** The app's start: MainActivity created from the launcher, with its window focused. */
	protected MainActivity startApp() {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().onWindowFocusChanged(true);
		return controller.get();
	}
}
