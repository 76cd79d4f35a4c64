/*
 * Shows an update screen that downloads a new APK and hands it to the system installer. onCreate
 * reads the target version code, name and download URL from the launching intent and a channel
 * from manifest metadata. It then builds the request URL and starts an HttpDownload with this
 * activity as its callback. Each download callback reposts its work through runOnUiThread, so
 * setupUI only ever runs on the UI thread. setupUI lays out the background, progress bar and texts
 * from a 512x512 design grid. It runs again on each progress report. On completion the APK's
 * signatures must equal this app's before the installer is started; otherwise the failure dialog
 * offers only exiting.
 */
package org.elmetra.empireswarTV.ali;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import net.elmetra.http.DownloadCallback;
import net.elmetra.http.HttpDownload;

public class GameUpdateActivity extends Activity implements DownloadCallback
{
	/**
	 * Coordinates in the 512x512 design space of the background image; setupUI multiplies each by
	 * mScaleXY and adds the centred background origin.
	 */
	private static final float BACKGROUND_WIDTH = 512;
	private static final float BACKGROUND_HEIGHT = 512;
	private static final float PROGRESS_POSX = 118;
	private static final float PROGRESS_POSY = 344;
	private static final float PROGRESS_WIDTH = 338;
	private static final float PROGRESS_HEIGHT = 11;
	private static final float PROGRESS_TEXT_POSX = 0;
	private static final float PROGRESS_TEXT_POSY = 305;
	private static final float PROGRESS_TEXT_WIDTH = 512;
	private static final float PROGRESS_TEXT_HEIGHT = 22;
	private static final float VERSION_TEXT_POSX = 323;
	private static final float VERSION_TEXT_POSY = 209;
	private static final float VERSION_TEXT_WIDTH = 96;
	private static final float VERSION_TEXT_HEIGHT = 22;

	/**
	 * The same file name under the app's external downloads directory is used on every run.
	 */
	private static final String LOCAL_FILE_NAME = "install.apk";

	/**
	 * Filled once in onCreate before mScaleXY is derived; setupUI reads widthPixels and
	 * heightPixels from it for centring.
	 */
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	/**
	 * Stays "" when the metadata lookup throws, so the request then carries an empty channel.
	 */
	private String mVersionChannel = "";
	private String mVersionName = "";
	private String mDownloadUrl = "";
	private int mVersionCode = 0;
	private ImageView mBackgroundView = null;
	private ImageView mProgressView = null;
	private TextView mProgressTextView = null;
	private TextView mVersionView = null;
	/**
	 * One uniform factor, so the square design space keeps its aspect ratio and fits inside the
	 * screen.
	 */
	private float mScaleXY = 1;


	private long mLastUpdateTime = 0;
	private long mReadBytes = 0;
	/**
	 * Created and started in onCreate; cancelled in onDestroy and from the exit dialog.
	 */
	private HttpDownload mDownload = null;
	private String mLocalPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, which is why the layout is set
        // only afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Example: on a 1280x720 screen this is min(2.5, 1.40625) = 1.40625, so the 512x512
        // background becomes 720x720 pixels.
        mScaleXY = Math.min(mDisplayMetrics.widthPixels / BACKGROUND_WIDTH, mDisplayMetrics.heightPixels / BACKGROUND_HEIGHT);

        setContentView(R.layout.activity_update);
        
        findViewById(R.id.update_layout).setBackgroundColor(Color.BLACK);
        mBackgroundView = findViewById(R.id.backgroundView);
        
        mProgressView = findViewById(R.id.progressView);
        mProgressTextView = findViewById(R.id.progressTextView);
        mVersionView = findViewById(R.id.versionView);
        // Places every view at 0% before the download reports anything.
        setupUI(0);
        
