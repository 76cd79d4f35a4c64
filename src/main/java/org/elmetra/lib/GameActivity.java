/*
 * Runs the game as a full-screen landscape activity whose content is a GameView, and forwards
 * sensor readings and the pause and resume lifecycle to that view's GL view and to registered
 * payment objects. onCreate builds the view, registers four sensors and publishes the instance
 * through a static singleton; onPause unregisters the sensors and onResume registers them again.
 * onStart sends a device report and a login report, and onStop sends a logout report, waits for
 * the latest post thread and then ends the whole process. Each report is an XML fragment that
 * statistics wraps in a message signed with MD5 check codes built from manifest metadata and the
 * device ID, then posts on a background thread.
 */
package org.elmetra.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elmetra.lib.payment.GamePayment;
import org.elmetra.lib.payment.PaymentCallback;
import org.elmetra.lib.payment.PaymentLetv;

public class GameActivity extends Activity implements SensorEventListener, PaymentCallback {
	/**
	 * Assigned only at the end of onCreate and never cleared, so it is null until the first
	 * onCreate finishes and then points at the most recently created instance.
	 */
	private static GameActivity		msSingleton = null;
	private GameView                mGameView = null;
	private SensorManager			mSensorManager = null;
	/**
	 * Any of these four may be null when the device lacks that sensor type, because
	 * getDefaultSensor returns null in that case.
	 */
	private Sensor					mAccelerate = null;
	private Sensor					mMagnetic = null;
	private Sensor					mGyro = null;
	private Sensor					mOrientation = null;
	
