/*
 * Seeds three Inbox, two Outbox and two Sent messages, with contact names for two of the
 * addresses. It then checks, through Home's buttons, how Folder lists each folder, how Detail
 * shows a message and marks it read, how Reply fills Compose and how Delete asks first. Rows are
 * rendered through the list adapter's getView, and their backgrounds are read by drawable resource
 * ID.
 */
package com.evmelio.messenger;

import static com.evmelio.messenger.Host.click;
import static com.evmelio.messenger.Host.press;
import static com.evmelio.messenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelio.messenger.activity.Compose;
import com.evmelio.messenger.activity.Detail;
import com.evmelio.messenger.activity.Folder;
import com.evmelio.messenger.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Date;
import java.text.DateFormat;

import standin.Contacts;

/** Browsing, reading, replying to and deleting messages from Home's folder buttons. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	/**
	 * Initialised before msg and before the constructor body, so the Host constructor empties the
	 * Messenger before the seed messages are added.
	 */
	private final Host host = new Host();
	private final Messenger msg = Messenger.getMessenger();

	/**
	 * Contacts maps two of the three senders to names; 0999000111 has none, so rows show it as a
	 * number. Only the first Sent message carries a channel flag.
	 */
	public FolderTest() {
		Contacts.add("0771234567", "Alice");
		Contacts.add("bob@example.com", "Bob");
		msg.Inbox.add(incoming("1", "0771234567", "Hi from Alice", YBMessage.MessageStatus.UNREAD));
		msg.Inbox.add(incoming("2", "bob@example.com", "Hi from Bob", YBMessage.MessageStatus.READ));
		msg.Inbox.add(incoming("3", "0999000111", "Who is this", YBMessage.MessageStatus.UNREAD));
		msg.Outbox.add(outgoing("1", "Waiting", "0771234567", "0999000111"));
		msg.Outbox.add(outgoing("2", "Waiting too", "bob@example.com"));
		msg.Sent.add(outgoing("3", "Gone", "bob@example.com", "0999000111"));
		msg.Sent.add(outgoing("4", "Gone too", "0771234567"));
		msg.Sent.get(0).Twitter = true;
	}

	/**
	 * DateTime is a fixed base plus the ID, so message 1 is dated 1700000000001 and the dates sort
	 * the same way as the IDs.
	 */
	private static YBMessage incoming(String id, String from, String text, YBMessage.MessageStatus status) {
		YBMessage m = YBMessage.Decoder(id, from, text, YBMessage.MessageDirection.INCOMING);
		m.Status = status;
		m.DateTime = 1700000000000L + Long.parseLong(id);
		return m;
	}

	/**
	 * The first address goes through Decoder and the others are appended to Recipients; Outbox row
	 * 0 then reads "Alice, 0999000111", so both are listed.
	 */
	private static YBMessage outgoing(String id, String text, String... to) {
		YBMessage m = YBMessage.Decoder(id, to[0], text, YBMessage.MessageDirection.OUTGOING);
		for (int x = 1; x < to.length; x++) m.Recipients.add(to[x]);
		m.DateTime = 1700000000000L + Long.parseLong(id);
		return m;
	}

	/**
	 * Asks the adapter for a new view with no recycled one, so the row reflects the folder's
	 * current state.
	 */
	private View row(Activity folder, int position) {
		ListView list = (ListView) folder.findViewById(R.id.FolderView);
		return list.getAdapter().getView(position, null, list);
	}

	private static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads which drawable resource the row's background came from, which tells unread rows from
	 * read ones.
	 */
	private static int background(View row) {
		return shadowOf(row.findViewById(R.id.Background).getBackground()).getCreatedFromResId();
	}

	private Activity open(int button) {
		click(host.top(), button);
		return host.next();
	}

	@Test
	public void eachFolderListsItsMessages() {
		host.home();
		Activity inbox = open(R.id.ButtonInbox);
		assertTrue(inbox instanceof Folder);
		assertEquals(3, ((ListView) inbox.findViewById(R.id.FolderView)).getAdapter().getCount());
		assertEquals("Alice", field(row(inbox, 0), R.id.From));
		assertEquals("Bob", field(row(inbox, 1), R.id.From));
		assertEquals("0999000111", field(row(inbox, 2), R.id.From));
		assertEquals("Hi from Bob", field(row(inbox, 1), R.id.Text));
		// Row 0 is message 1, so its date is the base plus 1, formatted with the default
		// DateFormat.
		assertEquals(DateFormat.getInstance().format(new Date(1700000000001L)), field(row(inbox, 0), R.id.Sent));
		assertEquals(R.drawable.folder_item_grad_unread, background(row(inbox, 0)));
		assertEquals(R.drawable.folder_item_grad, background(row(inbox, 1)));
		assertTrue(host.back() instanceof Home);

		Activity outbox = open(R.id.ButtonOutbox);
		assertEquals(2, ((ListView) outbox.findViewById(R.id.FolderView)).getAdapter().getCount());
		// Outbox rows join the recipients with a comma and a space and show known contacts by
		// name.
		assertEquals("Alice, 0999000111", field(row(outbox, 0), R.id.From));
		assertEquals("Bob", field(row(outbox, 1), R.id.From));
		host.back();

		Activity sent = open(R.id.ButtonSent);
		assertEquals(2, ((ListView) sent.findViewById(R.id.FolderView)).getAdapter().getCount());
		assertTrue(field(row(sent, 0), R.id.From).startsWith("Bob, 0999000111"));
		// The Twitter flag set in the constructor appears in the sent row's recipient line.
		assertTrue(field(row(sent, 0), R.id.From).contains("Twitter"));
		assertEquals("Gone too", field(row(sent, 1), R.id.Text));
	}

	@Test
	public void readingMarksReadAndShowsTheMessage() {
		Activity home = host.home();
		// Messages 1 and 3 were seeded unread.
		assertTrue(text(home, R.id.BluetoothStatus).endsWith("2 unread message(s)"));
		Activity inbox = open(R.id.ButtonInbox);
		shadowOf((ListView) inbox.findViewById(R.id.FolderView)).performItemClick(0);
		Activity detail = host.next();
		assertTrue(detail instanceof Detail);
		assertEquals("From:", text(detail, R.id.MyDirection));
		assertEquals("Alice", text(detail, R.id.Sender));
		assertEquals("Received:", text(detail, R.id.MyDate));
		assertEquals(DateFormat.getInstance().format(new Date(1700000000001L)), text(detail, R.id.DateTime));
		assertEquals("Hi from Alice", text(detail, R.id.Text));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ReplyButton).getVisibility());

		assertTrue(host.back() instanceof Folder);
		// Opening message 1 in Detail marked it read, so its row now has the plain background and
		// Home counts one unread.
		assertEquals(R.drawable.folder_item_grad, background(row(inbox, 0)));
		host.back();
		assertTrue(text(home, R.id.BluetoothStatus).endsWith("1 unread message(s)"));

		Activity sent = open(R.id.ButtonSent);
		shadowOf((ListView) sent.findViewById(R.id.FolderView)).performItemClick(1);
		detail = host.next();
		assertEquals("To:", text(detail, R.id.MyDirection));
		assertEquals("Alice", text(detail, R.id.Sender));
		assertEquals("Sent:", text(detail, R.id.MyDate));
		assertEquals("Gone too", text(detail, R.id.Text));
		// Reply is shown only for received messages, and this one came from Sent.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.ReplyButton).getVisibility());
	}

	@Test
	public void replyAddressesTheSender() {
		host.home();
		Activity inbox = open(R.id.ButtonInbox);
		// Row 1 is Bob's message, so Reply must carry his raw address, not the contact name.
		shadowOf((ListView) inbox.findViewById(R.id.FolderView)).performItemClick(1);
		host.next();
		Activity compose = open(R.id.ReplyButton);
		assertTrue(compose instanceof Compose);
		assertEquals("bob@example.com", text(compose, R.id.RecipientContainer));
	}

	@Test
	public void deleteAsksThenRemoves() {
		host.home();
		Activity inbox = open(R.id.ButtonInbox);
		shadowOf((ListView) inbox.findViewById(R.id.FolderView)).performItemClick(2);
		Activity detail = host.next();

		click(detail, R.id.DeleteMessage);
		// The negative button cancels, so nothing is removed and Detail stays open.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, msg.Inbox.size());
		assertFalse(detail.isFinishing());

		click(detail, R.id.DeleteMessage);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, msg.Inbox.size());
		// Confirming removes message 3, closes Detail and returns to Folder, whose list is
		// refreshed to two rows.
		assertTrue(host.finished() == inbox);
		assertEquals(2, ((ListView) inbox.findViewById(R.id.FolderView)).getAdapter().getCount());
		assertEquals("Bob", field(row(inbox, 1), R.id.From));
	}
}
