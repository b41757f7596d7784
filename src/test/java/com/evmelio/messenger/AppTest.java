/*
 * Checks the first launch from a fresh Host. The launcher intent resolves to Splash, whose toast
 * names the version. Splash then starts Home, which shows no connection, an unknown credit and
 * empty folders.
 */
package com.evmelio.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.evmelio.messenger.activity.Home;
import com.evmelio.messenger.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher opens Splash, which shows its toast, loads data.xml and, after its timer, opens Home. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launchShowsSplashThenHome() {
		Host host = new Host();
		Activity splash = host.launch();
		assertTrue(splash instanceof Splash);
		assertEquals("YB Messenger Version 1.3.0", ShadowToast.getTextOfLatestToast());

		// next waits for Splash's timer to request Home, for up to Host's ten seconds.
		Activity home = host.next();
		assertTrue(home instanceof Home);
		// The zero comes from the empty folders that the Host constructor left.
		assertEquals("Not Connected\n\n0 unread message(s)", ((TextView) home.findViewById(R.id.BluetoothStatus)).getText().toString());
		assertEquals("Unknown Credit Balance", ((TextView) home.findViewById(R.id.CreditStatus)).getText().toString());
		// The first start has no data.xml: the folders stay empty
		Messenger m = Messenger.getMessenger();
		assertEquals(0, m.Inbox.size() + m.Outbox.size() + m.Sent.size());
	}
}
