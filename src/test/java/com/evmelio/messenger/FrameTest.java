/*
 * Writes raw frames into a Comms session through a socket whose input the test controls. It checks
 * that malformed frames are dropped without stopping the reader, and that message parts are merged
 * in order with gaps marked and later filled. Against a MessagingDevice reached through
 * BluetoothRadio, it checks how outgoing payloads are split into parts and charged.
 */
package com.evmelio.messenger;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import standin.BluetoothRadio;
import standin.MessagingDevice;

/** The rules of Comms' frames: checks on what it reads, parts and credit of what it sends, reassembly. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	private final Host host = new Host();
	private final Messenger msg = Messenger.getMessenger();
	private OutputStream mDevice;

	/**
	 * Sets the login that Comms uses, matching the MessagingDevice built in the payload test.
	 */
	public FrameTest() {
		msg.Keyword = "ABCD";
		msg.Password = "pass";
	}

	/** A Comms session reading what the test writes as the device. */
	private void session() {
		// The socket's input is fed through its shadow, so each write to mDevice is read by Comms
		// as coming from the device.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		mDevice = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
		msg.mYBConnection = new Comms(socket, false);
		msg.mYBConnection.start();
	}

	/** A message frame: ID, credit, total parts, then part number and message number when several. */
	private void textIn(int id, int total, int part, String text) throws Exception {
		// Single-part frames have five head bytes and multi-part frames seven. All of them give
		// credit 50, which the first test reads back, and the parts test gives IDs 1 to 3 the same
		// message number 7 so they merge.
		byte[] head = total > 1 ? new byte[] {0, (byte) id, 0, 50, (byte) total, (byte) part, 7} : new byte[] {0, (byte) id, 0, 50, 1};
		byte[] body = Arrays.copyOf(head, head.length + text.length());
		// Room is reserved by text.length(), which equals the byte count only for single-byte
		// characters, as in every text here.
		System.arraycopy(text.getBytes(), 0, body, head.length, text.length());
		mDevice.write(MessagingDevice.frame(0x82, body));
	}

	@Test
	public void badChecksumAndShortLengthAreDropped() throws Exception {
		session();
		// A well-formed frame carrying 1, 2, 3, which the test expects to become the version
		// [1.2.3].
		mDevice.write(MessagingDevice.frame(0x83, new byte[] {1, 2, 3}));
		byte[] bad = MessagingDevice.frame(0x83, new byte[] {9, 9, 9});
		// Changing one byte near the end makes this frame fail its check; had it been accepted,
		// its 9s would have replaced the version.
		bad[bad.length - 2]++;
		mDevice.write(bad);
		// Length 5 cannot hold source, type and checksum
		mDevice.write(new byte[] {1, 0, 5, 0, 0, 0, 0, 0, 0, (byte) 0x83});
		textIn(1, 1, 1, "0771234567:after them");
		// The text frame that follows the bad ones still arrives, so the reader kept going after
		// dropping them.
		host.waitFor(() -> msg.Inbox.size() == 1, 5000);
		assertEquals("[1.2.3]", msg.mDeviceVersion);
		assertEquals("after them", msg.Inbox.get(0).Text);
		assertEquals(50, msg.Credit);
	}

	@Test
	public void partsReassembleInOrderWithAMissingPartMarked() throws Exception {
		session();
		textIn(1, 3, 1, "0771234567:one ");
		// The "03/03" prefix on later parts is removed from the stored text.
		textIn(2, 3, 3, "03/03three");
		host.waitFor(() -> msg.Inbox.size() == 1 && msg.Inbox.get(0).Text.endsWith("three"), 5000);
		// A missing middle part becomes a marker line between the parts that did arrive.
		assertEquals("one \n[MESSAGE PART MISSING]\nthree", msg.Inbox.get(0).Text);
		textIn(3, 3, 2, "02/03two ");
		host.waitFor(() -> "one two three".equals(msg.Inbox.get(0).Text), 5000);
		assertEquals("0771234567", msg.Inbox.get(0).From);
	}

	@Test
	public void payloadSplitsAtPartBoundariesAndCostsPerFiftyCharacters() throws Exception {
		MessagingDevice device = new MessagingDevice("ABCD", "pass", 100, 1, 0, 0);
		BluetoothSocket socket = BluetoothRadio.inRange("EVMELIO 01", device).createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.connect();
		msg.mYBConnection = new Comms(socket, false);
		msg.mYBConnection.start();
		msg.UpdateCredit(100);
		// Payloads "0771234567:" + text of 300, 301, 307, 308 and 627 characters
		int[] sizes = {300, 301, 307, 308, 627};
		ArrayList<String> payloads = new ArrayList<>();
		for (int x = 0; x < sizes.length; x++) {
			// Each size includes the 11 characters of "0771234567:", so the text itself is the
			// size minus 11.
			char[] text = new char[sizes[x] - 11];
			Arrays.fill(text, (char) ('a' + x));
			payloads.add("0771234567:" + new String(text));
			final int received = device.Received.size();
			msg.mYBConnection.hSendMessage(x + 1, new ArrayList<>(Arrays.asList("0771234567")), false, false, false, false, new String(text));
			// One first part at a time, as a person sends them
			host.waitFor(() -> device.Received.size() > received, 5000);
		}
		host.waitFor(() -> device.Messages.size() == 5, 15000);
		assertEquals(new HashSet<>(payloads), new HashSet<>(device.Messages));
		ArrayList<Integer> parts = new ArrayList<>();
		// Empty entries are skipped so that only message parts are measured.
		for (String p : device.Received) if (!p.equals("")) parts.add(p.length());
		Collections.sort(parts);
		// Payloads of 300, 301 and 307 go as one part each; 308 splits into 305 and 3, and 627
		// into 305, 321 and 1.
		assertEquals(Arrays.asList(1, 3, 300, 301, 305, 305, 307, 321), parts);
		// Each payload costs its length over fifty, rounded up: 300 costs 6, 301 to 308 cost 7
		// each and 627 costs 13, which is 40 in all.
		assertEquals(100 - (6 + 7 + 7 + 7 + 13), msg.Credit);
	}
}
