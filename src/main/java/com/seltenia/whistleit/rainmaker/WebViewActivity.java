/*
 * Shows the server's main menu page for a session id in a WebView and lets the user move back,
 * return to the menu, refresh or log out. The id arrives as the "replyid" extra and is put into
 * the menu URL at start and whenever the menu button is pressed. Page-load progress drives a
 * progress bar and, once a load completes, shows the back and menu buttons only when the WebView
 * has history. A long press offers logout, which clears "SID" in the shared preferences and
 * returns to LoginActivity.
 */
package com.seltenia.whistleit.rainmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

public class WebViewActivity extends Activity 
{
	/**
	 * Must match LoginActivity's file name, or logout would not clear the id that screen reads at
	 * startup.
	 */
	private static final String RAINMAKER = "rainmaker";
	WebView 		viewContentWebView;
	Button 			mBtnBack = null;
	Button 			mBtnMenu = null;
	Button 			mBtnRefresh = null;
	
	ProgressBar 	viewContentProgress = null;	

	ProgressDialog	mBaseProgress = null;
	String 			mReplyId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		// Without the extra this is null, and String.format then writes the text "null" into the
		// URL.
		mReplyId = getIntent().getStringExtra("replyid");

		mBtnBack = findViewById(R.id.btnBack);
		mBtnMenu = findViewById(R.id.btnMenu);
		mBtnRefresh = findViewById(R.id.btnRefresh);
		
		viewContentProgress = findViewById(R.id.progress);
		viewContentWebView = findViewById(R.id.webView);
		
		viewContentWebView.setWebViewClient(new WebViewClient() 
		{
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
	            // The base implementation returns false, so links load inside this WebView instead
	            // of being handed to another app.
	            return super.shouldOverrideUrlLoading(view, url);
	        }	        
	    });
		
		viewContentWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				viewContentProgress.setProgress(newProgress);
				// For example, progress 40 shows the bar at 40, and 100 hides it.
				viewContentProgress.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				// Buttons are updated only when a load completes; on the first page canGoBack is
				// false, so both stay invisible.
				if(newProgress == 100)
				{
					if(viewContentWebView.canGoBack()) //web页面前进或后退
					{
						mBtnBack.setVisibility(View.VISIBLE);
						mBtnMenu.setVisibility(View.VISIBLE);
					}
					else
					{
						mBtnBack.setVisibility(View.INVISIBLE);
						mBtnMenu.setVisibility(View.INVISIBLE);
					}
				}
			}
		});	
		
		viewContentWebView.setOnLongClickListener(new View.OnLongClickListener() 
		{
			
			public boolean onLongClick(View v) 
			{
				showYesNoMessage();
				// Returning false leaves the long click unconsumed, so the WebView's own
				// long-press handling still runs after the dialog is requested.
				return false;
			}
		});
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				if(viewContentWebView.canGoBack()) //web页面前进或后退
				{
					viewContentWebView.goBack();
				}
				else
				{
					// With no history this button behaves like system back and closes the screen.
					finish();
				}
			}
		});
		
		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// Loads the menu page with the same session id; navigating this way adds a history
				// entry, which makes back available afterwards.
				String url = String.format(Constants.URL_MOVEPAGE, mReplyId);
				viewContentWebView.loadUrl(url);
			}
		});
		
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				viewContentWebView.reload();
			}
		});
		
		// Settings are applied before the first loadUrl, so the initial page already uses them.
		viewContentWebView.getSettings().setJavaScriptEnabled(true);
		// Lets the WebView honour the page's viewport meta tag instead of using a viewport that
		// matches the device width.
		viewContentWebView.getSettings().setUseWideViewPort(true);
		
		String url = String.format(Constants.URL_MOVEPAGE, mReplyId);
		viewContentWebView.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back steps through the page history first and closes the screen only when none is left.
		if(viewContentWebView.canGoBack()) //web页面前进或后退
		{
			viewContentWebView.goBack();
		}
		else
		{
			finish();
		}
	}
	
	public void showMessage(String title, String msg, String btntext)
	{
		AlertDialog.Builder builder;
		
		if(this.getParent()== null)
			builder = new AlertDialog.Builder(this);
		else
			builder = new AlertDialog.Builder(this.getParent());

		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(btntext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
				
		Dialog dialog = builder.create();
		dialog.show();		
	}
	
	public void showProgressDialog(String msg)
	{
		if(mBaseProgress == null)
		{
			mBaseProgress = new ProgressDialog(this.getParent() == null ? this : this.getParent());
			mBaseProgress.setMessage(msg);
			mBaseProgress.setIndeterminate(true);
			mBaseProgress.setCancelable(false);
		}
		
		mBaseProgress.show();
	}
	
	public void hideProgressDialog()
	{
		if(mBaseProgress != null && mBaseProgress.isShowing())
		{
			mBaseProgress.dismiss();
			mBaseProgress = null;
		}
	}
	
	public void showYesNoMessage()
	{
		new AlertDialog.Builder(this)
         .setTitle(R.string.app_name)
         .setMessage("Do you want to logout?")
         .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) 
             {
            	 // Only the Yes button clears the session; No just dismisses the dialog.
            	 showLoginView();
             }
         })
         .setNegativeButton("No", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 dialog.dismiss();
             }
         })
         .create().show();		
	}

	private void showLoginView()
	{
		// An empty string is stored rather than removing the key; LoginActivity treats a
		// zero-length value as logged out either way.
		saveData(this, "SID", "");
		Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
		// LoginActivity finished itself before opening this screen, so this usually starts a new
		// instance, which then reads the cleared id.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		finish(); // and close this activity
	}
	
	public static void saveData(Context context, String itemName, String itemValue)
	{
	    SharedPreferences.Editor spe = context.getSharedPreferences(RAINMAKER, Context.MODE_PRIVATE).edit();

	    spe.putString(itemName, itemValue);

	    // Written synchronously, so the value is cleared before LoginActivity's onCreate loads it.
	    spe.commit();
	    
	    String msg = String.format("Saved data: %s = %s", itemName, itemValue);
	    Log.d("SharedPreference", msg);
	}
	
	/**
	 * Screen width as a percentage of a 768-pixel reference, truncated: a width of 1536 gives 200
	 * and a width of 480 gives 62.
	 */
	private int getScale()
	{
		int PIC_WIDTH = 768;
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		
		return (int) (width / (double) PIC_WIDTH * 100d);
	}
}
