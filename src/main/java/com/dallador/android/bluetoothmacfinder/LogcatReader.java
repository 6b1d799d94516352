package com.dallador.android.bluetoothmacfinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads logcat on its own thread and collects every MAC-like string it finds. It also runs
 * Bluetooth discovery and records found devices. The constructor starts the thread, so each
 * instance runs only once.
 */
public class LogcatReader implements Runnable {
	  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (!continueLogging) //if this is already invalid, don't start a parallel scan
	            {
	            	return;
	            }
	            String action = intent.getAction();
	            // When discovery finds a device
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) 
	            {
	                // Get the BluetoothDevice object from the Intent
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                // Upper case matches the normalized logcat form, so the same address from
	                // either source counts as one entry.
	                String mac = device.getAddress().toUpperCase();
	            	// The receiver runs on the main thread and the logging loop runs on its own
	            	// thread, so both must lock macs before checking and adding.
	            	synchronized (macs)
                {
	            		if (!macs.contains(mac)) //Add to output box if this MAC address was found for the first time only
	            		{
	            			macs.add(mac);
	            			parent.notifyNewAddress(mac);
	            			
	            		}
                }
	            }
	            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
	            {
	            	Log.v(MainActivity.tag, "Restarting bluetooth discovery...");
	               // Restarting here keeps discovery running until logging stops and this receiver
	               // ignores the broadcast.
	               BluetoothAdapter.getDefaultAdapter().startDiscovery();
	            }
	        }
	    };
	MainActivity parent;
	ArrayList<String> macs = new ArrayList<String>();
	String successfulMessage;
	boolean invalid = false;
	volatile boolean continueLogging;
	Thread loggingThread;
	public LogcatReader(MainActivity activity, String successfulMessage)
	{
		this.parent = activity;
		this.successfulMessage = successfulMessage;
		continueLogging = true;
		//discover bluetooth:
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
     // Register for broadcasts when a device is discovered
        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
        loggingThread = new Thread(this);
        loggingThread.start();
	}

	@Override
	public void run() 
	{
		if (invalid)
		{
			throw new RuntimeException("This method can not be run manually!");
		}
		// Marks the one allowed run, so any later call to run() throws.
		invalid = true;
		BufferedReader reader = null;
		Process logcat = null;
		// Matches six hex pairs with ':', '-' or '_' separators, mixed separators included, e.g.
		// "00-1A:2B_3C-4D:5E". The line is upper-cased first, so lower-case hex also matches.
		Pattern macPattern = Pattern.compile("[0-9A-F][0-9A-F]((:|-|_)[0-9A-F][0-9A-F]){5}");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
		   // Start discovery - the receiver restarts it whenever it finishes.
			mBluetoothAdapter.startDiscovery();
		}
		String line = null;
        try 
        {
        	logcat = Runtime.getRuntime().exec("logcat");
            reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String prevline = null;
            // Lines read within the first 1000 ms are dropped unchecked.
            long prevTimeMs = SystemClock.elapsedRealtime();
            while ((line = reader.readLine()) != null)
            {
            	prevline = line; 
            	// readLine blocks, so a stop request or the adapter turning off is seen only when
            	// the next line arrives.
            	if (!continueLogging || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)//if this is already invalid, don't continue beyond this point
                {
                	break;
                }
            	if (SystemClock.elapsedRealtime() - prevTimeMs >= 1000)
            	{
            		if (prevTimeMs > 0) 
            		{
            			parent.setMessage(successfulMessage);
            			// Zero marks that the message has been shown. It also keeps the elapsed
            			// check true from then on, because uptime is well past one second.
            			prevTimeMs = 0;
            		}
                	// Skips lines with this app's tag, so its own log output, such as the copied
                	// address, is not picked up again.
                	if (!line.contains(MainActivity.tag)) //ignore this program's output in logcat
                	{
                		Matcher matcher = macPattern.matcher(line.toUpperCase());
                		while (matcher.find())
                		{
                			// Normalizes to ':' so "00-1A-..." and "00:1A:..." are the same entry.
                			String mac = matcher.group().replace('-', ':').replace('_', ':');
                			synchronized (macs)
                			{
                				if (!macs.contains(mac)) //Add to output box if this MAC address was found for the first time only
                				{
                        			macs.add(mac);
                        			parent.notifyNewAddress(mac);
                				}
                			}
                		}
                	}
            	}
            }
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                //stop discovery once logging has ended
            	mBluetoothAdapter.cancelDiscovery();
            }
            // A null line means logcat ended by itself rather than through the break. prevline
            // holds its last output.
            if (line == null)
            {
            	parent.setMessage("The logcat reader was unexpectedly finished. Your android device might not allow logcat reading. Details: " + prevline);
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            parent.setMessage("There has been an error while trying to access the logcat. Details: " + e.getMessage());
		}
        catch (SecurityException e)
        {
        	e.printStackTrace();
            parent.setMessage("Logcat reader has been denied access to the logcat. Your android device might not allow logcat reading. Details: " + e.getMessage());
        } 
        finally 
        {
            if (reader != null) 
            {
                try 
                {
                    reader.close();
                } 
                catch (IOException e) 
                {                
                }
            }
            if (logcat != null)
            {
            	logcat.destroy();
            }
            // Clearing this also makes the receiver ignore later broadcasts.
            continueLogging = false;
            loggingThread = null;
        }
        
	}
	/**
	 * Can be called more than once. A second unregister throws IllegalArgumentException, which is
	 * swallowed.
	 */
	public void quit() 
	{
		// Unregister Bluetooth broadcast receiver
        try {
			parent.unregisterReceiver(mReceiver);

		} catch (IllegalArgumentException e) {
		}
		// Kept locally, and checked there, because the logging thread sets the field to null in its
		// finally block.
		Thread t2close = loggingThread;
		if (t2close != null)
		{
			continueLogging = false;
			// Writing a log line wakes the blocked readLine, so the loop sees continueLogging
			// false and join can return.
			Log.v(MainActivity.tag, "Done.");
			try {
				t2close.join();
			} catch (InterruptedException e) {				
			}
			loggingThread = null;
		}
	}
	
    protected void finalize() throws Throwable
    {
        quit();
        super.finalize();
    }

}
