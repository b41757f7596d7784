/*
 * Home screen of the messenger: it shows the connection panel, the credit panel and the inbox
 * icon, all read from the shared Messenger singleton, and opens the folder, compose and settings
 * screens. In onResume it installs its notification Handler on the current connection, so codes
 * sent by the connection refresh the panels on the UI thread. A Timer started in onCreate saves
 * the Messenger state once a minute, but only while isBackground is false. The state is also saved
 * in onStop and onDestroy.
 */
package com.evmelio.messenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evmelio.messenger.Comms;
import com.evmelio.messenger.Messenger;
import com.evmelio.messenger.R;
import com.evmelio.messenger.YBMessage;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends Activity {

	private static final String TAG = "Home";
	private Button mButtonCheck ;
	private Button mButtonInbox ; 
	private Button mButtonOutbox ; 
	private Button mButtonSent ; 
	private Button mButtonCompose ; 
	private Button mButtonSettings ; 
	private TextView mBluetoothStatus ;
	private FrameLayout mBluetoothFrame ;
	private FrameLayout mCreditFrame ;
	private TextView mCreditStatus ;
	private Handler mHandlerNotification	;
	/**
	 * Set false in onCreate and onResume and true in onPause and onDestroy. The timer task reads
	 * it to skip saving while the screen is not in the foreground.
	 */
	public boolean isBackground ;
	/**
	 * Its task runs on the Timer's own thread, not on the UI thread.
	 */
	private Timer PeriodicMessageJournal ; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		mButtonCheck = (Button) findViewById(R.id.ButtonCheck);
		mButtonInbox = (Button) findViewById(R.id.ButtonInbox);
		mButtonOutbox = (Button) findViewById(R.id.ButtonOutbox);
		mButtonSent = (Button) findViewById(R.id.ButtonSent) ;
		mButtonCompose = (Button) findViewById(R.id.ButtonCompose);
		mButtonSettings = (Button) findViewById(R.id.ButtonSettings);
		mBluetoothFrame = (FrameLayout) findViewById(R.id.BluetoothFrame) ;
		mBluetoothStatus = (TextView) findViewById(R.id.BluetoothStatus);
		mCreditFrame = (FrameLayout) findViewById(R.id.CreditFrame) ;
		mCreditStatus = (TextView) findViewById(R.id.CreditStatus) ; 
		
		// RefreshCreditStatus below always sets this text again, so this placeholder is replaced
		// at once.
		mCreditStatus.setText("Unknown Credit Status") ;
		mCreditFrame.setBackgroundResource(R.drawable.credits) ;
		
		// Fills the panels from the singleton's current state before any notification has arrived.
		RefreshConnectionStatus();
		RefreshCreditStatus() ;
		
		// Created in onCreate, so it is bound to the UI thread's looper and can touch views when
		// the connection posts from elsewhere. arg1 carries one of Comms' Notifications codes;
		// other values are ignored.
		mHandlerNotification = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.arg1 == Comms.Notifications.NO_MORE_MESSAGES)
					RefreshConnectionStatus();
				
				if (msg.arg1 == Comms.Notifications.ALL_MESSAGES)
					RefreshInboxIcon();
				
				if (msg.arg1 == Comms.Notifications.REQUESTING_MESSAGES)
					mBluetoothStatus.setText("Message Request in progress");
				if (msg.arg1 == Comms.Notifications.NOTIFY_UI)
					mBluetoothStatus.setText("Message Request Queued");
				if (msg.arg1 == Comms.Notifications.COMMS_CLOSED)
				{
					mBluetoothStatus.setText("Disconnected or Lost Connection");
					
					RefreshConnectionStatus();
				}
				
				// Refreshes the same three panels that onResume refreshes.
				if (msg.arg1 == Comms.Notifications.UPDATE_STATUS)
				{
					RefreshInboxIcon();
					
					RefreshConnectionStatus();
					
					RefreshCreditStatus() ;
				}
				
				if (msg.arg1 == Comms.Notifications.INVALID_LOGIN)
				{
					RefreshConnectionStatus(); 
					
					RefreshCreditStatus() ;
					
					// Set after the refresh, which would otherwise replace it
					mBluetoothStatus.setText("Invalid Login");
				}
			}			
		};
		
		mButtonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// A request is sent only when a connection object exists and its isConnected flag
				// is true. Otherwise only the panel text changes.
				if (Messenger.getMessenger().mYBConnection != null && Messenger.getMessenger().mYBConnection.isConnected)
				{
					mBluetoothStatus.setText("Checking New Messages") ;
					// Later notification codes passed to mHandlerNotification can replace the
					// status text set just above.
					Messenger.getMessenger().mYBConnection.hRequestMessagesRemote(); 
				}
				else
					mBluetoothStatus.setText("Unable to Check for Messages\nNot Connected") ;
			}
		}) ;

		mButtonInbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(Home.this, Folder.class );
				// Folder receives the folder as the enum constant's name string under the key
				// "FOLDER".
				i.putExtra("FOLDER", Messenger.FolderType.INBOX.name()) ;
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		}) ;
		
		mButtonOutbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(Home.this, Folder.class );
				i.putExtra("FOLDER", Messenger.FolderType.OUTBOX.name());
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		}) ;

		mButtonSent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(Home.this, Folder.class );
				i.putExtra("FOLDER", Messenger.FolderType.SENT.name());
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		}) ;

		mButtonCompose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Messenger m = Messenger.getMessenger() ;
				
				// if we know we can't send because we have zero credit, put a message up
				if (m.CreditStatus)
				{
					if (m.Credit > 0)
					{
						Intent i = new Intent(Home.this, Compose.class );
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else
					{
						AlertDialog ad=new AlertDialog.Builder(Home.this).create();
						ad.setTitle("No Credit");
						ad.setMessage("Unable to send Messages as you don't have any Credits.");					        
						// The only button just closes the dialog; nothing else happens.
						ad.setButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 
						    	// do nothing 
						    	return;
						    } 
						}); 
						ad.show(); 
					}
				}
				else
				{
					Intent i = new Intent(Home.this, Compose.class );
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}

			}
		}) ;
		

		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(Home.this, Settings.class );
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		}) ;

		// Tapping the connection panel opens Settings, the same as the Settings button.
		mBluetoothFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(Home.this, Settings.class );
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		}) ;
		
		isBackground = false ;
		PeriodicMessageJournal = new Timer() ;
		// With a delay of 0 and a period of 60000 ms, the first run is immediate and then one
		// follows every 60 seconds. A run is skipped, not cancelled, while isBackground is true.
		PeriodicMessageJournal.schedule(new TimerTask() 
		{			
			@Override
			public void run() 
			{
				if (!isBackground)
				{
					// run every minute
					Log.d(TAG, "Message Journal") ;
					Messenger.getMessenger().Save(Home.this) ;
				}
			}
		}, 0, 60000);		
		
		// The check is an exact equality, so the portrait lock applies on that one API level only.
		// onConfigurationChanged applies it again.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	protected void onDestroy() {
		// Set before saving so the timer task skips its own save from now on.
		isBackground = true ; 
		Log.d(TAG, "onDestroy - Home") ;
		Messenger.getMessenger().Save(this) ;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		// Periodic saves stop until onResume clears the flag again.
		isBackground = true ;
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    public void RefreshConnectionStatus() 
    {
    	Messenger msg = Messenger.getMessenger() ;
        if (msg.mYBConnection != null && msg.mYBConnection.isConnected) 
        {
        	// For example, Keyword "abc", version "1.2" and 3 unread messages give "Connected as
        	// abc 1.2", a blank line, then "3 unread message(s)".
        	mBluetoothStatus.setText("Connected as " + msg.Keyword + " " + msg.mDeviceVersion + "\n\n" + msg.CountUnreadMessages() + " unread message(s)") ;
        	mBluetoothFrame.setBackgroundResource(R.drawable.bluetooth_on_panel) ;
        } 
        else 
        {
        	mBluetoothStatus.setText("Not Connected\n\n" + msg.CountUnreadMessages() + " unread message(s)") ;
	        mBluetoothFrame.setBackgroundResource(R.drawable.bluetooth_off_panel) ;
        }
    }		

    public void RefreshCreditStatus() 
    {
    	Messenger msg = Messenger.getMessenger() ;
    	if (msg.CreditStatus)
    	{
    		// CreditStatusDateTime is passed to java.sql.Date as epoch milliseconds. The default
    		// locale's short date and time pattern formats it.
    		mCreditStatus.setText("Credit Balance is " + msg.Credit + " at " + DateFormat.getInstance().format(new Date(msg.CreditStatusDateTime))) ;
    		// Any Credit of zero or below shows the no_credits panel.
    		if (msg.Credit > 0)
    			mCreditFrame.setBackgroundResource(R.drawable.credits) ;
    		else
    			mCreditFrame.setBackgroundResource(R.drawable.no_credits) ;
    	}
    	else
    	{
    		mCreditStatus.setText("Unknown Credit Balance") ;
    		// With an unknown balance the panel keeps the normal credits image, so Compose is not
    		// blocked (see the Compose button).
    		mCreditFrame.setBackgroundResource(R.drawable.credits) ;
    	}
    	
    }


    public void RefreshInboxIcon() 
    {
    	Messenger msg = Messenger.getMessenger() ;
		// The loop walks a clone of the inbox, so changes to Inbox during the loop do not affect
		// it. It stops at the first UNREAD message; an empty inbox, or one with no unread message,
		// falls through to the plain icon.
		for (YBMessage m: (ArrayList<YBMessage>) msg.Inbox.clone())
			if (m.Status == YBMessage.MessageStatus.UNREAD) {
				mButtonInbox.setBackgroundResource(R.drawable.home_inbox_alert) ;
				return;
			}
		
		mButtonInbox.setBackgroundResource(R.drawable.home_inbox) ;
    }
    
	/**
	 * Back presses are ignored, so this screen cannot be closed with the back key.
	 */
	@Override
	public void onBackPressed()
	{
		// do nothing. 
	}

    @Override
	protected void onResume() {
    	Log.d(TAG, "onResume") ;
		super.onResume();
		
		// We could have been paused before now, so reset the pause flag
		isBackground = false ;
		
     	Messenger msg = Messenger.getMessenger() ;
     	
     	if (msg.mYBConnection != null)
    	{
    		// The handler is handed to the connection on every resume, so its notifications reach
    		// this screen. If no connection exists yet, nothing is installed and only the
    		// refreshes below update the screen.
    		msg.mYBConnection.NotificationHandler = this.mHandlerNotification ;
    	}
		
		// be sure to Refresh Inbox each time we return
		RefreshInboxIcon();
        RefreshConnectionStatus();
        RefreshCreditStatus() ;
	    
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "Home - onStop") ;
		super.onStop();
		// Saves after the framework's onStop, whether or not the timer has saved recently.
		Messenger.getMessenger().Save(this) ;
	} 


}
