package com.evmelio.messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evmelio.messenger.Messenger;
import com.evmelio.messenger.R;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity {

	final public static String TAG = "Splash";
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Load starts only on first creation; an activity recreated with saved state skips it
		// rather than starting a second load.
		if (savedInstanceState == null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Initial Loading");
					Messenger.getMessenger().Load(Splash.this);
				}
			});
			thread.start();
		}
		
		String version = "1.3.0";
		Toast.makeText(this, "YB Messenger Version " + version, Toast.LENGTH_LONG).show();
		
		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Intent i = new Intent(Splash.this, Home.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			}
		};
		// Home opens 3000 ms after onCreate, from the Timer's own thread, whether or not the load
		// thread has finished; nothing here waits for it. onDestroy cancels it.
		timer.schedule(task, 3000);

		// If Froyo only allow portrait mode.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// If Froyo only allow portrait mode.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		// A destroyed splash, or one recreated with a timer of its own, does not open Home too
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// block back button
		return;
	}
	
}
