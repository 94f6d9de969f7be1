/*
 * Robolectric tests for the web screen that LoginActivity opens for the stored session "s-1".
 * ShadowWebView loads nothing, so the tests act as the engine. They push history entries, call the
 * chrome client's progress callback and invoke the long-click listener directly. The tests then
 * check loadUrl, reload and goBack calls, the visibility of the back and menu buttons, and the
 * logout dialog.
 */
package com.seltenia.whistleit.rainmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * Computed once when the class loads. A later change to Constants.URL_MOVEPAGE does not reach
	 * MENU.
	 */
	private static final String MENU = String.format(Constants.URL_MOVEPAGE, "s-1");
	private static final String PAGE_2 = MENU + "&page=2";

	/** Opens the web view with the intent that LoginActivity sends for the stored session "s-1". */
	private static WebViewActivity open() {
		LoginActivity.saveData(RuntimeEnvironment.getApplication(), "SID", "s-1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent intent = shadowOf(login).getNextStartedActivity();
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The loaded menu is the first page of the history that the real web view keeps.
		shadowOf(webView(activity)).pushEntryToHistory(MENU);
		return activity;
	}

	private static WebView webView(WebViewActivity activity) {
		return activity.findViewById(R.id.webView);
	}

	/** The menu's link to page 2 followed. */
	private static void followLink(WebView web) {
		// A second entry makes going back possible.
		shadowOf(web).pushEntryToHistory(PAGE_2);
	}

	/** The web view's engine hands a long press to the view's long-click listener. */
	private static void longPress(WebView web) {
		// Calls the listener that the activity set on the view, as a press would.
		shadowOf(web).getOnLongClickListener().onLongClick(web);
	}

	@Test
	public void loadsTheMenuAndFollowsItsProgress() {
		WebViewActivity activity = open();
		WebView web = webView(activity);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(MENU, shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getUseWideViewPort());

		ProgressBar progress = activity.findViewById(R.id.progress);
		View back = activity.findViewById(R.id.btnBack);
		View menu = activity.findViewById(R.id.btnMenu);
		WebChromeClient chrome = shadow.getWebChromeClient();
		// Progress 40 shows the bar at 40. Progress 100 hides the bar, and the buttons stay
		// invisible with one page in history.
		chrome.onProgressChanged(web, 40);
		assertEquals(40, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		chrome.onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(View.INVISIBLE, menu.getVisibility());

		followLink(web);
		// Button visibility is worked out again when loading completes. After the link, the next
		// 100 shows both buttons.
		chrome.onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void backGoesBackInHistoryOrClosesOnTheFirstPage() {
		WebViewActivity activity = open();
		WebView web = webView(activity);
		View back = activity.findViewById(R.id.btnBack);
		// Trace: link (2 pages), Back (1), link (2), system back (1) gives two goBack calls. A
		// third press, on the first page, finishes the activity instead.
		followLink(web);
		back.performClick();
		followLink(web);
		activity.onBackPressed();
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		back.performClick();
		assertTrue(activity.isFinishing());

		// A fresh screen has only the menu in history, so the system back finishes it at once.
		WebViewActivity other = open();
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void menuLoadsTheMenuPageAgain() {
		WebViewActivity activity = open();
		// Loaded directly, with no history entry. The menu button still loads MENU again.
		webView(activity).loadUrl(PAGE_2);
		activity.findViewById(R.id.btnMenu).performClick();
		assertEquals(MENU, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsThePage() {
		WebViewActivity activity = open();
		activity.findViewById(R.id.btnRefresh).performClick();
		assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
	}

	@Test
	public void longPressAsksToLogout() {
		WebViewActivity activity = open();
		longPress(webView(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to logout?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal after the button click run before its effects are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertEquals("s-1", LoginActivity.loadData(activity, "SID"));

		longPress(webView(activity));
		// Confirming clears "SID", starts LoginActivity and finishes this screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", LoginActivity.loadData(activity, "SID"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
