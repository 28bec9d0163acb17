/*
 * Base for the screen tests. Before each test it launches a node server on the port of
 * DBA.SERVER_URL and waits until it accepts connections, and after each test it kills it. Helpers
 * let a test pause, resume or kill that server during a call, start screens and wait until their
 * progress dialogs close, and read alerts and text views. waitFor runs the main looper while
 * polling and until does not; both fail the test after 10 s.
 */
package com.torrinix.p_connect.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app's screens in Robolectric against the server stand-in (stubs/server), started
 * afresh from its seed data for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Redirecting to a file truncates it at each start, so it holds only the current server's
	 * output, which serverLog reads.
	 */
	static final File SERVER_LOG = new File("target/server.log");

	Context app;
	private Process server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Read from the same SERVER_URL so the server listens where the app connects.
		int port = new URL(DBA.SERVER_URL).getPort();
		server = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
		// Tries a TCP connect every 20 ms; the first accepted one means the server is listening,
		// and after 10 s the assertion fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				assertTrue("server stand-in did not start", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		}
	}

	@After
	public void stopServer() throws Exception {
		// waitFor makes sure the process has ended, so later calls are refused at once; a second
		// call after it is already gone does nothing.
		server.destroyForcibly();
		server.waitFor();
	}

	/** Holds the server stand-in (SIGSTOP), so that calls wait for it, or lets it go on (SIGCONT). */
	void holdServer(boolean hold) throws Exception {
		// The signal goes through node's process.kill to the server's pid, and waitFor holds the
		// test until it was sent. While stopped, the server sends no reply, so a call in progress
		// waits.
		String signal = hold ? "'SIGSTOP'" : "'SIGCONT'";
		new ProcessBuilder("node", "-e", "process.kill(" + server.pid() + ", " + signal + ")").start().waitFor();
	}

	/** Stops the held server, so that the calls waiting on it fail, and runs what they post. */
	void failHeldCalls() throws Exception {
		// Idle first so anything already posted runs before the server dies. Killing it breaks the
		// waiting connections, the screen's thread fails and posts its result, until notices that
		// without running it, and the last idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
		stopServer();
		until(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses Back on the wait dialog once a screen's thread is inside its (held) server call. */
	static void backDuringCall() throws InterruptedException {
		// Searches every thread's stack for a frame of DBA, which means a screen's thread has
		// entered a server call; only then is Back sent, so it lands during the call.
		until(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(DBA.class.getName()))));
		Dialog waiting = ShadowDialog.getLatestDialog();
		// A full down and up pair, as a real key press delivers.
		waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Turns the screen (Android recreates it) while its server call is held, then lets the calls
	 * answer; the new screen must wait with a dialog of its own.
	 */
	<T extends Activity> T turnWhileLoading(Class<T> screen) throws Exception {
		holdServer(true);
		// setup runs create, start and resume, which starts the held call; recreate then builds a
		// new instance while that call still waits.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		controller.recreate();
		Dialog waiting = ShadowDialog.getLatestDialog();
		// The dialog's context wraps the activity, so its base context tells which screen owns the
		// latest dialog; it must be the new one.
		assertSame(controller.get(), ((ContextWrapper) waiting.getContext()).getBaseContext());
		holdServer(false);
		waitForServer();
		return controller.get();
	}

	/**
	 * Leaves the screen while its server call is held, then lets the call fail: the screen's wait
	 * dialog must go with it, and no alert may show on the closed screen.
	 */
	void leaveWhileLoading(ActivityController<?> controller) throws Exception {
		Dialog waiting = ShadowDialog.getLatestDialog();
		// The caller must hold the server before this screen starts, so its wait dialog is still
		// showing here.
		controller.pause().stop().destroy();
		assertFalse(waiting.isShowing());
		// This also stops the server; a test that goes on must call startServer again.
		failHeldCalls();
		assertNull(alert());
	}

	String serverLog() throws IOException {
		return new String(Files.readAllBytes(SERVER_LOG.toPath()), StandardCharsets.UTF_8);
	}

	/** The first seed user, logged in, with the given clinic chosen on my clinics. */
	void loggedIn(int clinicId, String clinicName, int badge) {
		// Writes the same keys the app reads after a login: status 1 and user id 1, the mail, and
		// a salted hash of the password, as login stores it.
		PreferencesAccess.writeInt(app, "status", 1);
		PreferencesAccess.writeInt(app, "userid", 1);
		PreferencesAccess.writeStr(app, "mail", "hanako@example.com");
		PreferencesAccess.writeStr(app, "pass", Util.hashPassword("hana1234"));
		PreferencesAccess.writeInt(app, "clinicid", clinicId);
		PreferencesAccess.writeStr(app, "clinicname", clinicName);
		PreferencesAccess.writeInt(app, "badge", badge);
	}

	/** Starts the screen and waits for its server call, if it makes one. */
	static <T extends Activity> T start(Class<T> screen) throws InterruptedException {
		// setup runs the screen through resume; waitForServer returns at once if no wait dialog
		// shows.
		T started = Robolectric.buildActivity(screen).setup().get();
		waitForServer();
		return started;
	}

	/** Starts the screen that the given one asked for, as Android would. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return started(intent);
	}

	static Activity started(Intent intent) throws Exception {
		// The target class comes from the intent's component and is built with that intent, so its
		// extras reach the new screen.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(screen, intent).setup().get();
		waitForServer();
		return started;
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		until(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	/** Polls the condition, without running the main looper, until it holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Checks before the first sleep, so a condition that already holds returns at once; each
		// miss sleeps 10 ms.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits until every wait dialog is gone: the screens close it once the server answered. */
	static void waitForServer() throws InterruptedException {
		waitFor(() -> {
			// getShownDialogs lists every dialog shown so far, so only ones still showing count.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof ProgressDialog && dialog.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}

	/** The message of the latest alert, or null when none shows. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so without this check a wait dialog would count as
		// an alert.
		if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) {
			return null;
		}
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
