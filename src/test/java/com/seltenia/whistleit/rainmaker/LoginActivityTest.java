/*
 * Robolectric tests for the login screen: it opens, a stored session skips it, the account button
 * opens the portal site, and a sign-in runs through to its result. signIn drives the form and runs
 * the request to its end; StartApp uses it too. Tests that send a request point the static
 * Constants.URL_LOGIN at a local HTTP server on the loopback address. They then check the dialog
 * shown, the next started activity and the "SID" value read back with LoginActivity.loadData.
 */
package com.seltenia.whistleit.rainmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** Launches the login screen, fills the form, taps Login and runs the request to its end. */
	static LoginActivity signIn(String user, String pass) {
		// The AsyncTask executor is swapped for a paused one before the click. The login request's
		// background work then waits in the queue until runAll.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(pass);
		activity.findViewById(R.id.btnLogin).performClick();
		// Runs the queued request on this thread as a real HTTP call, so the server must be
		// listening, or be gone on purpose.
		executor.runAll();
		// Drains the main looper so that work posted back to the UI thread has run before anything
		// is asserted. That work includes dismissing the spinner, showing the result dialog and
		// starting the next activity.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String shownMessage() {
		// Fails the test unless the latest dialog is still showing, then returns its message text.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void launchShowsTheLoginForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int id : new int[] { R.id.username, R.id.password, R.id.btnLogin, R.id.btnNeedAccount })
			assertTrue(activity.findViewById(id).isShown());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void storedSessionSkipsTheForm() {
		// Saved before the build, so the launch already finds a session.
		LoginActivity.saveData(RuntimeEnvironment.getApplication(), "SID", "s-1");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("s-1", next.getStringExtra("replyid"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void needAccountOpensThePortalSite() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.btnNeedAccount).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(Uri.parse("https://portal.example"), next.getData());
	}

	@Test
	public void signInAgainstThePortal() throws Exception {
		// The account's user name and password hold characters with form-encoding meaning ('&',
		// '=', space) and a non-ASCII letter.
		PortalStub portal = new PortalStub(Map.of("a&b", "p=1 ü"));
		Constants.URL_LOGIN = portal.base() + "RainMaker/tablet_login.ashx";
		try {
			// Same user, wrong password: the server replies "denied", so no activity starts and
			// "SID" stays empty.
			LoginActivity denied = signIn("a&b", "p=2 ü");
			assertEquals("Login information is incorrect. Please try again.", shownMessage());
			assertNull(shadowOf(denied).getNextStartedActivity());
			assertEquals("", LoginActivity.loadData(denied, "SID"));

			// '&', '=' and 'ü' only arrive whole when the form body is URL-encoded as UTF-8.
			LoginActivity activity = signIn("a&b", "p=1 ü");
			// The latest dialog after a success is the spinner. It was shown while the request ran
			// and dismissed once the reply came in.
			ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals("Loading ...", shadowOf(spinner).getMessage().toString());
			assertFalse(spinner.isShowing());
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
			String sid = next.getStringExtra("replyid");
			// The session id passed on is one the server issued, and the same value is stored as
			// "SID".
			assertTrue(portal.sessions.contains(sid));
			assertEquals(sid, LoginActivity.loadData(activity, "SID"));
			assertTrue(activity.isFinishing());
		} finally {
			portal.stop();
		}
	}

	@Test
	public void badRepliesAndNoServerShowAnErrorAndStoreNothing() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Status 200 with length -1 sends an empty body. That empty reply gives "Response Data
			// Error."
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/error", exchange -> {
			byte[] page = "Internal Server Error".getBytes();
			exchange.sendResponseHeaders(500, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		Constants.URL_LOGIN = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		signIn("alice", "secret");
		assertEquals("Response Data Error.", shownMessage());

		// The URL now ends in "/error", so the request reaches the more specific context, which
		// replies with status 500.
		Constants.URL_LOGIN += "error";
		LoginActivity activity = signIn("alice", "secret");
		// The server stops after this sign-in. The next sign-in then finds nothing listening and
		// gets the same message as the 500 reply.
		server.stop(0);
		assertEquals("Server connnection failed.", shownMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", LoginActivity.loadData(activity, "SID"));

		signIn("alice", "secret");
		assertEquals("Server connnection failed.", shownMessage());
	}

	@Test
	public void emptyFieldAsksForItAndSendsNothing() {
		signIn("", "secret");
		assertEquals("Please input the UserName", shownMessage());
		signIn("alice", "");
		assertEquals("Please input the Password", shownMessage());
		// No spinner was ever shown, so a blank field stops the request before it starts.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog);
	}
}