	/**
	 * Payments from newPayment get onPause and onResume calls only until the first onResume after
	 * they were added, because onResume clears the list.
	 */
	private Vector<GamePayment>     mPayments = new Vector<GamePayment>();
	/**
	 * Holds only the most recently started post thread; each requestPOST call replaces it, so
	 * onStop joins just the last report's thread.
	 */
	private Thread                  mPostThread = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the activity to landscape whatever the device is holding.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which Android enforces by throwing
		// if content was already added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		// FILL_PARENT on both axes with zero margins makes the GameView cover the whole window.
		RelativeLayout.LayoutParams tLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			
		tLayoutParams.setMargins(0, 0, 0, 0);
		mGameView = new GameView(this);
		mGameView.setLayoutParams(tLayoutParams);
		setContentView(mGameView);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerate = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// SENSOR_DELAY_FASTEST delivers events as fast as the hardware allows; each arrives in
		// onSensorChanged and goes on to the GL view.
		mSensorManager.registerListener (this, mAccelerate, SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener (this, mMagnetic, SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener (this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener (this, mOrientation, SensorManager.SENSOR_DELAY_FASTEST);
		
		// Set last, so getSingleton never returns an instance whose view and sensors are not yet
		// set up.
		msSingleton = this;
	}
		
    /**
     * Only the superclass call has an effect here; neither orientation branch does anything.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
            
        if(this.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE)    {
            
        }
        else {
            if(this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
                
            }
        }
    } 
    
	@Override
	public void onSensorChanged(SensorEvent tSensorEvent) {
		// Events that arrive while there is no view or GL view are dropped instead of forwarded.
		if(mGameView != null && mGameView.getGLView() != null)
			mGameView.getGLView().onSensorChanged(tSensorEvent);
	}

	@Override
	public void onAccuracyChanged(Sensor tSensor, int accuracy) {
		if(mGameView != null && mGameView.getGLView() != null)
			mGameView.getGLView().onAccuracyChanged(tSensor, accuracy);
	}
	
    /**
     * Steps run in reverse of onResume: sensors stop first, then payments and the GL view pause,
     * then the superclass. Unlike the sensor callbacks, this requires getGLView() to be non-null.
     */
    protected void onPause() {  	
        mSensorManager.unregisterListener(this, mOrientation);
        mSensorManager.unregisterListener(this, mGyro);
        mSensorManager.unregisterListener(this, mMagnetic);
    	mSensorManager.unregisterListener(this, mAccelerate);
    	
   		for( int i=0; i < mPayments.size(); ++i) {
   			mPayments.get(i).onPause();
    	}
   		
    	mGameView.getGLView().onPause();	
    	
    	super.onPause();
    }

    @Override
    protected void onResume()  {	 
        // The superclass resumes first, then the GL view and any pending payments, and sensors are
        // registered last to mirror onPause.
        super.onResume();  
        
     	mGameView.getGLView().onResume();
     	
    	for( int i=0; i < mPayments.size(); ++i) {
   			mPayments.get(i).onResume();
    	}
    	
    	// After this clear, payments created earlier no longer get lifecycle calls; only ones
    	// created later are reached.
    	mPayments.clear();
        
    	mSensorManager.registerListener (this, mAccelerate, SensorManager.SENSOR_DELAY_FASTEST);
    	mSensorManager.registerListener (this, mMagnetic, SensorManager.SENSOR_DELAY_FASTEST);
    	mSensorManager.registerListener (this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
    	mSensorManager.registerListener (this, mOrientation, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
    	// Both reports start their own post thread, so afterwards mPostThread refers to the login
    	// thread.
    	statisticsDevice();
    	statisticsLogin();
    }

    @Override
    protected void onStop()
    {   
        super.onStop();

        // The logout report is sent, and waited for, before finish() and killProcess, which end
        // the activity and the whole process as soon as it stops.
        statisticsLogout();
        // mPostThread is the logout thread only if statistics reached requestPOST; if it failed
        // earlier, this joins an older thread or none at all.
        if (mPostThread != null) {
        	try {
        		// Blocks the main thread while the logout request connects and reads, each limited
        		// to 5000 ms by requestPOST.
        		mPostThread.join();
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
        
        // Killing the process on every stop means onRestart can never run afterwards in this
        // process; a return to the game starts a fresh process and a new onCreate.
        finish();  
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
    
    @Override
    protected void onRestart()
    {   
        super.onRestart();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
        // The same finish and process kill as onStop, for the case where the activity is
        // destroyed.
        finish();  
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
    	return super.onKeyUp(keyCode, msg);
    }
  
    public GameView                 getGameView() {
    	return mGameView;
    }    
    
    public void                     exit(boolean confirm) {
    	
    }
    
    /**
     * Returns the manifest version code as a decimal string, or "0" if the package lookup throws.
     */
    public String                   getVersionCode() {
    	int versionCode = 0;
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            
        } catch (Exception e){  
            e.printStackTrace();
        }
        return versionCode + "";
    }
    
    /**
     * Returns an empty string if the package lookup throws.
     */
    public String                   getVersionName() {
    	String versionName = "";
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e){  
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
     * Reads the "versionchannel" manifest meta-data entry. If the application has no meta-data
     * bundle, the resulting exception is caught and an empty string is returned.
     */
    public String                   getVersionChannel() {
    	String versionChannel = "";
        try {
        	ApplicationInfo appInfo = this.getPackageManager()
        		       .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        	versionChannel = appInfo.metaData.getString("versionchannel");
        } catch (Exception e){  
            e.printStackTrace();
        }
        return versionChannel;
    }

    /**
     * This value is the device_id tag in every report, the mac field of every message, and part of
     * the check code.
     */
    public String					getDeviceID() {
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	String deviceId = null;
    	int phoneType = tm.getPhoneType();
    	// A device without a telephony radio reports PHONE_TYPE_NONE and uses the Settings
    	// ANDROID_ID; any other phone type uses TelephonyManager.getDeviceId().
    	if(phoneType == TelephonyManager.PHONE_TYPE_NONE){
    		deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    	}else{
    		deviceId = tm.getDeviceId();
    	}
    	return deviceId;    	
    }
    
    /**
     * Each hardware probe below has its own try, so a failing probe just omits its tag. The
     * telephony, display, storage and sensor lines sit only in the outer try, so a failure there
     * means no report is sent at all.
     */
    public void						statisticsDevice() {
    	try {
    		// Indexed by the value getNetworkType returns, so the order of the names must follow
    		// those constants.
    		final String NETWORK_TYPE[] = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT",
    										"HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP"};
    		final String PHONE_TYPE[] = {"NONE", "GSM", "CDMA", "SIP"};
    		
        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        	WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        	SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        	DisplayMetrics outMetrics = new DisplayMetrics();
        	// Fills outMetrics with the default display's pixel size, used for the screen tags
        	// below.
        	wm.getDefaultDisplay().getMetrics(outMetrics);
        	
        	String strXML = "";
        	strXML += "<device_id>" + getDeviceID() + "</device_id>\n";
        	
        	strXML += "<manufacturer>" + Build.MANUFACTURER + "</manufacturer>\n";//制造商
        	strXML += "<device_model>" + Build.MODEL + "</device_model>\n";//手机型号
        	
        	// A network type past the table, such as 5G, is reported as UNKNOWN.
        	int nNetworkType = telephonyManager.getNetworkType();
        	strXML += "<network_type>" + NETWORK_TYPE[nNetworkType < NETWORK_TYPE.length ? nNetworkType : 0] + "</network_type>\n";//网络类型
        	
        	// getPhoneType() is used directly as an index; a phone type above 3 would throw, and the
        	// outer catch would then drop the whole report.
        	strXML += "<phone_type>" + PHONE_TYPE[telephonyManager.getPhoneType()] + "</phone_type>\n";//手机类型
        	// Values concatenated into the XML become the text "null" when a getter returns null,
        	// which can happen for the line number.
        	strXML += "<phone_imei>" + telephonyManager.getDeviceId() + "</phone_imei>\n";//手机IMEI
        	strXML += "<phone_number>" + telephonyManager.getLine1Number() + "</phone_number>\n";//手机号
        	strXML += "<phone_service>" + telephonyManager.getNetworkOperatorName() + "</phone_service>\n";//服务提供商

        	strXML += "<system_type>" + "Android" + "</system_type>\n";//系统类型
        	// SDK_INT is the numeric API level, not the release name.
        	strXML += "<system_version>" + Build.VERSION.SDK_INT + "</system_version>\n";//系统版本
       	
    		// 内核版本	
    		{
    			FileReader fr = null;
    			BufferedReader br = null;
    			try {
    				// Taking the first line "Linux version 3.4.0-abc (b@h) ..." as an example, the
    				// text after "version" is trimmed and cut at its first space, giving
    				// "3.4.0-abc". If no space follows, substring(0, -1) throws and the tag is
    				// left out.
    				fr = new FileReader("/proc/version");
    				br = new BufferedReader(fr);
    				String procVersionStr = br.readLine();
    				{
    					int loc1 = procVersionStr.indexOf("version");
    					String s1 = procVersionStr.substring(loc1 + "version".length()).trim();
    					int loc2 =s1.indexOf(" ");	
    					s1 = s1.substring(0, loc2);
        				strXML += "<kernel_version>" + s1 + "</kernel_version>\n";//内核版本
    				}
    			} catch (Exception e){  
    			    e.printStackTrace();
    			} finally {
    				if (br != null)
						try {
							br.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    				if (fr != null)
						try {
							fr.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    			}
    		}
    		
        	strXML += "<screen_width>" + outMetrics.widthPixels + "</screen_width>\n";
        	strXML += "<screen_height>" + outMetrics.heightPixels + "</screen_height>\n"; 
    		
    		// CPU 类型	
    		{
    			FileReader fr = null;
    			BufferedReader br = null;
    			try {
    				fr = new FileReader("/proc/cpuinfo");
    				br = new BufferedReader(fr);
    				String text = br.readLine();
    	    		// The split is on a colon followed by whitespace, with a limit of 2 so that
    	    		// colons inside the value stay in it. "Processor\t: ARMv7 rev 0" gives
    	    		// array[1] = "ARMv7 rev 0". A first line with no such colon leaves one
    	    		// element, and the index error drops only this tag.
    	    		String[] array = text.split(":\\s+", 2);
        			strXML += "<cpu_name>" + array[1] + "</cpu_name>\n";//cpu型号
    			} catch (Exception e){  
    			    e.printStackTrace();
    			} finally {
    				if (br != null)
						try {
							br.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    				if (fr != null)
						try {
							fr.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    			}
    		}
    		
    		//Max freq    		
    		{
    			FileReader fr = null;
    			BufferedReader br = null;
    			try {
    				fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    				br = new BufferedReader(fr);
    				String text = br.readLine().trim();
        			// cpufreq files hold kilohertz, so dividing by 1,000,000 gives GHz. For
        			// example, 1512000 becomes 1.512.
        			strXML += "<cpu_max_freq>" + (Integer.parseInt(text) / 1000000.0f) + "</cpu_max_freq>\n";
    			} catch (Exception e){  
    			    e.printStackTrace();
    			} finally {
    				if (br != null)
						try {
							br.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    				if (fr != null)
						try {
							fr.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    			}
    		}
    		
    		//Min freq
    		{
    			FileReader fr = null;
    			BufferedReader br = null;
    			try {
    				fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
    				br = new BufferedReader(fr);
    				String text = br.readLine().trim();
        			// Same kHz-to-GHz conversion as the max frequency; for example, 384000 becomes
        			// 0.384.
        			strXML += "<cpu_min_freq>" + (Integer.parseInt(text) / 1000000.0f) + "</cpu_min_freq>\n";
    			} catch (Exception e){  
    			    e.printStackTrace();
    			} finally {
    				if (br != null)
						try {
							br.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    				if (fr != null)
						try {
							fr.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    			}
    		}
    		
    		//核心数
    		try {
    			// Pattern.matches needs the whole name to match, so cpufreq and cpuidle are
    			// excluded. So is cpu10, which means at most ten cores (cpu0 to cpu9) are counted.
    			class CpuFilter implements FileFilter {

    				@Override

    				public boolean accept(File pathname) {

    					//Check if filename is "cpu", followed by a single digit number
    					if(Pattern.matches("cpu[0-9]", pathname.getName())) {
    						return true;
    					}

    					return false;

    				}      

    			}  

    			//Get directory containing CPU info    
    			File dir = new File("/sys/devices/system/cpu/");    

    			//Filter to only list the devices we care about
    			File[] files = dir.listFiles(new CpuFilter());
    			// listFiles returns null if the directory cannot be listed; the resulting
    			// exception is caught and only this tag is left out.
    			strXML += "<cpu_num_cores>" + files.length + "</cpu_num_cores>\n";
    		} catch (Exception e){  
    		    e.printStackTrace();
    		}     		
    		
    		// 内存大小	
    		{
    			FileReader fr = null;//物理内存
    			BufferedReader br = null;
    			try {
    				fr = new FileReader("/proc/meminfo");
    				br = new BufferedReader(fr);
    				String text = br.readLine().trim();
    				
    	    		// For a first line "MemTotal:   1024000 kB" the text between ':' and the first
    	    		// 'k' is "1024000". That is kilobytes, so multiplying by 0.000001 below gives
    	    		// about 1.024, in decimal gigabytes.
    	    		int loc1 =text.indexOf(":");
    	    		int loc2 =text.indexOf("k");
    	    		text = text.substring(loc1 + 1, loc2);
    	    		text = text.trim();
    	    		
    	    		float size = Float.parseFloat(text);
        			
    	    		size *= 0.000001f;
        			
        			strXML += "<memory_size>" + size + "</memory_size>\n";
    	    		
    			} catch (Exception e){  
    			    e.printStackTrace();
    			} finally {
    				if (br != null)
						try {
							br.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    				if (fr != null)
						try {
							fr.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
    			}
    		}
    		
    		{
    			// 内部存储总空间
    			{
        			StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        			// 每个block的大小
        			long blockSize = sf.getBlockSize();
        			// 总的block数
        			long allBlocks = sf.getBlockCount();
        			
        			// The cast makes the multiplication run in float, giving decimal gigabytes.
        			// For example, 4096-byte blocks × 2,000,000 blocks = 8.192e9 bytes, which
        			// becomes 8.192.
        			float size = (float) blockSize * allBlocks * 0.000000001f;
        			
        			strXML += "<total_internal_storage>" + size + "</total_internal_storage>\n";
    			}
        		
    			// 内部存储可用空间
        		{
        			StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        			// 每个block的大小
        			long blockSize = sf.getBlockSize();
        			// 可用的block数目
        			long availableBlocks = sf.getAvailableBlocks();
        			
        			float avialableSize = (float) blockSize * availableBlocks * 0.000000001f;
        			
        			strXML += "<available_internal_storage>" + avialableSize + "</available_internal_storage>\n";        			
    			}
    		}

       		{
    			// 存储卡总空间
        		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        			StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        			// 获得Sdcard上每个block的SIZE
        			long blockSize = sf.getBlockSize();
        			// 获得Sdcard上总的block数
        			long allBlocks = sf.getBlockCount();
        			
        			float size = (float) blockSize * allBlocks * 0.000000001f;
        			
        			strXML += "<total_external_storage>" + size + "</total_external_storage>\n";
        		}
    		}
    		    		
    		{
    			// 存储卡可用空间
        		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        			StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        			// 获得Sdcard上每个block的SIZE
        			long blockSize = sf.getBlockSize();
        			// 获得Sdcard上可用的block数目
        			long availableBlocks = sf.getAvailableBlocks();
        			float avialableSize = (float) blockSize * availableBlocks * 0.000000001f;
        			
        			strXML += "<available_external_storage>" + avialableSize + "</available_external_storage>\n"; 
        		}
    		}
    		
			// Accelerometer
			if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				strXML += "<sensor_accelerometer>1</sensor_accelerometer>\n";//加速度
			} else {
				strXML += "<sensor_accelerometer>0</sensor_accelerometer>\n";//加速度
			}

			// Ambient temperature(温度)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
				strXML += "<sensor_ambient_temperature>1</sensor_ambient_temperature>\n";
			} else {
				strXML += "<sensor_ambient_temperature>0</sensor_ambient_temperature>\n";
			}

			// Gravity(重力)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
				strXML += "<sensor_gravity>1</sensor_gravity>\n";//重力感应器
			} else {
				strXML += "<sensor_gravity>0</sensor_gravity>\n";//重力感应器
			}

			// Gyroscope(陀螺仪)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
				strXML += "<sensor_gyroscope>1</sensor_gyroscope>\n";//陀螺仪感应器
			} else {
				strXML += "<sensor_gyroscope>0</sensor_gyroscope>\n";//陀螺仪感应器
			}

			// Light(光线)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
				strXML += "<sensor_light>1</sensor_light>\n";
			} else {
				strXML += "<sensor_light>0</sensor_light>\n";
			}
			
			// LinearAcceleration
			if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
				strXML += "<sensor_linear_acceleration>1</sensor_linear_acceleration>\n";
			} else {
				strXML += "<sensor_linear_acceleration>0</sensor_linear_acceleration>\n";
			}

			// Magnetic field(磁场)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
				strXML += "<sensor_magnetic_field>1</sensor_magnetic_field>\n";//磁力感应器
			} else {
				strXML += "<sensor_magnetic_field>0</sensor_magnetic_field>\n";//磁力感应器
			}

			// Orientation(方向)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
				strXML += "<sensor_orientation>1</sensor_orientation>\n";//方向感应器
			} else {
				strXML += "<sensor_orientation>0</sensor_orientation>\n";//方向感应器
			}

			// Pressure(压力)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
				strXML += "<sensor_pressure>1</sensor_pressure>\n";//压力传感器
			} else {
				strXML += "<sensor_pressure>0</sensor_pressure>\n";//压力传感器
			}

			// Proximity sensor(靠近传感器)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
				strXML += "<sensor_proximity>1</sensor_proximity>\n";//接近感应器
			} else {
				strXML += "<sensor_proximity>0</sensor_proximity>\n";//接近感应器
			}

			// Relative humidity(相对湿度)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
				strXML += "<sensor_relative_humidity>1</sensor_relative_humidity>\n";//湿度传感器
			} else {
				strXML += "<sensor_relative_humidity>0</sensor_relative_humidity>\n";//湿度传感器
			}
			
			// Rotation_vector(数字回转仪)
			if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
				strXML += "<sensor_rotation_vector>1</sensor_rotation_vector>\n";//数字回转仪
			} else {
				strXML += "<sensor_rotation_vector>0</sensor_rotation_vector>\n";//数字回转仪
			}
	
    		// Sent as operation "statistics" with action "devicetv"; statistics wraps the fragment
    		// and starts the post.
    		statistics("statistics", "devicetv", strXML);
    		
    	} catch (Exception e){  
    	    e.printStackTrace();
    	}  
	}
	
	/**
	 * Each char is cast to byte, keeping only its low 8 bits. So the digest matches an ASCII
	 * encoding only for characters below 128. For example, 'A' becomes byte 65. Returns an empty
	 * string if the digest cannot be made.
	 */
	public String                   MD5(String str){
		String outStr = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			
			char[] inputCharArray=str.toCharArray();
			byte[] input = new byte[inputCharArray.length];

			for(int i=0; i<inputCharArray.length; ++i) {
				input[i] = (byte)inputCharArray[i];				
			}

			byte[] temp = md5.digest(input);
		      
		    //将md5的每个字节转换成16进制
		    StringBuffer sb = new StringBuffer();
		    for(int offset=0; offset < temp.length; offset++){
		        // Digest bytes are signed, so -1 is shifted to 255 and written "ff". Values below
		        // 16 get a leading zero, so 10 becomes "0a". The result is always 32 lowercase hex
		        // digits.
		        int i = temp[offset];
		        if(i<0){
		          i+=256;
		        }
		        if(i<16){
		           sb.append("0");
		        }
		        sb.append(Integer.toHexString(i));
		    }
			outStr = sb.toString();
		}  catch (Exception e){  
		    e.printStackTrace();
		} 
		return outStr;
	}
	
	/**
	 * The login and logout reports carry only the device_id tag and differ only in their action.
	 */
	public void                   statisticsLogin()  {
		String strXML = "<device_id>" + getDeviceID() + "</device_id>\n";
		statistics("user", "login", strXML);
	}
	
	public void                   statisticsLogout() {
		String strXML = "<device_id>" + getDeviceID() + "</device_id>\n";
		statistics("user", "logout", strXML);					
	}

	/**
	 * Reads the target URL, app key and app ID from manifest meta-data on every call; a missing
	 * meta-data bundle throws and the report is dropped. The key itself is never sent; it only
	 * enters the check code.
	 */
	public void                   statistics(String strOperation, String strAction, String strXML) {
    	try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String actionURL = appInfo.metaData.getString("statisticsurl");
			String key = appInfo.metaData.getString("appkey");
			String appID = appInfo.metaData.getString("appid");
			
			String checkCodeKey = MD5(key + strXML);
			String checkCodeXML = MD5(strXML + appID);
			// The hex digest holds only 0-9 and a-f, so the default locale cannot change the
			// uppercased result.
			checkCodeXML = checkCodeXML.toUpperCase(Locale.getDefault());//转换为大写
			// getDeviceID is called again here and for the mac field, so all three uses must see
			// the same value.
			String checkCode = MD5(checkCodeKey + checkCodeXML + getDeviceID());

       		String message = "";
       		message += "<message>\n";
       		message += "<checkCode>" + checkCode + "</checkCode>\n";//参数校验码 由 md5(md5(key+strXML)+(md5(strXML+appID))+mac)
       		message += "<clientId>" + appID + "</clientId>\n";//APP的 ID
       		message += "<mac>" + getDeviceID() + "</mac>\n";//对于Android的mac值即为 device_id
       		message += "<body>\n";
       		message += "<request op=\"" + strOperation + "\" action=\"" + strAction + "\">\n";
   			message += strXML;
       		message += "</request>\n";
       		message += "</body>\n";
       		message += "</message>";

       		// Returns at once; the message is sent on the thread requestPOST starts.
       		requestPOST(actionURL, message);
    	} catch (Exception e){  
    	    e.printStackTrace();
    	}
	}

