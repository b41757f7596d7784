/*
 * Runs whole sessions against a MessagingDevice that BluetoothRadio puts in range next to a
 * headset. Settings checks the login, searches and offers a selector, Comms connects and logs in,
 * and Home and Settings report the outcome. The helpers drive the screens as a person would. The
 * waits poll because the session runs on its own thread. The tests cover connecting, login
 * mistakes and a declined radio, checking, part and credit rules, unsent messages, mode changes, a
 * refused login and disconnecting.
 */
package com.evmelio.messenger;

import static com.evmelio.messenger.Host.click;
import static com.evmelio.messenger.Host.press;
import static com.evmelio.messenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.BluetoothRadio;
import standin.MessagingDevice;

/** The session with the messaging device: Settings connects, Comms speaks its frames, Home shows the result. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private final Host host = new Host();
	private final Messenger msg = Messenger.getMessenger();
	private final MessagingDevice device = new MessagingDevice("ABCD", "pass", 100, 1, 2, 3);
	private Activity home;

	public SessionTest() {
		// The headset has no device behind it, and the selector must leave it out.
		BluetoothRadio.inRange("HEADSET", null);
		BluetoothRadio.inRange("EVMELIO 01", device);
		// The radio starts on, so Connect goes straight to the search.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Opens Settings from Home with these entries and presses Connect. */
	private Activity settings(String keyword, String password, int mode) {
		click(home, R.id.ButtonSettings);
		Activity settings = host.next();
		((EditText) settings.findViewById(R.id.Keyword)).setText(keyword);
		((EditText) settings.findViewById(R.id.Password)).setText(password);
		((Spinner) settings.findViewById(R.id.Mode)).setSelection(mode);
		click(settings, R.id.ButtonPairDevice);
		return settings;
	}

	/** Picks the device in the selector and waits for the session to start. */
	private void pick(final Activity settings, int button) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A non-zero button means the Outbox holds messages, so the Unsent Messages question must
		// appear and is answered with that button.
		if (button != 0) {
			assertEquals("Unsent Messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			press(button);
		}
		// Connected alone is not enough, because the device version arrives only after the device
		// has answered.
		host.waitFor(() -> "Connected".equals(text(settings, R.id.MyStatus)) && msg.mDeviceVersion != null, 10000);
	}

	/** Starts the app and connects as ABCD in this mode, back at Home. */
	private void connect(int mode) {
		home = host.home();
		pick(settings("ABCD", "pass", mode), 0);
		// Back from Settings returns to Home, which then shows the connected status.
		host.back();
	}

	private Activity compose(String to, String text) {
		click(home, R.id.ButtonCompose);
		Activity compose = host.next();
		((EditText) compose.findViewById(R.id.RecipientContainer)).setText(to);
		((EditText) compose.findViewById(R.id.Message)).setText(text);
		return compose;
	}

	@Test
	public void connectFindsTheDeviceAndShowsItsStatus() {
		home = host.home();
		Activity settings = settings("ABCD", "pass", 0);
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(selector).getItems().length);
		// The item starts with the device name, then two spaces and a bracket.
		assertTrue(shadowOf(selector).getItems()[0].toString().startsWith("EVMELIO 01  ["));
		pick(settings, 0);
		assertEquals("Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("EVMELIO 01", text(settings, R.id.MyDevice));
		// A new device is told the mode
		assertEquals("S", device.Mode);
		host.back();
		// Home shows the keyword and the version [1.2.3] that the device reported.
		assertEquals("Connected as ABCD [1.2.3]\n\n0 unread message(s)", text(home, R.id.BluetoothStatus));
	}

	@Test
	public void connectMistakes() {
		home = host.home();
		Activity settings = settings("ABC", "pass", 0);
		// A three-character keyword is refused, as is the three-character password below.
		assertEquals("Invalid App Username entered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) settings.findViewById(R.id.Keyword)).setText("ABCD");
		((EditText) settings.findViewById(R.id.Password)).setText("pas");
		click(settings, R.id.ButtonPairDevice);
		assertEquals("Invalid Password entered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// Rejected entries neither start a search nor create a connection.
		assertTrue(!BluetoothAdapter.getDefaultAdapter().isDiscovering() && msg.mYBConnection == null);

		// The radio is off: the request to switch it on is declined
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		((EditText) settings.findViewById(R.id.Password)).setText("pass");
		click(settings, R.id.ButtonPairDevice);
		// With the radio off, Connect asks the system to enable it instead of searching.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(settings).peekNextStartedActivityForResult().intent.getAction());
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		host.waitFor(() -> "Cancelled".equals(text(settings, R.id.MyStatus)), 1000);

		// Only the headset is in range; the search ends
		BluetoothRadio.clear();
		BluetoothRadio.inRange("HEADSET", null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click(settings, R.id.ButtonPairDevice);
		// Ending discovery by hand makes Settings report that the search found nothing usable.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		host.waitFor(() -> "No Devices Found".equals(text(settings, R.id.MyStatus)), 1000);
		assertNull(msg.mYBConnection);
	}

	@Test
	public void checkReceivesWaitingMessages() {
		home = host.home();
		click(home, R.id.ButtonCheck);
		// Check without a connection reports that on Home instead of sending anything.
		assertEquals("Unable to Check for Messages\nNot Connected", text(home, R.id.BluetoothStatus));

		connect(0);
		// Credit stays unknown until a message from the device reports it.
		assertEquals("Unknown Credit Balance", text(home, R.id.CreditStatus));
		device.waiting("0771234567", "Hello: one part");
		device.waiting("bob@example.com", "Part one, ", "part two, ", "part three");
		click(home, R.id.ButtonCheck);
		// Both messages must arrive, and the device must have nothing left queued.
		host.waitFor(() -> msg.Inbox.size() == 2 && device.waitingCount() == 0, 10000);
		assertEquals("0771234567", msg.Inbox.get(0).From);
		assertEquals("Hello: one part", msg.Inbox.get(0).Text);
		assertEquals("bob@example.com", msg.Inbox.get(1).From);
		// The three parts are joined in order into one Inbox message.
		assertEquals("Part one, part two, part three", msg.Inbox.get(1).Text);
		assertEquals(100, msg.Credit);
		host.waitFor(() -> text(home, R.id.CreditStatus).startsWith("Credit Balance is 100 at "), 1000);
		// Unread messages switch Home's Inbox button to its alert drawable.
		assertEquals(R.drawable.home_inbox_alert, shadowOf(home.findViewById(R.id.ButtonInbox).getBackground()).getCreatedFromResId());
	}

	@Test
	public void sendGoesThroughTheDevice() {
		// A message waiting at connect tells the credit
		device.waiting("0771234567", "Hi");
		connect(0);
		host.waitFor(() -> msg.CreditStatus, 5000);

		click(compose("0771234567", "Short one"), R.id.SendButton);
		host.finished();
		host.waitFor(() -> msg.Sent.size() == 1 && msg.Outbox.isEmpty(), 10000);
		// The payload is the recipient, a colon and the text.
		assertEquals(Arrays.asList("0771234567:Short one"), device.Messages);
		// Twenty characters of payload cost one credit.
		assertEquals(99, msg.Credit);

		// 626 characters of payload: two parts of 305 and 321
		StringBuilder text = new StringBuilder();
		while (text.length() < 626 - "0771234567,bob@example.com,t:".length()) text.append((char) ('a' + text.length() % 26));
		// The text was sized so that the comma-joined recipients, the t: marker for Twitter and
		// the text come to 626 characters.
		Activity compose = compose("0771234567, bob@example.com", text.toString());
		((ToggleButton) compose.findViewById(R.id.ClickTwitter)).setChecked(true);
		click(compose, R.id.SendButton);
		host.finished();
		host.waitFor(() -> msg.Sent.size() == 2, 15000);
		assertEquals("0771234567,bob@example.com,t:" + text, device.Messages.get(1));
		// The last two entries the device received are the two parts.
		assertEquals(305, device.Received.get(device.Received.size() - 2).length());
		assertEquals(321, device.Received.get(device.Received.size() - 1).length());
		// 626 characters cost 13 credits at fifty per credit, rounded up, and both the app and the
		// device take them off.
		assertEquals(99 - 13, msg.Credit);
		assertEquals(99 - 13, device.Credit);
	}

	@Test
	public void unsentMessagesGoOnlyWhenAsked() throws Exception {
		home = host.home();
		click(compose("0771234567", "Written offline"), R.id.SendButton);
		host.finished();
		Activity settings = settings("ABCD", "pass", 0);
		pick(settings, AlertDialog.BUTTON_POSITIVE);
		// Answering yes sends the message written offline and moves it to Sent.
		host.waitFor(() -> device.Messages.contains("0771234567:Written offline") && msg.Sent.size() == 1, 10000);

		// Pressing Connect while connected disconnects.
		click(settings, R.id.ButtonPairDevice);
		host.waitFor(() -> "Disconnected".equals(text(settings, R.id.MyStatus)), 5000);
		host.back();
		click(compose("0771234567", "Kept offline"), R.id.SendButton);
		host.finished();
		Activity again = settings("ABCD", "pass", 0);
		pick(again, AlertDialog.BUTTON_NEGATIVE);
		// Gives the session three seconds in which an unwanted send would reach the device.
		Thread.sleep(3000);
		assertEquals(1, device.Messages.size());
		// The declined message stays in the Outbox.
		assertEquals("Kept offline", msg.Outbox.get(msg.Outbox.size() - 1).Text);
	}

	@Test
	public void modeChangeIsSentAndResetsCredit() {
		device.waiting("0771234567", "Hi");
		connect(0);
		host.waitFor(() -> msg.CreditStatus, 5000);
		click(home, R.id.ButtonSettings);
		Activity settings = host.next();
		((Spinner) settings.findViewById(R.id.Mode)).setSelection(1);
		// Changing the spinner while connected sends the new mode at once, without pressing
		// Connect.
		host.waitFor(() -> "H".equals(device.Mode), 5000);
		// A mode change makes the credit unknown again and sets it to zero.
		assertTrue(!msg.CreditStatus && msg.Credit == 0);
		host.back();

		// In Hotspot mode Check asks the device to queue the messages at once
		int received = device.Received.size();
		click(home, R.id.ButtonCheck);
		host.waitFor(() -> "Message Request Queued".equals(text(home, R.id.BluetoothStatus)), 5000);
		host.waitFor(() -> device.Received.size() == received + 1, 5000);
		// The request reaches the device as one empty entry.
		assertEquals("", device.Received.get(received));
	}

	@Test
	public void refusedLoginEndsTheSession() {
		connect(0);
		// The device now expects another keyword, so the app's next exchange is refused.
		device.Keyword = "WXYZ";
		click(home, R.id.ButtonCheck);
		host.waitFor(() -> "Invalid Login".equals(text(home, R.id.BluetoothStatus)), 5000);
		host.waitFor(() -> text(home, R.id.BluetoothStatus).startsWith("Not Connected"), 5000);
		// A refused login clears the stored keyword and password.
		assertEquals("", msg.Keyword);
		assertEquals("", msg.Password);
		assertNull(msg.mYBConnection);
	}

	@Test
	public void disconnectEndsTheSessionAndAChangedModeIsSentAtTheNextConnect() {
		connect(0);
		click(home, R.id.ButtonSettings);
		final Activity settings = host.next();
		click(settings, R.id.ButtonPairDevice);
		host.waitFor(() -> "Disconnected".equals(text(settings, R.id.MyStatus)), 5000);
		// Disconnecting also clears the connection that Messenger holds.
		assertNull(msg.mYBConnection);
		host.back();
		assertTrue(text(home, R.id.BluetoothStatus).startsWith("Not Connected"));

		// Mode 1 is chosen while disconnected, so it can reach the device only once this connect
		// completes.
		pick(settings("ABCD", "pass", 1), 0);
		host.waitFor(() -> "H".equals(device.Mode), 5000);
	}
}
