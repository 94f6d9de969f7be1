/*
 * Collects a username and password, posts them form-encoded to the login endpoint on a background
 * AsyncTask, and reports the outcome to a main-thread Handler using one of the Constants message
 * codes. The handler hides the spinner and either shows an error or, for any reply other than
 * "denied", stores the reply as "SID" in private preferences and opens WebViewActivity with it. At
 * startup a non-empty stored "SID" skips the form and goes straight to the web view. The reply
 * travels from task to handler through the shared mReplyId field.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {
	
	/**
	 * Preferences file name; WebViewActivity writes the same file, so clearing "SID" there is what
	 * makes this screen show the form again.
	 */
	private static final String RAINMAKER = "rainmaker";
	
	EditText mUsername = null;
	EditText mPassword = null;
	
	Button mBtnLogin = null;
	Button mBtnNeedAccount = null;
	
	ProgressDialog	mBaseProgress = null;
	
	SigninTask mSigninThread = null;
	/**
	 * Session id, filled either from preferences at startup or from the server reply, then passed
	 * on as the "replyid" extra.
	 */
	String mReplyId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mUsername = findViewById(R.id.username); 

		mPassword = findViewById(R.id.password);
		
		mBtnLogin = findViewById(R.id.btnLogin);

		mBtnNeedAccount = findViewById(R.id.btnNeedAccount);		

		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// Only emptiness is checked, so whitespace-only input passes and is sent to the
				// server.
				if(mUsername.getText().toString().length() == 0)
				{
					showMessage("RainMaker", "Please input the UserName", "Ok");
				}
				else if(mPassword.getText().toString().length() == 0)
				{
					showMessage("RainMaker", "Please input the Password", "Ok");
				}
				else
				{
					// Shown before the task starts; both the handler and onPostExecute hide it,
					// and hideProgressDialog tolerates being called twice.
					showProgressDialog("Loading ...");
					mSigninThread = new SigninTask();
					// doInBackground ignores this argument and reads the endpoint and the text
					// fields directly.
					mSigninThread.execute("");				
				}
			}
		});
		
		mBtnNeedAccount.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://portal.example"));
				startActivity(myIntent);				
			}
		});
		
		// loadData returns "" when the key is absent, so a first launch falls through to the login
		// form.
		String replyid = loadData(this, "SID");
		
		if(replyid.length() != 0)
		{
			mReplyId = replyid;
			showWebView();
		}
	}
	
	private void showWebView()
	{
		Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
		intent.putExtra("replyid", mReplyId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Finishing removes the login screen from the back stack, so leaving the web view does not
		// return here.
		finish();

	}
	
	public void showMessage(String title, String msg, String btntext)
	{
		AlertDialog.Builder builder;
		
		// When this activity is embedded in a parent, the dialog is built against the parent's
		// context.
		if(this.getParent() == null)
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
		// An existing dialog is reused as is, so the message only takes effect when a new dialog
		// is created.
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
			// Clearing the reference lets the next showProgressDialog build a new dialog with its
			// own message; a dialog that is not showing is kept.
			mBaseProgress = null;
		}
	}
	
	public static void saveData(Context context, String itemName, String itemValue)
	{
	    SharedPreferences.Editor spe = context.getSharedPreferences(RAINMAKER, Context.MODE_PRIVATE).edit();

	    spe.putString(itemName, itemValue);

	    // commit writes synchronously, so the value is stored before showWebView starts the next
	    // screen.
	    spe.commit();
	    
	    // The stored value may be a session id, so only the key is logged
	    String msg = String.format("Saved data: %s", itemName);
	    Log.d("SharedPreference", msg);
	}
	
	public static String loadData(Context context, String itemName)
	{
	    SharedPreferences preferences = context.getSharedPreferences(RAINMAKER, Context.MODE_PRIVATE);

	    // A missing key yields "" rather than null, which lets callers test length() safely.
	    String itemValue = preferences.getString(itemName, "");
	    
	    String msg = String.format("Load data: %s", itemName);
	    Log.d("SharedPreference", msg);
	    
	    return itemValue;
	}
	
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread, where dialogs may be
	 * shown, even though the task sends from a background thread.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Hidden first for every outcome, including codes that match no case.
			hideProgressDialog();

			switch(msg.what)
			{
			case Constants.MSG_CONNECTIONERROR:
				{
					showMessage("RainMaker", "Server connnection failed.", "Ok");
				}
				break;
			case Constants.MSG_DATAERROR:
				{
					showMessage("RainMaker", "Response Data Error.", "Ok");
				}
				break;
			case Constants.MSG_PARSINGSUCCESS:
				{
					// The server replies "denied" for bad credentials, otherwise with the session id
					if(mReplyId.equals("denied"))
					{
						showMessage("RainMaker", "Login information is incorrect. Please try again.", "Ok");
					}
					else
					{
						// Saved before navigating, so the next launch skips the form through the
						// check in onCreate.
						saveData(LoginActivity.this, "SID", mReplyId);					
						showWebView();
					}
					
					
				}
				break;
			case Constants.MSG_PARSINGFAIL:
				{
					showMessage("RainMaker", "Response Data Error.", "Ok");
				}
				break;
			}			
		}
	};	
	
	public class SigninTask extends AsyncTask<String, String, String>{
		
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... url) 
		{
			// A new client is made for each attempt and its connections are shut down in the
			// finally block.
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(Constants.URL_LOGIN);
 
			try
			{
				// Both fields are URL-encoded as UTF-8, so a password such as "a&b" is sent as
				// "a%26b" and cannot split the form into extra fields.
				StringEntity se = new StringEntity(String.format("user=%s&pass=%s", URLEncoder.encode(mUsername.getText().toString(), "UTF-8"), URLEncoder.encode(mPassword.getText().toString(), "UTF-8")), "UTF-8");
				se.setContentType("application/x-www-form-urlencoded");
				httppost.setEntity(se);

				HttpResponse response = httpclient.execute(httppost);
				
				// An error status carries an error page, not a session id.
				if(response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					mHandler.sendEmptyMessage(Constants.MSG_CONNECTIONERROR);
				}
				else
				{
					// Get the response
					HttpEntity resentity = response.getEntity();
					String responseText = EntityUtils.toString(resentity);
					// Only an empty body is a data error; any other text, including "denied", goes
					// to the success code, and the handler tells the two apart.
					if(responseText.equals(""))
					{
						mHandler.sendEmptyMessage(Constants.MSG_DATAERROR);
					}
					else 
					{
						// Assigned before the message is sent, so the handler reads this reply
						// when it processes MSG_PARSINGSUCCESS.
						mReplyId = responseText;
						Log.d("Response", "Reply received");
					    mHandler.sendEmptyMessage(Constants.MSG_PARSINGSUCCESS);
					}
				}
			}
			catch (ClientProtocolException e)
			{
				// A protocol failure posts no message; onPostExecute still hides the spinner.
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				// Network failures such as timeouts or unreachable hosts arrive here as
				// IOException and show the connection error.
				mHandler.sendEmptyMessage(Constants.MSG_CONNECTIONERROR);
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
			
			// The result is never used; onPostExecute ignores its argument.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... args) 
		{	
			
		}

		@Override
		protected void onPostExecute(String unused) 
		{
			// The handler's message is queued before this callback, so the dialog is normally
			// hidden already and this call then does nothing.
			hideProgressDialog();
		}
	    
	    @Override
	    protected void onCancelled() 
	    {
			super.onCancelled();
			
			hideProgressDialog();
	    }
	};
}
