package com.seltenia.whistleit.rainmaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalStub;

/**
 * The start: runs the app as Android would, in Robolectric, against the portal stand-in with the
 * accounts of stubs/accounts.properties, signs in with -Dlogin.user and -Dlogin.pass and prints the
 * screen it ends on. Not a test: `mvn -B test -Dtest=StartApp -Dlogin.user=... -Dlogin.pass=...`
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Properties accounts = new Properties();
		try (Reader in = new FileReader("stubs/accounts.properties")) {
			accounts.load(in);
		}
		PortalStub portal = new PortalStub(accounts);
		Constants.URL_LOGIN = portal.base() + "RainMaker/tablet_login.ashx";
		Constants.URL_MOVEPAGE = portal.base() + "RainMaker/Tablet_MainMenu.aspx?sid=%s";
		try {
			LoginActivity login = LoginActivityTest.signIn(System.getProperty("login.user", ""), System.getProperty("login.pass", ""));
			Intent next = shadowOf(login).getNextStartedActivity();
			if (next == null) {
				System.out.println("LoginActivity, dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			} else {
				WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
				WebView view = web.findViewById(R.id.webView);
				System.out.println("WebViewActivity, session " + next.getStringExtra("replyid") + ", loaded " + shadowOf(view).getLastLoadedUrl());
			}
		} finally {
			portal.stop();
		}
	}
}