        try
        {
        	ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        	// If metaData is null the exception is caught and the channel stays ""; if the key is
        	// absent Bundle.getString returns null, which concatenates as "null".
        	mVersionChannel = info.metaData.getString("versionchannel"); 
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
        // Requires the launching intent to carry extras; a missing versionCode reads as 0 and
        // missing strings as null.
        mVersionCode = getIntent().getExtras().getInt("versionCode");
        mVersionName = getIntent().getExtras().getString("versionName");
        mDownloadUrl = getIntent().getExtras().getString("downloadUrl");
        mLocalPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + LOCAL_FILE_NAME;
        // Example: downloadUrl "u", channel "c" and versionCode 12 give
        // "u?channel=c&versioncode=12".
        String remoteUrl = mDownloadUrl + "?channel=" + mVersionChannel + "&versioncode=" + mVersionCode;
        mDownload = new HttpDownload(remoteUrl, mLocalPath, this);
        mDownload.start();        
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig)
    { 
		super.onConfigurationChanged(newConfig); 
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{ 
		} 
		else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{ 
		}	    
    } 
    
    @Override
    protected void onPause()
    {
    	super.onPause();	    
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	updateDownload();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }
    
    @Override
    protected void onDestroy()
    {
    	mDownload.cancel();
    	super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
    	// Returning true consumes Back, so the activity stays open; only the dialog's OK button
    	// ends it.
    	boolean bRet = true;
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    		dlgBuilder.setTitle(R.string.txt_exit_title);
    		dlgBuilder.setMessage(R.string.txt_exit_message);
    		dlgBuilder.setIcon(R.drawable.ic_launcher_h);
    		dlgBuilder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
    		{
	    		@Override
	    		public void onClick(DialogInterface dialog, int which)
	    		{
		    		// Cancels the download, finishes the activity and kills the process, so no
		    		// part of the app keeps running after the user confirms.
		    		mDownload.cancel();
		    		finish();
		    		android.os.Process.killProcess(android.os.Process.myPid());
	    		}
	    	});
    		// The empty listener just lets the button dismiss the dialog and keep the download
    		// going.
    		dlgBuilder.setNegativeButton(R.string.txt_cancle, new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which)
    			{
    			}
    		});
    		AlertDialog dlgAlert = dlgBuilder.create();
    		dlgAlert.show();
    	}
    	else
    	{
    		bRet = super.onKeyDown(keyCode, event);
    	}
		return bRet;
	}  
    
    /**
     * Starts the game activity on top of this one without finishing it.
     */
    public void launchGame()
    {
    	Intent intent = new Intent();
    	intent.setClass(this, EmpiresWarActivity.class);
    	startActivity(intent);
    }
    
    public void updateDownload()
    {
    	
    }
    
    public void setupUI(int progress)
    {
    	// Centring example at 1280x720 with scale 1.40625: nW = nH = 720, nX = (1280 - 720) / 2 =
    	// 280, nY = 0.
    	int nW = (int)(BACKGROUND_WIDTH * mScaleXY);
    	int nH = (int)(BACKGROUND_HEIGHT * mScaleXY);
    	int nX = (mDisplayMetrics.widthPixels - nW) / 2;
    	int nY = (mDisplayMetrics.heightPixels - nH) / 2;
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(nW, nH, nX, nY);
		mBackgroundView.setLayoutParams(layoutParams);  

    	// Width grows with progress; at 50% on that screen ceil(338 * 1.40625 * 50 / 100) =
    	// ceil(237.66) = 238, height ceil(15.47) = 16, x = 166 + 280, y = 484 + 0.
    	int nW0 = (int)Math.ceil(PROGRESS_WIDTH * mScaleXY * progress / 100);
    	int nH0 = (int)Math.ceil(PROGRESS_HEIGHT * mScaleXY);
    	int nX0 = (int)Math.ceil(PROGRESS_POSX * mScaleXY) + nX;
    	int nY0 = (int)Math.ceil(PROGRESS_POSY * mScaleXY) + nY;
		AbsoluteLayout.LayoutParams layoutParams1 = new AbsoluteLayout.LayoutParams(nW0, nH0, nX0, nY0);
		mProgressView.setLayoutParams(layoutParams1);  

    	// The text strip spans the whole background width so the label can sit centred across it.
    	nW0 = (int)Math.ceil(PROGRESS_TEXT_WIDTH * mScaleXY);
    	nH0 = (int)Math.ceil(PROGRESS_TEXT_HEIGHT * mScaleXY);
    	nX0 = (int)Math.ceil(PROGRESS_TEXT_POSX * mScaleXY) + nX;
    	nY0 = (int)Math.ceil(PROGRESS_TEXT_POSY * mScaleXY) + nY;
		AbsoluteLayout.LayoutParams layoutParams2 = new AbsoluteLayout.LayoutParams(nW0, nH0, nX0, nY0);
		// The next call replaces this text, so the label shows the localized progress string
		// followed by the percent.
		mProgressTextView.setText(progress + "%");
		mProgressTextView.setText(getString(R.string.txt_progress) + progress + "%");
		mProgressTextView.setLayoutParams(layoutParams2);
		
    	nW0 = (int)Math.ceil(VERSION_TEXT_WIDTH * mScaleXY);
    	nH0 = (int)Math.ceil(VERSION_TEXT_HEIGHT * mScaleXY);
    	nX0 = (int)Math.ceil(VERSION_TEXT_POSX * mScaleXY) + nX;
    	nY0 = (int)Math.ceil(VERSION_TEXT_POSY * mScaleXY) + nY;
		AbsoluteLayout.LayoutParams layoutParams3 = new AbsoluteLayout.LayoutParams(nW0, nH0, nX0, nY0);
		// Version name comes from the launching intent and is rewritten on every layout pass.
		mVersionView.setText(mVersionName);
		mVersionView.setLayoutParams(layoutParams3);
    }

	@Override
	public void downloadBegin(int totalLength)
	{
		// Resets the bar to 0% when the transfer starts; totalLength is not used here.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
		    	setupUI(0);
			}
		});    	
	}
	@Override
	public void downloadFailed()
	{
		// Also reached from downloadFinished on a signature mismatch; runOnUiThread then runs the
		// block at once because that caller is already on the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(GameUpdateActivity.this);
		        dlgBuilder.setTitle(R.string.txt_download_fail_title);
		        dlgBuilder.setMessage(R.string.txt_download_failed);
		        dlgBuilder.setIcon(R.drawable.ic_launcher_h);
		        // The dialog has only an exit button, so after a failure the app can only close.
		        dlgBuilder.setPositiveButton(R.string.txt_exit_game, new DialogInterface.OnClickListener()
		        {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which)
		    		{
		    			finish();
		    			android.os.Process.killProcess(android.os.Process.myPid());
		    		}
		    	});
		        AlertDialog dlgAlert = dlgBuilder.create();
		        dlgAlert.show();
			}
		});    	
	}
	@Override
	public void downloadFinished(int totalLength)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
		    	// Shows 100% before the signature check, so a mismatch leaves a full bar behind
		    	// the failure dialog.
		    	setupUI(100);
				if(!hasOwnSignature(mLocalPath))
				{
					downloadFailed();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file URI with the APK MIME type lets the system package installer take the
				// download.
				intent.setDataAndType(Uri.parse("file://" + mLocalPath), "application/vnd.android.package-archive");
				startActivity(intent);
				// This app ends right after handing the file to the installer activity.
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
	/**
	 * Compares signature sets, so order and duplicates do not matter. An archive signed with {A}
	 * matches an app signed with {A}, while {A, B} against {A} does not. It returns false for an
	 * unreadable archive, an empty signature list or any exception.
	 */
	private boolean hasOwnSignature(String apkPath)
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0 || ownInfo.signatures == null)
			{
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(ownInfo.signatures)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public void downloadProgress(final int readLength, final int totalLength)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Percent is computed in float and truncated; 1500 of 4000 bytes gives 37.5, which
				// becomes 37.
				setupUI((int)(readLength * 100.0f / totalLength));
			}
		});
	}
}
