/*
 * Runs the game activity: native libraries load at class initialisation, and onCreate reads an
 * authorisation URL from manifest meta-data and checks it on a background thread. A denial goes to
 * a main-thread Handler that shows a dialog whose button ends the process and queues a message
 * that ends it anyway after 10 seconds. exit closes the game on the UI thread, optionally after
 * confirmation.
 */
package org.elmetra.empireswarTV.ali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.elmetra.lib.GameActivity;

@SuppressLint("HandlerLeak")
public class EmpiresWarActivity extends GameActivity {
	public static final int MESSAGE_ACCESS_DENIED = 0;
	public static final int MESSAGE_QUIT = 1;
	
	static {
		// Runs once when the class initialises, before onCreate; a library that cannot be found
		// throws UnsatisfiedLinkError and the class fails to load.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("openal");
		System.loadLibrary("OgreMain");
		System.loadLibrary("hge");
		System.loadLibrary("MyGUIEngine");
		System.loadLibrary("appWindow");
	}
	
	private String mAuthUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		try {
			ApplicationInfo info  = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			// If metaData is null, the caught exception leaves mAuthUrl empty; checkAuth then
			// builds a URL with no protocol, which throws and counts as allowed.
			mAuthUrl = info.metaData.getString("versionauthurl");
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// Network I/O cannot run on the main thread, so the check runs here and only a denial is
		// sent to mHandler.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(!checkAuth()){
					Message msg = mHandler.obtainMessage(MESSAGE_ACCESS_DENIED);
					mHandler.sendMessage(msg);		
				}
			}
		}).start();
		
	}
	
	
	/**
	 * Created while the activity is constructed on the main thread, so it exists before onCreate
	 * starts the check, and handleMessage runs where dialogs can be shown.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what){
			case MESSAGE_ACCESS_DENIED:
				{
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(EmpiresWarActivity.this);
				dlgBuilder.setTitle(R.string.app_name);
				dlgBuilder.setIcon(R.drawable.ic_launcher_h);
				dlgBuilder.setMessage(R.string.txt_access_denied);
				dlgBuilder.setPositiveButton(R.string.txt_exit_game, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						EmpiresWarActivity.this.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				dlgBuilder.create().show();
				// quit on its own if the user does not respond
				Message message = mHandler.obtainMessage(MESSAGE_QUIT);
				// 10*1000 ms is 10 seconds; the dialog button and this message both finish and
				// kill the process, whichever comes first.
				mHandler.sendMessageDelayed(message, 10*1000);
				}
				break;
			case MESSAGE_QUIT:
				EmpiresWarActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			default:
				break;
			}
		};
	};
	
	
	private boolean checkAuth(){
		HttpURLConnection conn = null;
		InputStreamReader reader = null;
		try {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Without an active network the check is skipped and access is allowed.
			if (ni == null || !ni.isAvailable()){
				return true;
			}
			
			try {
				// The model is URL-encoded as UTF-8, so a model named Box 3 is sent as Box+3.
				URL url = new URL(mAuthUrl + "?device_model=" + URLEncoder.encode(Build.MODEL, "utf-8"));
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				reader = new InputStreamReader(conn.getInputStream());

				BufferedReader streamReader = new BufferedReader(reader);
				StringBuffer responseStrBuilder = new StringBuffer();

				String inputStr;
				// readLine drops line breaks, so the JSON is parsed from one joined string.
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);

				try {
					JSONObject jsonObj = new JSONObject(
							responseStrBuilder.toString());
					// Only a parsed status of 0 grants access; any other number denies it. A
					// missing or non-numeric status throws JSONException and falls through to
					// true, as do connection and read errors.
					return jsonObj.getInt("status") == 0;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}finally {
			if (conn != null)
				conn.disconnect();
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void exit(final boolean bConfirm){
		final Activity activity = this;
		// View.post runs the block on the UI thread, where the dialog must be built, whichever
		// thread calls exit.
		getGameView().getGLView().post(new Runnable(){
			public void run() {
				if (bConfirm){
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
					dlgBuilder.setTitle(R.string.txt_exit_title);
					dlgBuilder.setMessage(R.string.txt_exit_message);
					dlgBuilder.setIcon(R.drawable.ic_launcher_h);
					dlgBuilder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which) {
							EmpiresWarActivity.this.finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}					
					});
					// Cancel only dismisses the dialog and the game keeps running.
					dlgBuilder.setNegativeButton(R.string.txt_cancle, new DialogInterface.OnClickListener() {	
						public void onClick(DialogInterface dlg, int which) {	
						}
					});
					dlgBuilder.create().show();
				}else{
					EmpiresWarActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}				
			}		
		});	
	}
	
}