    /**
     * The request runs on a new thread because Android does not allow network I/O on the main
     * thread. The caller returns at once and never sees the outcome; onStop waits for the thread.
     */
    public void requestPOST(String actionURL, String xmlMsg){
        // The locals are final so the anonymous Runnable below can capture them.
        final String requestURL = actionURL;
        final String requestBODY = xmlMsg;
        
        mPostThread = new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(requestURL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Charset", "utf-8");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    // writeBytes writes only the low 8 bits of each char, and the XML goes out
                    // unencoded as the raw body.
                    dos.writeBytes(requestBODY);
                    dos.flush();
                    dos.close();
                    // Opening the input stream makes the connection send the request and wait for
                    // the response. Without this call the POST may never be sent. The response
                    // itself is ignored and closed.
                    connection.getInputStream().close();
                    connection.disconnect();
                } catch (Exception e) {
                    // Failures are only printed; the report is not retried and callers are never
                    // told.
                    e.printStackTrace();
                }
            }
        });
        mPostThread.start();
    }	
	
	/**
	 * Returns null until onCreate has finished at least once.
	 */
	static public GameActivity getSingleton() {
		return msSingleton;
	}
	
	/**
	 * Each call creates a new PaymentLetv, with this activity as both its context and its result
	 * callback, and registers it so that the next onPause and onResume reach it.
	 */
	public GamePayment newPayment() {
		// Each call adds to mPayments, so a payment created after the last onResume also gets the
		// next onPause.
		GamePayment tPayment = new PaymentLetv(this, this);
		mPayments.add(tPayment);
		return tPayment;
	}
	
	/**
	 * Payments from newPayment name this activity as their callback, so their results land here
	 * and are passed to the GL view, which must exist by then.
	 */
	public void onResult(GamePayment rPayment) {
		mGameView.getGLView().paymentResult(rPayment);
	}
}
