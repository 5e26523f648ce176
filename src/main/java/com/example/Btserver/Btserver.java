/*
 * Runs a Bluetooth control screen that turns the adapter on or off, scans for nearby devices,
 * lists them, and opens an RFCOMM connection to the device the user taps. Discovery results come
 * in as ACTION_FOUND broadcasts, and each one adds a name/address row to mylist, the list that
 * backs the ListView adapter. A tap starts startconnect, which replaces the shared socket field
 * and connects on a worker thread. The Disconnect button and onDestroy both close that socket. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.example.Btserver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Btserver extends Activity
{
    /**
     * Request code sent with the system enable prompt, so that prompt's result can be told apart
     * from other results.
     */
    private static final int REQUEST_ENABLE = 1;
    private static final int REQUEST_DISCOVERABLE = 2;
    
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why onDestroy checks
     * it before use.
     */
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private ScanThread mythread;
    private boolean isfinish = false;
    /**
     * Name and address of the row last tapped; ConnectedName is reused in the disconnect toast.
     */
    private String ConnectedName = "";
    private String ConnectedAddr = "";
    
    private ListView SearchDevicelist;

    
    /**
     * Reassigned on every addItem call, so each row owns its own map.
     */
    HashMap<String, String> map;
    /**
     * Backing data of mListAdapter; every change must be followed by notifyDataSetChanged for the
     * list to redraw.
     */
    ArrayList<HashMap<String, String>> mylist;
    SimpleAdapter mListAdapter;
    
    /**
     * Most recent RFCOMM socket; startconnect replaces it, and the Disconnect button and onDestroy
     * close it.
     */
    BluetoothSocket socket;
    UUID uuid;
    
    BluetoothAdapter adapter;
    
    BluetoothDevice device;
    
    Button DiscButton;
    
    private static final String TAG = "*****Btserver*****";

    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Log.e(TAG, "start onCreate~~~");
        SearchDevicelist = findViewById(R.id.listView);
        mylist = new ArrayList<HashMap<String, String>>();
        // Each row's "ItemTitle" value goes into the ItemTitle view and its "ItemText" value into
        // the ItemText view.
        mListAdapter = new SimpleAdapter(this, mylist, R.layout.my_listitem,
        							  new String[]{"ItemTitle", "ItemText"},
        							  new int[]{R.id.ItemTitle, R.id.ItemText});
        SearchDevicelist.setAdapter(mListAdapter);
        SearchDevicelist.setOnItemClickListener(
			 new AdapterView.OnItemClickListener()
		 {
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			 {
				 setTitle("点击第" + mylist.get(position).get("ItemTitle"));
				 // A row's title is the device name and its text the hardware address; only the
				 // address is needed to find the device.
				 ConnectedName = mylist.get(position).get("ItemTitle");
				 ConnectedAddr = mylist.get(position).get("ItemText");
				 startconnect(ConnectedName, ConnectedAddr);
			 }
		 }
		 );
        
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Only ACTION_FOUND reaches this receiver; it stays registered until onDestroy.
        registerReceiver(mReceiver, filter);

        Button EnableButton = findViewById(R.id.button1);
        Button DisableButton = findViewById(R.id.button2);
        Button SearchButton = findViewById(R.id.button3);
        DiscButton = findViewById(R.id.button4);
        // Stays hidden until a connect attempt succeeds; the worker thread in startconnect then
        // shows it.
        DiscButton.setVisibility(View.INVISIBLE);
        EnableButton.setOnClickListener(
        		new Button.OnClickListener()
        		{
        			public void onClick(View v)
        			{
        				Log.e(TAG, "mAdapter.isEnabled1111111");
        				// Any state other than STATE_ON, including a switch already in progress,
        				// opens the system enable prompt.
        				if (mAdapter.getState() == BluetoothAdapter.STATE_ON)
        				{
        					Toast.makeText(Btserver.this, "Your Bt is already on", Toast.LENGTH_SHORT).show();
        					Log.e(TAG, "mAdapter.isEnabled33333333333333");
        				}
        				else
        				{
        					Log.e(TAG, "EnableButton onClick start");
        					// turn bluetooth on
        					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        					startActivityForResult(enabler, REQUEST_ENABLE);
        					Log.e(TAG, "EnableButton onClick end");
        				}
        			}
        		}
        );
        
        DisableButton.setOnClickListener(
        		new Button.OnClickListener()
        		{
        			public void onClick(View v)
        			{
        				Toast.makeText(Btserver.this, "Your Bt is turn off", Toast.LENGTH_SHORT).show();
        				// Turns the adapter off directly, with no prompt to the user.
        				mAdapter.disable();
        				
        			}
        		}
        );
        SearchButton.setOnClickListener(
        		new Button.OnClickListener()
        		{
        			public void onClick(View v)
        			{
        				// The list is emptied first so it shows one scan's results; addItem does
        				// no duplicate check, so a device reported twice shows twice.
        				clearItem();
        				mAdapter.startDiscovery();
        			}
        		}
        );
        DiscButton.setOnClickListener(
        		new Button.OnClickListener()
        		{
        			public void onClick(View v)
        			{
        				try
        				{
        					// Closes the link; the button stays visible afterwards.
        					socket.close();
        					Toast.makeText(Btserver.this, "Disconnect to " + ConnectedName, Toast.LENGTH_SHORT).show();
        				}
        				catch (IOException e) 
        				{
							Log.e(TAG, "close socket fail");
        					Toast.makeText(Btserver.this, "close socket fail", Toast.LENGTH_SHORT).show();
						}
        			}
        		}
        );
    }
    
    protected void onStart()
    {
    	super.onStart();
    	Log.e(TAG, "start onStart~~~");
    }
    
    protected void onRestart()
    {
    	super.onRestart();
    	Log.e(TAG, "start onRestart~~~");
    }
    
    protected void onResume()
    {
    	super.onResume();
    	Log.e(TAG, "start onResume~~~");
    }
    
    protected void onPause()
    {
    	super.onPause();
    	Log.e(TAG, "start onPause~~~");
    }
    
    protected void onStop()
    {
    	super.onStop();
    	isfinish = true;
    	Log.e(TAG, "start onStop~~~");
    }
    
    protected void onDestroy()
    {
    	super.onDestroy();
    	Log.e(TAG, "start onDestroy~~~");
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(mReceiver);
    	if (mAdapter != null)
    		mAdapter.cancelDiscovery();
    	if (socket != null)
    	{
    		try
    		{
    			socket.close();
    		}
    		catch (IOException e)
    		{
    			Log.e(TAG, "close socket fail");
    		}
    	}
    }
    
	// Create a BroadcastReceiver for ACTION_FOUND
    BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
    	
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		Log.e("++++++++++++++++", "start find device");
    		// Get the BluetoothDevice object from the Intent
    		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    		Log.e("++++++++++++++++", "find device:" + device.getName() + device.getAddress());
    		// Broadcasts registered this way are delivered on the main thread, so addItem can
    		// update the adapter directly.
    		addItem(device.getName(), device.getAddress());
    	}
	};
	
	private void addItem(String name, String addr)
	{
		 // A fresh map each call keeps rows independent; reusing one map would make every row show
		 // the latest device.
		 map = new HashMap<String, String>();
		 Log.e("-----------------", "find device:" + name + addr);
		 map.put("ItemTitle", name);
		 map.put("ItemText", addr);
		 mylist.add(map);
		 mListAdapter.notifyDataSetChanged();
	}
	
	private void clearItem()
	{
		mylist.clear();
		mListAdapter.notifyDataSetChanged();
	}
        
	private class ScanThread extends Thread
	{
		public void run()
		{
			mAdapter.startDiscovery();
			
		}
	}
	
	private void startconnect(String name, String addr)
	{
		// Service record UUID that the remote device is asked to look up when the RFCOMM socket is
		// created.
		uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Throws IllegalArgumentException for a malformed address; the addresses used here come
		// from discovery results.
		device = adapter.getRemoteDevice(addr);
		// A socket from an earlier connection is closed before it is replaced.
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				Log.e("***startconnect***", "close old socket failed");
			}
		}
		try
		{
			// Creating the socket does not connect it; on failure the method returns and the
			// connection attempt is dropped.
			socket = device.createRfcommSocketToServiceRecord(uuid);
		}
		catch (IOException e)
		{
			Log.e("***startconnect***", "createRfcommSocketToServiceRecord failed");
			return;
		}
		// A scan still running slows down connecting, so discovery is stopped first.
		adapter.cancelDiscovery();
		// A final local copy lets the worker close the socket it actually tried, even if a later
		// tap has already replaced the field.
		final BluetoothSocket connecting = socket;
		// connect() blocks the calling thread until the link is made or fails with IOException, so
		// it runs on its own thread and only the results are shown on the UI thread.
		new Thread()
		{
			public void run()
			{
				try
				{
					connecting.connect();
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Toasts and view changes must run on the UI thread, so the worker
							// posts them back through runOnUiThread.
							Toast.makeText(Btserver.this, "you have connected to " + name, Toast.LENGTH_SHORT).show();
							DiscButton.setVisibility(View.VISIBLE);
						}
					});
				}
				catch (IOException e)
				{
					Log.e("***startconnect***", "connect failed");
					try
					{
						// A failed socket is closed so it does not stay open; the field still
						// refers to it until the next tap replaces it.
						connecting.close();
					}
					catch (IOException e2)
					{
						Log.e("***startconnect***", "close socket failed");
					}
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(Btserver.this, "connect failed", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
}
