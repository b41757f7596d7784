/*
 * Shows the help layout with a Back button that, like the system Back key, closes the screen
 * through onBackPressed.
 */
package com.evmelio.messenger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evmelio.messenger.R;

/**
 * Shows how to set up and use the app; opened from Settings.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		Button mBackButton = (Button) findViewById(R.id.BackButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Plays the slide animation after finishing, the same exit Compose uses.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
