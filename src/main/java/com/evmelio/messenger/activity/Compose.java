/*
 * Builds a YBMessage from the form and refuses it when the text is empty or it has neither a
 * recipient nor a channel. Otherwise Send gives it an ID unused in Outbox and Sent, queues it in
 * the Outbox and hands it to the connection only when one is connected. It then saves the folders
 * and closes. onCreate finds the views and wires Back and Send, and every exit goes through
 * onBackPressed so the close always slides out.
 */
package com.evmelio.messenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.evmelio.messenger.Messenger;
import com.evmelio.messenger.R;
import com.evmelio.messenger.YBMessage;

import java.util.Calendar;

/**
 * Writes a new message to the recipients in RecipientContainer and the toggled channels. The
 * message is queued in the Outbox and handed to the device when connected; Detail's Reply fills
 * the recipient from the "ADDRESS" extra.
 */
public class Compose extends Activity {

	private EditText mRecipients;
	private EditText mMessage;
	private ToggleButton mFacebook;
	private ToggleButton mTwitter;
	private ToggleButton mMyGroup;
	private ToggleButton mYBlog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose);

		mRecipients = (EditText) findViewById(R.id.RecipientContainer);
		mMessage = (EditText) findViewById(R.id.Message);
		mFacebook = (ToggleButton) findViewById(R.id.ClickFacebook);
		mTwitter = (ToggleButton) findViewById(R.id.ClickTwitter);
		mMyGroup = (ToggleButton) findViewById(R.id.ClickMyGroup);
		mYBlog = (ToggleButton) findViewById(R.id.ClickYBlog);

		Button mBackButton = (Button) findViewById(R.id.BackButton);
		Button mSendButton = (Button) findViewById(R.id.SendButton);

		// Both the extras and the key are checked, so opening Compose from Home without extras
		// leaves the recipients empty.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("ADDRESS") != null)
			mRecipients.setText(getIntent().getExtras().getString("ADDRESS"));

		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Send();
			}
		});
	}

	public void Send() {
		Messenger msg = Messenger.getMessenger();
		String Text = mMessage.getText().toString();

		// Recipients are comma separated; blanks between the commas are skipped.
		YBMessage m = new YBMessage();
		for (String r : mRecipients.getText().toString().split(",")) {
			if (!r.trim().equals(""))
				m.Recipients.add(r.trim());
		}
		m.Facebook = mFacebook.isChecked();
		m.Twitter = mTwitter.isChecked();
		m.MyGroup = mMyGroup.isChecked();
		m.YBlog = mYBlog.isChecked();

		// A channel alone is enough, so text with no recipients but Twitter checked passes.
		// Returning here leaves Compose open with the form as typed.
		if (Text.equals("") || (m.Recipients.size() == 0 && !m.Facebook && !m.Twitter && !m.MyGroup && !m.YBlog)) {
			AlertDialog ad = new AlertDialog.Builder(Compose.this).create();
			ad.setTitle("Unable to Send");
			ad.setMessage("Please enter a message and at least one recipient or channel.");
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ad.show();
			return;
		}

		// Comms parses the ID as an integer and looks it up in the Outbox, so it is the first
		// number that no queued or sent message holds.
		int ID = 1;
		// Example: an Outbox holding ID 1 and a Sent folder holding ID 2 give ID 3, while empty
		// folders give 1.
		while (msg.findMessageForID(Messenger.FolderType.OUTBOX, Integer.toString(ID)) != null
				|| msg.findMessageForID(Messenger.FolderType.SENT, Integer.toString(ID)) != null)
			ID++;

		m.ID = Integer.toString(ID);
		m.Direction = YBMessage.MessageDirection.OUTGOING;
		m.Status = YBMessage.MessageStatus.READ;
		m.UpdatePart(1, Text);
		m.DateTime = Calendar.getInstance().getTimeInMillis();
		// The message is queued before any send is tried, so it is in the Outbox whether or not a
		// connection exists.
		msg.Outbox.add(m);

		// Without a connection the message waits in the Outbox until Settings offers to send it.
		if (msg.mYBConnection != null && msg.mYBConnection.isConnected)
			msg.mYBConnection.hSendMessage(ID, m.Recipients, m.Facebook, m.Twitter, m.MyGroup, m.YBlog, m.Text);

		// Save runs after the Outbox change so the queued message is written with the folders.
		msg.Save(this);
		onBackPressed();
	}

	/**
	 * Shared by the Back button, Send and the system Back key, so every exit plays the same slide.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
