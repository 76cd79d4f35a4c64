/*
 * Downloads one remote URL to a local file on a dedicated thread and reports through a
 * DownloadCallback. The constructor creates the thread, start launches it, and run prepares the
 * file, obtains a connection from getConnection and copies the body in 5120-byte chunks.
 * getConnection follows Location headers recursively unless leavesHttps reports a move off https.
 * cancel sets the volatile flag that the copy loop polls, then waits for the thread to end.
 */
package net.elmetra.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownload implements Runnable {
	
	private static final int MAX_CONNECTION_TIMEOUT = 10000;
	private static final int MAX_READ_TIMEOUT = 8000;
	private static final int MAX_READ_SIZE = 1024*5;
	
	private Thread mThread = null;
	/**
	 * Written by cancel on the caller's thread and read by the copy loop on the worker thread;
	 * volatile makes the change visible without locking.
	 */
	private volatile boolean mEndThread = false;

	private String mRemoteURL = null;
	private String mLocalPath = null;
	
	public HttpDownload(String remotePath, String localPath, DownloadCallback callback){
		super();
		// A Java thread can be started only once, so each instance performs a single download.
		mThread = new Thread(this);
		mRemoteURL = remotePath;
		mLocalPath = localPath;
		mCallback = callback;
	}

	private DownloadCallback mCallback = null;

	@Override
	public void run() {
		
		File localFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null; 
        HttpURLConnection httpURLConnection = null;

        try {
        	localFile = new File(mLocalPath);
            if (localFile != null){
	    		if (localFile.getParentFile() != null && !localFile.getParentFile().exists()) 
	    		{
	    			localFile.getParentFile().mkdirs();
	    		}
	    		if (!localFile.exists()) 
	    		{
	    			localFile.createNewFile();
	    		}
            }
            
            localFile.setExecutable(true);
            localFile.setReadable(true);
            localFile.setWritable(true);
            
            httpURLConnection = getConnection(mRemoteURL);
            if (httpURLConnection == null)
            {
               mCallback.downloadFailed();
               return;
            }
            
            // getContentLength gives -1 when the server sends no length; the loop then copies
            // until end of stream instead of stopping at a byte count.
            int totalSize = httpURLConnection.getContentLength();

            mCallback.downloadBegin(totalSize);
            
            inputStream = httpURLConnection.getInputStream();

            outputStream = new FileOutputStream(localFile);
            
            int readSize = 0;
            byte[] buf = new byte[MAX_READ_SIZE];
            int downloadSize = 0;
            long preTimer = System.currentTimeMillis();
            long curTimer = 0;
            
            // Ends when read returns -1, when the bytes already copied reach totalSize, or once
            // cancel is requested, in which case the chunk just read is dropped. Example:
            // totalSize 12000 takes reads of 5120, 5120 and 1760, and the next read ends the loop.
            while (((readSize = inputStream.read(buf, 0, buf.length)) > 0) && (totalSize < 0 || downloadSize < totalSize) && !mEndThread)
            {
                outputStream.write(buf, 0, readSize);
                downloadSize = downloadSize + readSize;
                curTimer = System.currentTimeMillis();
                
                // report progress at most once per second
                if(curTimer - preTimer > 1000){
                  // A download that completes within its first second gets no progress call, only
                  // begin and finished.
                  mCallback.downloadProgress(downloadSize,totalSize);
                  preTimer = curTimer;
                }
            }
				
            // A cancelled download gets neither finished nor failed; finally still closes the
            // streams, and the partly written file stays on disk.
            if (mEndThread)
            {
            	return;
            }
            
       	    outputStream.flush();
            mCallback.downloadFinished(totalSize);
        }
        catch(Exception ex) 
        {
        	mCallback.downloadFailed();
        } 
        finally
		{
        	if (outputStream != null)
			{
        		try 
				{
        			outputStream.close();
				} 
				catch (Exception ex) 
				{
				}
			}
        	if (inputStream != null)
			{
        		try 
        		{
					inputStream.close();
				} 
        		catch (Exception ex) 
        		{
        		}
			}
        	
        	disConnect(httpURLConnection);
		}
	}
	
	public void start()
	{
		try 
		{
			mThread.start();
		}
		catch (IllegalStateException ex)
		{
			
		}
	}
	
	/**
	 * Blocks the caller until the worker exits, then clears the flag; if the thread was never
	 * started, join returns at once.
	 */
	public void cancel()
	{
		mEndThread = true;
		try 
		{
			mThread.join();
		}
		catch (InterruptedException ex)
		{
			
		}
		mEndThread = false;
	}
    
	
    /**
     * Returns a connection whose response is usable, or null for any other status, an exception or
     * a blocked redirect; run reports null as a failure.
     */
    private HttpURLConnection getConnection(String sUrl){
		HttpURLConnection conn = null;
		try {  
			URL url = new URL(sUrl);  
            conn = (HttpURLConnection) url.openConnection();  
            conn.setRequestMethod("GET");
            conn.setDoInput(true);  
            conn.setAllowUserInteraction(true);  

            conn.setRequestProperty("Cache-Control", "no-cache");	// 没有缓存
            conn.setRequestProperty("Connection", "keep-alive");
            
            conn.setConnectTimeout(MAX_CONNECTION_TIMEOUT);
            conn.setReadTimeout(MAX_READ_TIMEOUT);
            
            // getResponseCode sends the request and waits for the status line, so both timeouts
            // can fire here.
            int statusCode = conn.getResponseCode();
            
            switch (statusCode) {
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:			// 重定向
            	String sLocation = conn.getHeaderField("Location");
            	disConnect(conn);
            	conn = null;

            	if (sLocation != null && !leavesHttps(url, sLocation)) {
            		// 重定向
            		conn = getConnection(sLocation);
            	}           	
            	break;
            case HttpURLConnection.HTTP_OK:					// HTTP请求处理成功
            case HttpURLConnection.HTTP_PARTIAL:
            	// follow a Location header if the server sent one
            	sLocation = conn.getHeaderField("Location");
            	// A Location header on a 200 or 206 response is followed too, and this response is
            	// discarded.
            	if (sLocation != null) {
                	disConnect(conn);
                	conn = null;
                	if (!leavesHttps(url, sLocation)) {
                		conn = getConnection(sLocation);
                	}
            	}
            	break;
            default:
            	disConnect(conn);
            	conn = null;
            	break;
            }
     
		}catch (Exception e) {
			disConnect(conn);
			conn = null;
		} 
		
		return conn;
	}
	
	/**
	 * Resolves location against from, so a relative value takes the source's protocol. Returns
	 * true only when the source is https and the target is not: a relative location from an https
	 * source gives false, an http location gives true. Malformed input gives false.
	 */
	private static boolean leavesHttps(URL from, String location) {
		try {
			URL to = new URL(from, location);
			return "https".equalsIgnoreCase(from.getProtocol())
					&& !"https".equalsIgnoreCase(to.getProtocol());
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	private void disConnect(HttpURLConnection conn){
		if(conn != null){
			try {
				conn.disconnect();
			} catch (Exception e) {
			}
		}
	}
}
