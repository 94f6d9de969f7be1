/*
 * Holds the message codes the background login task sends to its UI-thread handler, plus static,
 * reassignable display, timeout and endpoint settings.
 */
package com.seltenia.whistleit.rainmaker;

public class Constants 
{
	public final static int MSG_CONNECTIONERROR = 0;
	public final static int MSG_DATAERROR = 1;
	public final static int MSG_PARSINGSUCCESS = 2;
	public final static int MSG_PARSINGFAIL = 3;
	
	public static int displayWidth = 320;
	public static int displayHeight = 480;
	
	public static float fDensity = 1.0f;
	
	public static int TIMEOUT = 10000;
	
	public static String URL_LOGIN = "https://portal.example/RainMaker/tablet_login.ashx";
	/**
	 * String.format fills the %s placeholder with the session id taken from the login reply.
	 */
	public static String URL_MOVEPAGE = "https://portal.example/RainMaker/Tablet_MainMenu.aspx?sid=%s";
	
}
