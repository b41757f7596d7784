/*
 * Shows one message from the inbox, outbox or sent folder of the shared Messenger, chosen by the
 * folder name and list index passed in the launching intent. onCreate finds the message, marks it
 * read, builds the sender or recipient label through LookupContact, and sets up the Back, Reply
 * and Delete buttons. Delete removes the message from the same live folder list it was read from,
 * then leaves through onBackPressed, which also plays the reverse slide animation. Reply is hidden
 * for outbox and sent messages, so it can only be used on inbox items.
 */
package com.evmelio.messenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelio.messenger.Messenger;
import com.evmelio.messenger.R;
import com.evmelio.messenger.YBMessage;

import java.sql.Date;
import java.text.DateFormat;

public class Detail extends Activity {

	private Messenger msg;
	private Messenger.FolderType mFolder;
	/**
	 * Index into the live folder list; Folder passes the row position of its own copy, so the two
	 * line up only while the live list is unchanged since that copy was made.
	 */
	private int mFolderItem;
	/**
	 * Stays null when the index is out of range for the chosen folder, and then the text views
	 * keep their layout defaults.
	 */
	private YBMessage mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		TextView mSender = (TextView) findViewById(R.id.Sender);
		TextView mDateTime = (TextView) findViewById(R.id.DateTime);
		TextView mText = (TextView) findViewById(R.id.Text);
		TextView mDirection = (TextView) findViewById(R.id.MyDirection);
		TextView mDate = (TextView) findViewById(R.id.MyDate);

		Button mBackButton = (Button) findViewById(R.id.BackButton);
		Button mReplyButton = (Button) findViewById(R.id.ReplyButton);
		Button mDeleteButton = (Button) findViewById(R.id.DeleteMessage);

		// Folder.TAG carries the enum name, so valueOf turns it back into a FolderType; a missing
		// or unknown name makes valueOf throw.
		mFolder = Messenger.FolderType.valueOf(getIntent().getExtras().getString(Folder.TAG));
		mFolderItem = getIntent().getExtras().getInt("ITEM");

		msg = Messenger.getMessenger();

		// The size checks guard against an index past the end, for example item 3 when the inbox
		// now holds three messages at indices 0 to 2.
		if (mFolder == Messenger.FolderType.INBOX && msg.Inbox.size() > mFolderItem)
			mMessage = msg.Inbox.get(mFolderItem);

		if (mFolder == Messenger.FolderType.OUTBOX) {
			if (msg.Outbox.size() > mFolderItem)
				mMessage = msg.Outbox.get(mFolderItem);

			mReplyButton.setVisibility(View.INVISIBLE);
		}

		if (mFolder == Messenger.FolderType.SENT) {
			if (msg.Sent.size() > mFolderItem)
				mMessage = msg.Sent.get(mFolderItem);

			mReplyButton.setVisibility(View.INVISIBLE);
		}

		if (mMessage != null) {
			// The status is set on the shared message object, so the folder list shows it with the
			// read background after it refreshes.
			mMessage.Status = YBMessage.MessageStatus.READ;

			String Friendly = "";

			// An incoming message shows one sender: the contact name when one is found, otherwise
			// the raw address.
			if (mMessage.Direction == YBMessage.MessageDirection.INCOMING) {
				Friendly = LookupContact(mMessage.From);
				if (Friendly.equals(""))
					Friendly = mMessage.From;

				mDirection.setText("From:");
				mDate.setText("Received:");
			}

			if (mMessage.Direction == YBMessage.MessageDirection.OUTGOING) {
				StringBuilder sb = new StringBuilder();
				String Label;

				// The separator goes only between entries: with two recipients it follows index 0
				// because 0 < 1, but not index 1.
				for(int x=0; x<mMessage.Recipients.size(); x++) {
					Label = LookupContact(mMessage.Recipients.get(x));
					if (Label.equals("")) {
						sb.append(mMessage.Recipients.get(x));
					} else {
						sb.append(Label);
					}

					if (x < mMessage.Recipients.size() - 1)
						sb.append(", ");
				}

				if (mMessage.Twitter)
					sb.append("Twitter, ");
				if (mMessage.Facebook)
					sb.append("Facebook, ");
				if (mMessage.MyGroup)
					sb.append("MyGroup, ");
				if (mMessage.YBlog)
					sb.append("YBlog, ");

				Friendly = sb.toString();

				mDirection.setText("To:");
				mDate.setText("Sent:");
			}

			mSender.setText(Friendly);
			// DateTime is taken as milliseconds since the epoch and formatted in the default
			// locale's short date and time style.
			mDateTime.setText(DateFormat.getInstance().format(new Date(mMessage.DateTime)));
			mText.setText(mMessage.Text);
		}

		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mReplyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Detail.this, Compose.class);
				i.putExtra("ADDRESS", mMessage.From);
				Detail.this.startActivity(i);
				Detail.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(Detail.this);

				alert.setTitle("Confirm Delete");
				alert.setMessage("Are you sure you want to delete this Message?");

				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mFolder == Messenger.FolderType.INBOX) {
							// remove(Object) matches the message itself rather than a position, so
							// it still finds the message if its index has moved since onCreate.
							msg.Inbox.remove(mMessage);
						}

						if (mFolder == Messenger.FolderType.OUTBOX) {
							msg.Outbox.remove(mMessage);
						}

						if (mFolder == Messenger.FolderType.SENT) {
							msg.Sent.remove(mMessage);
						}

						onBackPressed();
					}
				});

				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				alert.show();
			}
		});

		// On Android 2.2 only, the screen is locked to portrait; onConfigurationChanged applies
		// the same lock again.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * Check if a phone number or e-mail address (Query) is in the contact list
	 * 
	 * @param Query
	 * @return contact name
	 */
	public String LookupContact(String Query) {
		Uri uri;
		Cursor c;

		// Null or empty input returns the empty string, which callers treat as no contact found.
		if (Query == null || Query.equals(""))
			return "";

		// A query containing '@' is looked up as an e-mail address; anything else goes through the
		// phone-number filter.
		if (Query.contains("@")) {
			uri = Uri.withAppendedPath(
					ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
					Uri.encode(Query));

			c = getContentResolver().query(uri,
					new String[] { ContactsContract.Data.DISPLAY_NAME },
					null, null, null);

			// Only the first matching row is used; with no match the method falls through to the
			// empty string.
			if (c.moveToFirst()) {
				return c.getString(c
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} else {
			uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(Query));

			c = getContentResolver().query(uri,
					new String[] { ContactsContract.Data.DISPLAY_NAME },
					null, null, null);

			if (c.moveToFirst()) {
				return c.getString(c
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		}

		return "";
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Leaving slides the other way from the slide-in-right animation used when this screen
		// opens.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
