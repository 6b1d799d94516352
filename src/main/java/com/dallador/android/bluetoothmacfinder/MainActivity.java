/*
 * Runs the app's one screen, where a button starts and stops a LogcatReader that finds Bluetooth
 * addresses. The reader reports back through setMessage and notifyNewAddress, and both post their
 * UI work to a Handler so they can be called from the reader's background thread. A non-null lr
 * means a search is running. Leaving the screen finishes the activity, and onDestroy then stops
 * any running search.
 */
package com.dallador.android.bluetoothmacfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
	LogcatReader lr = null;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted here run on
	 * the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * LogcatReader skips logcat lines containing this tag, so this app's own log output, such as
	 * copied addresses, is never rescanned.
	 */
	protected static final String tag = "Bluetooth Address Finder";
	protected void setMessage(String message)
	{
		// The final copy is needed so the anonymous Runnable can capture the argument.
		final String mMessage = message;
		handler.post(new Runnable(){public void run()
		{
			// Null selects the idle prompt; onCreate and stopProcedure pass null to reset the
			// screen.
			if (mMessage == null)
			{
				((TextView)findViewById(R.id.message_txtbox)).setText("Press the button above to start searching. Do not turn on your device yet.");   
			}
			else
			{
				((TextView)findViewById(R.id.message_txtbox)).setText(mMessage);   
			}
		}});	
	}
	
	/**
	 * LogcatReader calls this only for an address missing from its list for the current run, so
	 * each address gets one button per search.
	 */
	protected void notifyNewAddress(String address)
	{
		final String mAddress = address;
		handler.post(new Runnable(){public void run()
		{
			LinearLayout btns = (LinearLayout)findViewById(R.id.button_container);
			Button b = new Button(MainActivity.this);
			b.setText(mAddress);
			b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			b.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					ClipboardManager clipboard = 
					     (ClipboardManager)getSystemService(
					     Context.CLIPBOARD_SERVICE);
					// Copies the button's address text, so the user can paste it elsewhere.
					clipboard.setText(mAddress);
					Log.v(tag, "Address " + mAddress + " copied to clipboard.");
					Toast.makeText(MainActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
				}
			});
			btns.addView(b);
			
		}});	
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setMessage(null);
        //start or stop the procedure:
        findViewById(R.id.beginbtn).setOnClickListener(new View.OnClickListener()
        {	public void onClick(View v)
        	{
        		// The same button toggles: a live reader means this click stops it.
        		if (MainActivity.this.lr != null)
        		{
        			//stop procedure
        			stopProcedure();
        		}
        		else
        		{
        			//start procedure:
        						
        			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        			if (mBluetoothAdapter == null)      			
        			{
        			    setMessage("Bluetooth is not supported on this android device.");
        			}
        			
        			else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) 
        			{
        				setMessage("You should first turn on bluetooth though....");
        			}
        			else
        			{
        				setMessage("Starting the procedure...");
        				((Button)findViewById(R.id.beginbtn)).setText(R.string.endbtntxt);
        				LinearLayout btns = (LinearLayout)findViewById(R.id.button_container);
        				// Clears buttons from the previous run, since the new reader starts with
        				// an empty address list and would otherwise add duplicates.
        				btns.removeAllViews();
        				// The constructor registers the Bluetooth receivers and starts the logging
        				// thread right away; the long message replaces "Starting the procedure..."
        				// once at least 1000 ms of logcat has been read.
        				MainActivity.this.lr = new LogcatReader(MainActivity.this, "Searching... Put your device into discovery mode. An address that appears shortly after, is your device's bluetooth address.");
        				// The reader checks its 1000 ms timer only when a line arrives, so this
        				// log line at 1500 ms ensures the searching message appears even on a
        				// quiet log.
        				handler.postDelayed(new Runnable(){public void run(){Log.v(tag, "...");}}, 1500);
        			}
        		}
        	}   
        });
    }
    
    private void stopProcedure() {
		
		if (lr != null)
		{
			// quit unregisters the receivers and joins the logging thread, which exits only after
			// it reads its next logcat line.
			lr.quit();
			// Clearing lr lets the next button click start a fresh search.
			lr = null;
			((Button)findViewById(R.id.beginbtn)).setText(R.string.beginbtntxt);
			setMessage(null);
		}
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnV = false;
        switch (item.getItemId())
        {
            case R.id.about_menu_item:
            	AlertDialog about = new AlertDialog.Builder(this)
				.setTitle("About")
				.setMessage("Made by Example Apps." +
							" Copyright 2011 Jane Doe, Example Apps. All rights reserved." +
							" \n\nTHIS SOFTWARE IS PROVIDED BY ITS AUTHOR \"AS IS\" AND ANY EXPRESS OR" +
							" IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED" +
							" WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE" +
							" DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE" +
							" LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR" +
							" CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF" +
							" SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS" +
							" INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN" +
							" CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE)" +
							" ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF" +
							" THE POSSIBILITY OF SUCH DAMAGE." +
							" \n\nBluetooth is a registered trademark of Bluetooth SIG, Inc.")
				.setPositiveButton("OK", null)
				.create();
            	about.show();
            	returnV = true;
                break;
            case R.id.faq_menu_item:
            	Intent faq = new Intent(Intent.ACTION_VIEW,
				        Uri.parse("http://android.example/btafinder/btafinder-faq"));
            	startActivity(faq);
            	returnV = true;
                break;
            default:
            	// Unhandled items fall back to the platform's default handling.
            	returnV = super.onOptionsItemSelected(item);
                break;
        }
        return returnV;
    }

    @Override
    protected void onPause() {
        // Finishing on pause means any departure from the screen ends it, which leads to onDestroy
        // stopping the search.
        finish();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Does nothing if no search is running.
        stopProcedure();
        super.onDestroy();
    }

	
}
