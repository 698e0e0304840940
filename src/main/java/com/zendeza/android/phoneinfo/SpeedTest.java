/*
 * Measures download speed by reading a fixed file one byte at a time on a background thread and
 * reporting to a PhoneInfoActivity through a Handler. start launches mWorker, which opens the
 * stream via getStreamFromConnection, counts bytes and posts a progress message about every
 * update_threshold milliseconds, then a completion message at the end. calculate turns a byte
 * count and an elapsed time in milliseconds into a SpeedInfo. mHandler binds to the Looper of the
 * thread that constructs this object, so constructing it on the UI thread makes the activity calls
 * run there.
 */
package com.zendeza.android.phoneinfo;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class SpeedTest {


    protected static final String TAG = SpeedTest.class.getSimpleName();

    /**
     * Minimum milliseconds between progress messages from the worker loop.
     */
    private int update_threshold=300;
    private final int MSG_UPDATE_STATUS = 0;
    private final int MSG_UPDATE_CONNECTION_TIME = 1;
    private final int MSG_COMPLETE_STATUS = 2;
    private static final String DOWNLOAD_FILE_URL = "http://down.apk.hiapk.com/down?aid=1100723&em=13";
    /**
     * Byte count that progress percentages are measured against; the first progress update at or
     * past 91 percent of it (167683 bytes) ends reading early.
     */
    public static final int EXPECTED_SIZE_IN_BYTES = 184266;
    /**
     * Equal to 1/128 and applied to bytes per second in calculate; the handler later divides by 8,
     * so the shown figure is bytes per second divided by 1024.
     */
    private static final double BYTE_TO_KILOBIT = 0.0078125;
    private PhoneInfoActivity mainActivity;
    /**
     * Result holder passed to the handler as Message.obj.
     */
    private static class SpeedInfo {
        public double kilobits = 0;
    }
    
	public SpeedTest(PhoneInfoActivity activity){
		mainActivity = activity;
	}
	/**
	 * Each call runs mWorker on a new thread, and the caller returns at once.
	 */
	public void start(){
		new Thread(mWorker).start();
	}
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // arg1 holds a percentage from 0 to 100, which is multiplied by 100 before it
                // reaches setProgress.
                case MSG_UPDATE_STATUS:
                    //Pass on the current progress to the main UI
                	mainActivity.setProgress(msg.arg1*100);
                    break;
                case MSG_UPDATE_CONNECTION_TIME:
                    break;
                case MSG_COMPLETE_STATUS:
                    // obj holds the SpeedInfo that calculate built over the whole download.
                    final SpeedInfo speedInfo = (SpeedInfo)msg.obj;
                    
                    DecimalFormat   format   =   new DecimalFormat("##.##");
                    // For 1666 bytes/s, kilobits is 1666 × 0.0078125 = 13.02; dividing by 8 gives
                    // 1.627, formatted with at most two decimals as "1.63".
                    String   speed   =   format.format((speedInfo.kilobits)/8);
                    mainActivity.showSpeed(speed);
                    mainActivity.setProgressBarVisibility(false);
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    };
    /**
     * Runs off the UI thread; when no stream can be opened it returns before sending any message,
     * so the activity gets no speed result.
     */
    private final Runnable mWorker = new Runnable() {
        @Override
        public void run() {
            InputStream stream = null;
            try
            {
	            stream = getStreamFromConnection();
	            if (stream == null)
	            {
	                return;
	            }
	
	            int currentByte = 0;
	            long startTime = System.currentTimeMillis();
	            long current=System.currentTimeMillis();
	            long updateDelta = 0;
	            int updateByteCount = 0;
	
	            // read returns one byte per call, or -1 at end of stream.
	            while (stream.read() != -1)
	            {
	                currentByte++;
	                updateByteCount++;
	
	                if (updateDelta<update_threshold)
	                {
	                	// The delta tested above is the one measured on the previous byte, so a
	                	// report goes out on the first byte read after the interval has passed.
	                	updateDelta=System.currentTimeMillis()-current;
	                    continue;
	                }
	                
	                final int currentProgress = (int)(((double)currentByte / (double)EXPECTED_SIZE_IN_BYTES) * 100);
	                // calculate gets only this interval's bytes and milliseconds, which gives the
	                // current rate; arg2 carries the running total.
	                final Message updateMsg = Message.obtain(mHandler, MSG_UPDATE_STATUS, calculate(updateDelta, updateByteCount));
	                updateMsg.arg1 = currentProgress;
	                updateMsg.arg2 = currentByte;
	                mHandler.sendMessage(updateMsg);
	
	                updateByteCount = 0;
	                current = System.currentTimeMillis();
	                
	                // Stop reading once the download is nearly complete
	                if (currentProgress>90){
	                	break;
	                }
	                // Measured just after the reset, this is normally near 0, so the next interval
	                // counts again until update_threshold.
	                updateDelta=System.currentTimeMillis()-current;
	            }
	            //Report any bytes counted since the last progress update
	            if (updateByteCount > 0)
	            {
	                if (updateDelta==0){updateDelta=1;}
	                final Message updateMsg = Message.obtain(mHandler, MSG_UPDATE_STATUS, calculate(updateDelta, updateByteCount));
	                // Final progress is set to 100 whether the loop stopped at end of stream or at
	                // the 90 percent cut-off.
	                updateMsg.arg1 = 100;
	                updateMsg.arg2 = currentByte;
	                mHandler.sendMessage(updateMsg);
	            }
	
	            long duration = System.currentTimeMillis() - startTime;
	            // calculate divides by its time, so a zero time is counted as 1 ms, here and in the
	            // last progress update above.
	            if (duration==0){duration=1;}
	            // The completion rate covers the whole run from startTime, including every
	            // progress interval; arg1 is the total bytes read.
	            final Message completeMsg = Message.obtain(mHandler, MSG_COMPLETE_STATUS, calculate(duration, currentByte));
	            completeMsg.arg1 = currentByte;
	            mHandler.sendMessage(completeMsg);
	            
            }
            catch (MalformedURLException e)
            { 
            	Log.e(TAG, e.getMessage());
            } catch (IOException e)
            {
            	Log.e(TAG, e.getMessage());
            }
            finally
            {
                // A failure to close is ignored, since by now the result has either been sent or
                // the run has ended on an error.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    } catch (IOException e)
                    {
                    }
                }
            }
        }
    };
    
    private InputStream getStreamFromConnection()
    { 
    	// The JVM system property speedtest.url, when set, replaces the built-in address.
    	final String DOWNLOAD_URL = System.getProperty("speedtest.url", DOWNLOAD_FILE_URL);
    	long current=System.currentTimeMillis();
        try
        { 
            final URL url = new URL(DOWNLOAD_URL);
            final URLConnection con = url.openConnection();
            con.setUseCaches(false);

            // Covers only building the URL, openConnection and setUseCaches; the getInputStream
            // call below is not timed.
            final long connectionLatency = System.currentTimeMillis() - current;

            final Message msgUpdateConnection = Message.obtain(mHandler, MSG_UPDATE_CONNECTION_TIME);
            msgUpdateConnection.arg1 = (int)connectionLatency;
            mHandler.sendMessage(msgUpdateConnection);

            return con.getInputStream();
        }catch (MalformedURLException e)
        {
            e.printStackTrace(); 
        } catch (IOException e)
        {
            e.printStackTrace(); 
        } 
        // Reached only after a caught exception; mWorker treats null as nothing to measure.
        return null;
    }

    /**
     * downloadTime must not be 0 because of the integer division; both final callers raise 0 to 1,
     * and calls from the loop come after update_threshold milliseconds.
     */
    private SpeedInfo calculate(final long downloadTime, final long bytesIn)
    {
        final SpeedInfo info = new SpeedInfo(); 
        // Scaled before dividing, so slow links keep their rate. For example, 500 bytes over 300 ms
        // gives 500000 / 300 = 1666 bytes/s.
        long bytespersecond = bytesIn * 1000 / downloadTime; 
        // For example, 1666 bytes/s becomes 13.02 kilobits.
        info.kilobits = bytespersecond * BYTE_TO_KILOBIT; 
        return info;
    }

}
