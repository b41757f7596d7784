/*
 * Lets the user enter a username, a password and a mode, then finds, connects to or disconnects
 * from a Bluetooth device, and stores every result in the shared Messenger singleton. A connect
 * starts at the pair button and goes through Preamble (adapter check and enable request),
 * FindNewDevices (discovery with a broadcast receiver), ShowDeviceSelector (a list of
 * name-filtered devices) and ConnectToDevice. ConnectToDevice's worker thread tries three ways to
 * open a socket and then runs the Comms loop. Background threads report state changes by posting
 * an integer code to mHandler, whose handleMessage updates labels, buttons and dialogs on the UI
 * thread. The isFinished flag is shared between the discovery receiver and the connect thread, so
 * a connection is only tried after discovery has ended.
 */
package com.evmelio.messenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelio.messenger.Comms;
import com.evmelio.messenger.Messenger;
import com.evmelio.messenger.Messenger.yb3mode;
import com.evmelio.messenger.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Settings extends Activity {
	/**
	 * Binds the views, fills them from Messenger, installs the listeners and the handler, and
	 * shows the connected state if a connection already exists. SendMessage quietly drops codes
	 * while mHandler is still null.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		//Find All the Views
		mStatus = (TextView) findViewById(R.id.MyStatus);
		mDevice = (TextView) findViewById(R.id.MyDevice);
		mKeyword = (TextView) findViewById(R.id.Keyword);
		mPassword = (TextView) findViewById(R.id.Password);
		mPairDevice = (Button) findViewById(R.id.ButtonPairDevice);
		mMode = (Spinner) findViewById(R.id.Mode);
		mHelpButton = (Button) findViewById(R.id.HelpButton);
		
		//Set Listeners
		mHelpButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(Settings.this, Help.class);
				startActivity(i);
        		// Replaces the default transition with a slide to the left for the Help screen;
        		// onBackPressed uses the mirrored pair.
        		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}			
		});
		
		//Setup Modes
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.yb3modes, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mMode.setAdapter(adapter);
		
		//Preset Variables
		mKeyword.setText(Messenger.getMessenger().Keyword);
		mPassword.setText(Messenger.getMessenger().Password);		
		// Throughout this class, spinner position 0 is treated as STAND_ALONE and position 1 as
		// HOTSPOT, both here and in the two listeners below.
		if(Messenger.getMessenger().Mode == yb3mode.HOTSPOT)	mMode.setSelection(1);
		if(Messenger.getMessenger().Mode == yb3mode.STAND_ALONE) mMode.setSelection(0);
		
		//Mode Selector Listener
		mMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			//Correct loading when opening the Activity; only allow Mode Change when isLoaded is true!
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3){
				if(!isLoaded){
					isLoaded = true;
				} else {
					// A mode change is applied at once only while a connection object exists:
					// hSetMode sends it to the device, and the credit fields are cleared because
					// they belonged to the old mode. Without a connection, the pair button reads
					// the spinner later.
					Messenger msg = Messenger.getMessenger();				
					if(msg.mYBConnection != null){
						if(position == 0){
							msg.mYBConnection.hSetMode(yb3mode.STAND_ALONE);
							
							msg.Mode = yb3mode.STAND_ALONE;
					
							msg.CreditStatus = false;
							msg.Credit = 0;
							msg.CreditStatusDateTime = 0;
						}
						if(position == 1){
							msg.mYBConnection.hSetMode(yb3mode.HOTSPOT);
							
							msg.Mode = yb3mode.HOTSPOT;
							
							msg.CreditStatus = false;
							msg.Credit = 0;
							msg.CreditStatusDateTime = 0;
						}
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0){
			}
		});
		
		//Handle Messages
		mHandler = new Handler(){
			// The handler is created on the UI thread, so handleMessage runs there. Each code from
			// 10 to 17 is checked by its own if, and because the codes are distinct, one message
			// runs exactly one branch.
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == yb3SettingsSearching){
					mStatus.setText("Searching");
					// Making the button unclickable stops a second press while a search runs. The
					// connected, error, disconnected, cancelled and no-devices branches make it
					// clickable again.
					mPairDevice.setClickable(false);
				}
					
				if(msg.arg1 == yb3SettingsConnecting){
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mDevice.setText(" ");
					mStatus.setText("Connecting");
					// The connect thread later posts either the error code or the connected code,
					// and whichever arrives dismisses this dialog.
					mConnectingDialog = ProgressDialog.show(Settings.this, "Connecting to Device", "Please wait...", true);
					mPairDevice.setClickable(false);
				}	
				
				if(msg.arg1 == yb3SettingsDisconnecting){
					mStatus.setText("Disconnecting");
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mDevice.setText(" ");
					mPairDevice.setClickable(false);
				}		
					
				if(msg.arg1 == yb3SettingsConnectError){
					if(mConnectingDialog != null)	mConnectingDialog.dismiss();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mStatus.setText("Error Connecting");
					mDevice.setText(" ");
					// setFocusableInTouchMode(true) also makes a view focusable, so after a failed
					// connect the inputs can be edited again.
					mKeyword.setFocusableInTouchMode(true);
					mPassword.setFocusableInTouchMode(true);
					mMode.setFocusable(true);
					mPairDevice.setText("Connect");
					mPairDevice.setClickable(true);
					AlertDialog ad = new AlertDialog.Builder(Settings.this).create();  
					ad.setTitle("Error Connecting");
					ad.setMessage("There was a problem connecting to the Device. Please try again!");
					ad.setButton("OK", new DialogInterface.OnClickListener() {  
					    @Override  
					    public void onClick(DialogInterface dialog, int which) {
					    }  
					}); 
					ad.show();  
				}
				
				if(msg.arg1 == yb3SettingsConnected){
					if(mConnectingDialog != null)	mConnectingDialog.dismiss();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					
					mStatus.setText("Connected");
					// The connect thread stores DeviceName before it posts this code, so the label
					// shows the newly connected device.
					mDevice.setText(Messenger.getMessenger().DeviceName);
					mPairDevice.setText("Disconnect");
					mPairDevice.setClickable(true);
					
					AlertDialog ad = new AlertDialog.Builder(Settings.this).create();  
					ad.setTitle("Connected");
					ad.setMessage("You are successfully connected to " + Messenger.getMessenger().DeviceName);
					ad.setButton("OK", new DialogInterface.OnClickListener() {  
					    @Override  
					    public void onClick(DialogInterface dialog, int which) {
					    }  
					});  
					ad.show();  
				}
					
				if(msg.arg1 == yb3SettingsDisconnected){
					// Input focusability is not touched here, because the pair button's disconnect
					// path restored it before posting Disconnecting.
					mStatus.setText("Disconnected");
					mDevice.setText(" ");
					mPairDevice.setText("Connect");
					mPairDevice.setClickable(true);
				}	

				if(msg.arg1 == yb3SettingsCancelled){
					mStatus.setText("Cancelled");
					mDevice.setText(" ");
					mKeyword.setFocusableInTouchMode(true);
					mPassword.setFocusableInTouchMode(true);
					mMode.setFocusable(true);
					mPairDevice.setText("Connect");
					mPairDevice.setClickable(true);
				}
				
				if(msg.arg1 == yb3SettingsNoDevices){
					mStatus.setText("No Devices Found");
					mDevice.setText(" ");
					mKeyword.setFocusableInTouchMode(true);
					mPassword.setFocusableInTouchMode(true);
					mMode.setFocusable(true);
					mPairDevice.setText("Connect");
					mPairDevice.setClickable(true);
					
					AlertDialog ad = new AlertDialog.Builder(Settings.this).create();  
					ad.setTitle("No Devices Found");
					ad.setMessage("Please try again..");
					ad.setButton("OK", new DialogInterface.OnClickListener() {  
					    @Override  
					    public void onClick(DialogInterface dialog, int which) {
					    }  
					});  
					ad.show();  
				}
			}
		};
		
		//Update UI based on Messenger
		final Messenger m = Messenger.getMessenger();
		mStatus.setText("Idle");
		// A connection object that is not connected leaves the status at "Idle" and the button
		// text as set by the layout.
		if(m.mYBConnection != null){
			if(m.mYBConnection.isConnected){
				mStatus.setText("Connected");
				mPairDevice.setText("Disconnect");
				mDevice.setText(m.DeviceName);
				// While connected, the inputs are made non-focusable. They become focusable again
				// on Disconnect, or when a connect attempt fails or is cancelled.
				mKeyword.setFocusable(false);
				mPassword.setFocusable(false);
				mMode.setFocusable(false);
			}
		}
		
		//Pair Device
		mPairDevice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) {
				// Each field needs at least 4 characters. For example, "abc" (length 3) only shows
				// an error dialog and changes nothing, while "abcd" passes.
				if(mKeyword.getText().toString().length() < 4){
					AlertDialog ad = new AlertDialog.Builder(Settings.this).create();  
					ad.setTitle("Error Connecting");
					ad.setMessage("Invalid App Username entered");
					ad.setButton("OK", new DialogInterface.OnClickListener() {  
					    @Override  
					    public void onClick(DialogInterface dialog, int which) {
					    }  
					});  
					ad.show();  
				} else if (mPassword.getText().toString().length() < 4){
					AlertDialog ad = new AlertDialog.Builder(Settings.this).create();  
					ad.setTitle("Error Connecting");
					ad.setMessage("Invalid Password entered");
					ad.setButton("OK", new DialogInterface.OnClickListener() {  
					    @Override  
					    public void onClick(DialogInterface dialog, int which) {
					    }  
					});  
					ad.show();  
				} else {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					//Check to see if there has been a change in Settings
					final Messenger msg = Messenger.getMessenger();
					// A null stored value counts as no change. SendMode is only ever set to true
					// in this class, so a true value left from earlier stays true.
					if(msg.Keyword != null){
						if(!msg.Keyword.equals(mKeyword.getText().toString())){
							msg.SendMode = true;							
						}
					}
					
					if(msg.Password != null){
						if(!msg.Password.equals(mPassword.getText().toString())){
							msg.SendMode = true;							
						}
					}
					
					// The new values are stored only after the comparisons above, which need the
					// old ones.
					msg.Password = mPassword.getText().toString();
					msg.Keyword = mKeyword.getText().toString();
					
					if(mMode.getSelectedItemPosition() == 1){
						if(msg.Mode != yb3mode.HOTSPOT){
							msg.Mode = yb3mode.HOTSPOT;
							msg.SendMode = true;
						}
					}
					
					if(mMode.getSelectedItemPosition() == 0){
						if(msg.Mode != yb3mode.STAND_ALONE){
							msg.Mode = yb3mode.STAND_ALONE;
							msg.SendMode = true;
						}
					}
					
					//If the Mode has changed in anyway, reset the Credit Information and allow messages to be sent
					if(msg.SendMode){
						// The credit fields are cleared whenever SendMode is true, whether it
						// became true in this press or earlier.
						msg.SendMode = true;
						msg.CreditStatus = false;
						msg.Credit = 0;
						msg.CreditStatusDateTime = 0;
					}
					
					// Save is called once every field is updated and before the connect or
					// disconnect starts.
					msg.Save(Settings.this);
					
					//Connect
					if(msg.mYBConnection == null){
						// A null mYBConnection means there is no connection, so the press
						// connects; otherwise it disconnects. The inputs stay locked for the whole
						// search and connect.
						mMode.setFocusable(false);
						mKeyword.setFocusable(false);
						mPassword.setFocusable(false);
						SendMessage(yb3SettingsSearching);
						mDevice.setText("");
						// If Bluetooth is off, discovery does not start here; it continues from
						// onActivityResult after the enable prompt.
						Preamble();							
					}
					
					//Disconnect
					else {	
						// The inputs are unlocked before the socket is closed, because the UI
						// thread does not wait for the disconnect thread.
						mMode.setFocusable(true);
						mKeyword.setFocusableInTouchMode(true);
						mPassword.setFocusableInTouchMode(true);
						
						mPairDevice.setText("Connect");					
						mDevice.setText("");
						Log.d("Settings","Disconnecting");
						SendMessage(yb3SettingsDisconnecting);
									
						//Disconnect from Device
						new Thread(new Runnable(){
							// cancel runs on a new thread so the UI thread never waits on it. The
							// field is nulled only after cancel returns, so the next press
							// connects again, and Disconnected is posted last.
							public void run() {
								msg.mYBConnection.cancel();
								msg.mYBConnection = null;
								SendMessage(yb3SettingsDisconnected);
							}
						}).start();
					}
				}
			}
		});  
			
		Button mBackButton = (Button) findViewById(R.id.BackButton);
		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				onBackPressed();
			}		
		});
		
		// On API level 8 the screen is locked to portrait, both here and after every configuration
		// change.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * If discovery is still running, its receiver is unregistered here. The finish branch of the
	 * receiver nulls the same field, so the two paths never both unregister it.
	 */
	@Override
	protected void onDestroy() {
		// A search still running when the screen goes no longer reports to it
		if(mBluetoothEventReceiver != null){
			unregisterReceiver(mBluetoothEventReceiver);
			mBluetoothEventReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * This is the return point of Preamble's enable request. On OK, discovery starts; on refusal,
	 * the Cancelled code unlocks the inputs. Other request codes only go to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_ENABLE_BT) {
	        if (resultCode == Activity.RESULT_OK) {
	            //User Accepted Bluetooth Enable
	        	FindNewDevices();
	        } else {
	            //User Rejected Bluetooth Enable
	            SendMessage(yb3SettingsCancelled);
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Message.obtain takes the message from the shared pool and targets mHandler. Only arg1
	 * carries the code.
	 */
	private void SendMessage(int MessageCode){	
		if(mHandler != null){
			Message m = Message.obtain(mHandler);
			m.arg1 = MessageCode;

			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * There are three outcomes. With no adapter, a toast is shown and ConnectError is posted. With
	 * a disabled adapter, the system is asked to enable it and the flow resumes in
	 * onActivityResult. With an enabled adapter, FindNewDevices runs at once.
	 */
	public void Preamble(){
		Log.d(TAG,"Preamble - Start");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The address is logged only when an adapter exists, because the null check comes after
		// this line.
		Log.d(TAG,"My Address: " + (mBluetoothAdapter != null ? mBluetoothAdapter.getAddress() : null));
		
		//Check to see if Device has Bluetooth Capabilities
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Error - Device must have Bluetooth capabilities", Toast.LENGTH_LONG).show();
			SendMessage(yb3SettingsConnectError);
		} 
		else {
    		//Check to see if Bluetooth is Enabled
    		if (!mBluetoothAdapter.isEnabled()) {
    			Log.d(TAG,"Bluetooth not Enabled - Request Enable");
	    		Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    		startActivityForResult(i, REQUEST_ENABLE_BT);
	    	} else {
    			FindNewDevices();
	    	}
		}
	}
	
	public void FindNewDevices(){
		// A selector left from an earlier search is closed so it does not offer devices from the
		// old list.
		if(mDeviceDialog != null){
			mDeviceDialog.dismiss();
			mDeviceDialog = null;
		}
		
		SendMessage(yb3SettingsSearching);
		
		//Find Devices
		Log.d(TAG,"Find New Devices");

		Log.d(TAG,"Finding New Devices");
		// This dialog stays up until ShowDeviceSelector finds a matching device or discovery
		// finishes.
		mProgressDialog = ProgressDialog.show(Settings.this, "Searching for Devices", "Please wait...", true);

		//Collects all Bluetooth Devices found in range
		mDiscoverdDevices = new ArrayList<BluetoothDevice>();

		//Setup Bluetooth Event Listeners
		mBluetoothEventReceiver = new BroadcastReceiver(){
			// For each broadcast, every found device is appended, repeats included, and the
			// selector is refreshed.
			public void onReceive(Context c, Intent i){
				String action = i.getAction();

				//Found a New Device
				if(BluetoothDevice.ACTION_FOUND.equals(action)){
					//Get the BluetoothDevice object from the Intent
					final BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.d(TAG,"Found Device " + device.getName());

					mDiscoverdDevices.add(device);
					ShowDeviceSelector();
				}

				//No More Devices
				if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
					// The null check skips the finish handling once the receiver field has been
					// cleared, for example by onDestroy.
					if(mBluetoothEventReceiver != null){
						mProgressDialog.dismiss();
						mBluetoothAdapter.cancelDiscovery();
						unregisterReceiver(mBluetoothEventReceiver);
						mBluetoothEventReceiver = null;
						Log.d(TAG,"Finnished Discovery");

						// With no matching device, NoDevices unlocks the inputs; with at least
						// one, the selector opened during discovery stays up.
						if(GetFilteredDevices().size() == 0){
							Log.d(TAG,"No Devices Found");
							SendMessage(yb3SettingsNoDevices);
						}
						// This is set last, after unregistering, and it releases the wait loop in
						// ConnectToDevice's thread.
						isFinished = true;
					}
				}
			}
		};

		// The flag is reset before discovery starts, so a connect waits for this search and not an
		// earlier one.
		isFinished = false;
		registerReceiver(mBluetoothEventReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(mBluetoothEventReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		mBluetoothAdapter.startDiscovery();
	}
	
	public void ShowDeviceSelector(){
		Log.d(TAG,"ShowDeviceSelector");	
		final ArrayList<BluetoothDevice> mFilteredDevices = GetFilteredDevices();
		
		final CharSequence[] mItems = new CharSequence[mFilteredDevices.size()];
		for(int x=0;x<mFilteredDevices.size();x++){
			// Each label is the device name followed by two spaces and its address in square
			// brackets, in the same order as mFilteredDevices, so a clicked index maps straight
			// back to its device.
			mItems[x] = mFilteredDevices.get(x).getName() + "  [" + mFilteredDevices.get(x).getAddress() + "]";
		}
		
		//Only rebuild the selector when the list of devices has changed
		if(mDeviceDialog != null && mDeviceDialog.getListView().getAdapter().getCount() == mItems.length){		
		}
		else {
			// For example, if the open dialog lists 2 devices and a repeat broadcast still filters
			// to 2, nothing is rebuilt; a third match rebuilds it. The progress dialog gives way
			// as soon as one device matches.
			if(mFilteredDevices.size() > 0)	if(mProgressDialog != null) mProgressDialog.dismiss();
					
			if(mBluetoothAdapter.isDiscovering() && mFilteredDevices.size() > 0){		
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		    	builder.setTitle("Searching - Select Device");
		    	builder.setItems(mItems, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	// Stopping discovery here leads to the finish broadcast, which sets
		    	    	// isFinished, and ConnectToDevice's thread waits for that.
		    	    	mBluetoothAdapter.cancelDiscovery();
		    	    	
			    		//Check to see if there are messages in the Outbox
						if(Messenger.getMessenger().Outbox.size() > 0){
							AlertDialog ad = new AlertDialog.Builder(Settings.this).create();  
							ad.setTitle("Unsent Messages");
							// The YES or NO answer is stored in ShouldSendOutbox, which is handed
							// to the Comms constructor. With an empty Outbox, the previous value
							// is kept.
							ad.setMessage("There have " + Messenger.getMessenger().Outbox.size() + " messages in the Outbox.\nWould you like to send them now?");
							ad.setButton("YES", new DialogInterface.OnClickListener() {  
							    @Override  
							    public void onClick(DialogInterface dialog, int which) {
							    	ShouldSendOutbox = true;
							    	ConnectToDevice(mFilteredDevices.get(item));
							    }  
							});
							
							ad.setButton2("NO", new DialogInterface.OnClickListener() {  
							    @Override  
							    public void onClick(DialogInterface dialog, int which) {
							    	ShouldSendOutbox = false;
							    	ConnectToDevice(mFilteredDevices.get(item));
							    }  
							});
							
							ad.show();  
						} 
						else {
							ConnectToDevice(mFilteredDevices.get(item));
						}
		    	    }
		    	});
		    	
		    	// Cancelling the list stops discovery and posts Cancelled, which unlocks the
		    	// inputs.
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    		
		    		public void onCancel(DialogInterface dialog){
		    			Log.d(TAG,"Cancelled");
		    			mBluetoothAdapter.cancelDiscovery();
		    			SendMessage(yb3SettingsCancelled);
		    		}
		    	});
		    	
		    	// The old dialog is dismissed before mDeviceDialog is pointed at the new one.
		    	if(mDeviceDialog != null){
		    		mDeviceDialog.dismiss();
		    	}
			
		    	mDeviceDialog = builder.create();
				mDeviceDialog.show();
			}
			
			Log.d(TAG,"ShowDeviceSelector - Stop");
		}
	}
	
	/**
	 * Keeps only devices whose name is non-null and starts with one of three fixed prefixes, in
	 * discovery order and each only once. For example, discovered [A, B, A] with A and B matching
	 * gives [A, B]. It is rebuilt from mDiscoverdDevices on every call.
	 */
	public ArrayList<BluetoothDevice> GetFilteredDevices(){
		ArrayList<BluetoothDevice> mFilteredDevices = new ArrayList<BluetoothDevice>();
		for(int x=0;x<mDiscoverdDevices.size();x++){
			//Filter Evmelio Devices
			String name = mDiscoverdDevices.get(x).getName();
			if(name != null){
				if(name.startsWith("XMARX") || name.startsWith("EVMELIO") || name.startsWith("ROCKSTAR")){
					if(!mFilteredDevices.contains(mDiscoverdDevices.get(x))){
						mFilteredDevices.add(mDiscoverdDevices.get(x));
					}
				}
			}
		}
		
		return mFilteredDevices;
	}

	/**
	 * Called from the selector on the UI thread; it posts Connecting, then starts a worker thread.
	 * That thread waits for discovery to end, tries to open a socket for at most 30 seconds,
	 * updates Messenger, and then calls the Comms loop directly on itself.
	 */
	public void ConnectToDevice(final BluetoothDevice Device){
		final Messenger msg = Messenger.getMessenger();
		
		SendMessage(yb3SettingsConnecting);

		Log.d(TAG,"Connecting to " + Device.getAddress());
		mStatus.setText("Connecting");

		//Wait for discovery to finish, then connect
		new Thread(new Runnable(){
			public void run(){
				// Polls the volatile isFinished every 2000 ms, so the connect starts up to 2
				// seconds after discovery ends. An interrupt is only printed and the loop
				// continues.
				while(!isFinished){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				boolean isConnected = false;
				
				BluetoothSocket mSocket = null;
				//Establish Connection, trying each method in turn
				ExecutorService executor = Executors.newCachedThreadPool();
				
				// Tries a secure RFCOMM socket, then an insecure one, then channel 1 through
				// reflection, stopping at the first non-null socket.
				Callable<BluetoothSocket> task = new Callable<BluetoothSocket>(){
				   public BluetoothSocket call(){
				      BluetoothSocket mSocket = ConnectSecure(Device);
				      if(mSocket == null) mSocket = ConnectInsecure(Device);
				      if(mSocket == null) mSocket = ConnectHack(Device);
				      // A socket that connects after the wait below gave up is closed, as nothing takes it
				      if(mSocket != null && Thread.currentThread().isInterrupted()) try { mSocket.close(); mSocket = null; } catch (IOException e) {}
				      return mSocket;
				   }
				 };
				 
				Log.d(TAG,"Connecting...");
				Future<BluetoothSocket> future = executor.submit(task);
				try{
					// Waits at most 30 seconds. On timeout or any failure, cancel(true) interrupts
					// the task and mSocket stays null, so ConnectError is posted. shutdown lets
					// the pool's thread end once the task finishes.
					mSocket = future.get(30, TimeUnit.SECONDS); 
				} catch(Exception ex){
					Log.d(TAG,"Connection Timeout");
					future.cancel(true);
				}
				executor.shutdown();
				
				if(mSocket != null) isConnected = true;
				
				//Establish Comms Loop
				if(isConnected){
					Log.d(TAG,"Connecting");
					// ShouldSendOutbox was set on the UI thread before this thread was started, so
					// its value is visible here.
					msg.mYBConnection = new Comms(mSocket, ShouldSendOutbox);
					
					// SendMode becomes true when the new name differs from the stored one or when
					// no name was stored. For example, a stored null sets it to true.
					if(msg.DeviceName != null){
						if(!msg.DeviceName.equals(Device.getName())){
							msg.SendMode = true;
						}
					} else	{
						msg.SendMode = true;
					}
					
					msg.DeviceName = Device.getName();	
					
					//If the Device has been changed in anyway, reset the Credit Information and allow messages to be sent
					if(msg.SendMode){					
						msg.CreditStatus = false;
						msg.Credit = 0;
						msg.CreditStatusDateTime = 0;
					}

					// Connected is posted before run(), because run() is called directly on this
					// thread and whatever follows runs only after it returns.
					SendMessage(yb3SettingsConnected);				
					
					//Start Receiving Data
					msg.mYBConnection.run();
					Log.d(TAG,"Connected!");	
				} else {
					SendMessage(yb3SettingsConnectError);
					Log.d(TAG,"Error Connecting - Service Discovery Failure");
				}
			}
		}).start();
	}

	/**
	 * Returns a connected socket or null. Any Throwable, including a failure to create the socket,
	 * leads to null after closing any socket that was made.
	 */
	private BluetoothSocket ConnectSecure(BluetoothDevice Device){
		BluetoothSocket socket = null;
		Log.d(TAG,"Attempting ConnectSecure");
		try {
			//Get a BluetoothSocket to Connect to Device
			socket = Device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();
			Log.d(TAG,"Connected with ConnectSecure");
		} catch (Throwable e) {
			Log.d(TAG,"ConnectSecure Failed");
			// A socket made before connect failed is closed, not just dropped
			if(socket != null) try { socket.close(); } catch (IOException x) {}
			socket = null;
		}  
		
		return socket;
	}

	/**
	 * Same contract as ConnectSecure, using the insecure socket variant with the same service
	 * UUID; it is tried only when the secure attempt returned null.
	 */
	private BluetoothSocket ConnectInsecure(BluetoothDevice Device){
		BluetoothSocket socket = null;
		Log.d(TAG,"Attempting ConnectInSecure");
		try {
			//Get a BluetoothSocket to Connect to Device
			socket = Device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();     
			Log.d(TAG,"Connected with ConnectInsecure");
		} catch (Throwable e) {
			Log.d(TAG,"ConnectInSecure Failed");
			// A socket made before connect failed is closed, not just dropped
			if(socket != null) try { socket.close(); } catch (IOException x) {}
			socket = null;
		}  

		return socket;
	}
	
	private BluetoothSocket ConnectHack(BluetoothDevice Device){
		BluetoothSocket socket = null;
		Log.d(TAG,"Attempting ConnectHack");
		try {
			// createRfcommSocket(int) is not in the public BluetoothDevice API, so it is looked up
			// by reflection and called with channel 1, with no service lookup.
			Method m = Device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
			socket = (BluetoothSocket)m.invoke(Device, 1);  
			socket.connect();
			Log.d(TAG,"Connected with ConnectHack");
		} catch (Throwable e) {
			Log.d(TAG,"ConnectHack Failed");
			// A socket made before connect failed is closed, not just dropped
			if(socket != null) try { socket.close(); } catch (IOException x) {}
			socket = null;
		}  

		return socket;
	}

	//Internal Variable
	private static final String TAG = "Settings";
	/**
	 * Stays false until the spinner's first selection callback, and is never reset, so every later
	 * selection applies a mode change.
	 */
	private boolean isLoaded = false;
	
	//XML Views
	private Button mHelpButton;
	private Button mPairDevice;
	private TextView mStatus;
	private TextView mDevice;
	private TextView mKeyword;
	private TextView mPassword;
	private Spinner mMode;
	/**
	 * False by default; set by the Outbox dialog before connecting and passed to Comms.
	 */
	private boolean ShouldSendOutbox = false;
	
	//Bluetooth Variable
	private BroadcastReceiver mBluetoothEventReceiver;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Holds every device reported during the current discovery, repeats included; a new list is
	 * created on each FindNewDevices call.
	 */
	private ArrayList<BluetoothDevice> mDiscoverdDevices;
	/**
	 * The request code that onActivityResult matches for the Bluetooth enable prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private Handler mHandler;
	private AlertDialog mDeviceDialog;
	private AlertDialog mConnectingDialog;
	/**
	 * Holds the ProgressDialog from FindNewDevices, stored as its superclass AlertDialog.
	 */
	private AlertDialog mProgressDialog;
	/**
	 * Volatile because the receiver writes it on the main thread while the connect thread reads it
	 * in a loop.
	 */
	private volatile boolean isFinished;
	
	//Connection Change Types
	private static final int yb3SettingsSearching = 10;
	/**
	 * These are the arg1 values for mHandler, 10 to 17 together with Searching above. They must
	 * stay distinct, because handleMessage checks each one with a separate if.
	 */
	private static final int yb3SettingsConnecting = 11;
	private static final int yb3SettingsDisconnecting = 12;
	private static final int yb3SettingsConnectError = 13;
	private static final int yb3SettingsConnected = 14;
	private static final int yb3SettingsDisconnected = 15;
	private static final int yb3SettingsCancelled = 16;
	private static final int yb3SettingsNoDevices = 17;
}
