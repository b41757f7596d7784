/*
 * Fills the folders and settings, lets Home write data.xml when it stops, then builds a new Host,
 * which empties memory. It checks that Home reloads the folders, the credit and Settings' entries
 * unchanged. A second test saves while messages keep arriving and expects a complete file. fields
 * turns each folder into one line per message holding every stored field, so one string comparison
 * covers the whole round trip.
 */
package com.evmelio.messenger;

import static com.evmelio.messenger.Host.click;
import static com.evmelio.messenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.BluetoothRadio;

/** Settings, credit and all three folders survive a restart through data.xml. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	private static String fields(ArrayList<YBMessage> folder) {
		StringBuilder sb = new StringBuilder();
		for (YBMessage m : folder)
			sb.append(m.ID).append('|').append(m.DateTime).append('|').append(m.Direction).append('|').append(m.From)
					.append('|').append(m.Status).append('|').append(m.Recipients).append('|').append(m.Facebook)
					.append(m.Twitter).append(m.MyGroup).append(m.YBlog).append('|').append(m.Text).append('\n');
		return sb.toString();
	}

	@Test
	public void restartKeepsEverything() {
		Host host = new Host();
		Messenger msg = Messenger.getMessenger();
		// The newline, the ampersand and the angle brackets in these texts must be escaped in XML
		// and restored on load.
		YBMessage in = YBMessage.Decoder("257", "0771234567", "First line\nSecond line", YBMessage.MessageDirection.INCOMING);
		in.DateTime = 1700000000000L;
		msg.Inbox.add(in);
		YBMessage read = YBMessage.Decoder("258", "bob@example.com", "Read & done <ok>", YBMessage.MessageDirection.INCOMING);
		read.Status = YBMessage.MessageStatus.READ;
		msg.Inbox.add(read);
		YBMessage out = YBMessage.Decoder("1", "0771234567", "To two", YBMessage.MessageDirection.OUTGOING);
		out.Recipients.add("bob@example.com");
		out.Twitter = true;
		out.YBlog = true;
		msg.Outbox.add(out);
		YBMessage sent = YBMessage.Decoder("2", "0999000111", "Sent one", YBMessage.MessageDirection.OUTGOING);
		sent.Facebook = true;
		msg.Sent.add(sent);

		Activity home = host.home();
		click(home, R.id.ButtonSettings);
		Activity settings = host.next();
		((EditText) settings.findViewById(R.id.Keyword)).setText("ABCD99");
		((EditText) settings.findViewById(R.id.Password)).setText("pass1");
		((Spinner) settings.findViewById(R.id.Mode)).setSelection(1);
		// The radio is off; declining to switch it on still leaves the settings saved
		click(settings, R.id.ButtonPairDevice);
		// Answers the radio request with RESULT_CANCELED, so the Connect attempt ends without a
		// search.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		msg.UpdateCredit(42);
		// The snapshot is taken while everything is still in memory and compared later with the
		// reloaded folders.
		String before = fields(msg.Inbox) + fields(msg.Outbox) + fields(msg.Sent);
		host.back();
		// Home saves when it stops
		click(home, R.id.ButtonInbox);
		host.next();
		final File data = new File(host.app.getFilesDir(), "data.xml");
		// Saving can finish after the click returns, so the test polls until the file holds the
		// credit and its closing tag.
		host.waitFor(() -> {
			try {
				String xml = new String(Files.readAllBytes(data.toPath()));
				return xml.contains("credit=\"42\"") && xml.contains("</messenger>");
			} catch (Exception e) {
				return false;
			}
		}, 5000);

		// A new Host clears Messenger, so everything checked below was read back from data.xml.
		host = new Host();
		home = host.home();
		// Only the first message is unread, since the second was marked READ.
		assertEquals("Not Connected\n\n1 unread message(s)", text(home, R.id.BluetoothStatus));
		assertTrue(text(home, R.id.CreditStatus).startsWith("Credit Balance is 42 at "));
		assertEquals(before, fields(msg.Inbox) + fields(msg.Outbox) + fields(msg.Sent));
		click(home, R.id.ButtonSettings);
		settings = host.next();
		assertEquals("ABCD99", text(settings, R.id.Keyword));
		assertEquals("pass1", text(settings, R.id.Password));
		assertEquals(1, ((Spinner) settings.findViewById(R.id.Mode)).getSelectedItemPosition());
	}

	@Test
	public void aMessageArrivingWhileSavingLeavesAWholeFile() throws Exception {
		Host host = new Host();
		Messenger msg = Messenger.getMessenger();
		// Many messages give the save enough work that the loop below adds more while it runs.
		for (int i = 0; i < 300; i++)
			msg.Inbox.add(YBMessage.Decoder("" + i, "0771234567", "Message " + i, YBMessage.MessageDirection.INCOMING));
		File data = new File(host.app.getFilesDir(), "data.xml");
		msg.Save(host.app);
		// Messages go on arriving, as the connection adds them, until the file is written
		long end = System.currentTimeMillis() + 5000;
		String xml = "";
		// Gives up after five seconds; the assertion then fails if the file never got its closing
		// tag.
		while (!xml.contains("</messenger>") && System.currentTimeMillis() < end) {
			msg.Inbox.add(YBMessage.Decoder("1000", "0771234567", "Late", YBMessage.MessageDirection.INCOMING));
			Thread.sleep(1);
			if (data.exists()) xml = new String(Files.readAllBytes(data.toPath()));
		}
		// A whole file ends with the closing tag and still holds the last message that was in the
		// Inbox when Save was called.
		assertTrue(xml.contains("Message 299</m>") && xml.contains("</messenger>"));
	}
}
