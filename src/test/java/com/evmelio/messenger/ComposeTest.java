/*
 * Drives Compose from Home with no connection. An empty message and a message with neither
 * recipient nor channel each raise the alert and queue nothing. A complete message is queued in
 * the Outbox with trimmed recipients and its channel flags, and Settings' Help button opens Help.
 */
package com.evmelio.messenger;

import static com.evmelio.messenger.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.evmelio.messenger.activity.Compose;
import com.evmelio.messenger.activity.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Writing a message while not connected (Compose), and Settings' Help. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	/**
	 * JUnit makes a new instance for each test, so this runs before every test, and its
	 * constructor empties the shared Messenger so Outbox counts start at zero.
	 */
	private final Host host = new Host();

	@Test
	public void composedMessageWaitsInOutbox() {
		Messenger msg = Messenger.getMessenger();
		host.home();
		click(host.top(), R.id.ButtonCompose);
		Activity compose = host.next();
		assertTrue(compose instanceof Compose);

		// An empty message queues nothing
		((EditText) compose.findViewById(R.id.RecipientContainer)).setText("0771234567, bob@example.com");
		click(compose, R.id.SendButton);
		// Recipients are present, so only the empty text blocks the send.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, msg.Outbox.size());

		((EditText) compose.findViewById(R.id.Message)).setText("Hello there");
		((ToggleButton) compose.findViewById(R.id.ClickTwitter)).setChecked(true);
		click(compose, R.id.SendButton);
		// Sending closes Compose, so finished pops it and Home is back on top.
		assertTrue(host.finished() != compose);

		assertEquals(1, msg.Outbox.size());
		YBMessage m = msg.Outbox.get(0);
		assertEquals(YBMessage.MessageDirection.OUTGOING, m.Direction);
		assertEquals(Arrays.asList("0771234567", "bob@example.com"), m.Recipients);
		assertTrue(m.Twitter);
		assertFalse(m.Facebook || m.MyGroup || m.YBlog);
		assertEquals("Hello there", m.Text);
		// Throws and fails the test unless the ID is a whole number, the form the Comms reader
		// parses.
		Integer.parseInt(m.ID);
	}

	@Test
	public void noRecipientAndNoChannelQueuesNothing() {
		host.home();
		click(host.top(), R.id.ButtonCompose);
		Activity compose = host.next();
		((EditText) compose.findViewById(R.id.Message)).setText("To nobody");
		click(compose, R.id.SendButton);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(compose.isFinishing());
		assertEquals(0, Messenger.getMessenger().Outbox.size());
	}

	@Test
	public void settingsHelpOpensHelp() {
		host.home();
		click(host.top(), R.id.ButtonSettings);
		click(host.next(), R.id.HelpButton);
		assertTrue(host.next() instanceof Help);
	}
}
