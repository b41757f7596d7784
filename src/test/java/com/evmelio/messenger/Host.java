/*
 * Plays the system's part for Robolectric tests. start resolves an intent through the manifest,
 * builds the activity and keeps the controllers on a stack in lifecycle order. next follows the
 * intent the top activity started, and finished and back pop a finishing activity and resume the
 * one below it. Messenger is one shared object, so a Host must be built before each test to reset
 * it. waitFor keeps the main looper turning so that work posted from other threads reaches the UI.
 */
package com.evmelio.messenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.BluetoothRadio;
import standin.Contacts;

/**
 * Plays Android's part for the tests: starts the activity an intent names, as the manifest
 * declares it, keeps the back stack, and runs the main looper while the app's threads work.
 */
public class Host {
	/**
	 * Controllers of the open activities, bottom first; the last one is on screen.
	 */
	private final ArrayList<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	public final Application app = RuntimeEnvironment.getApplication();

	/** A fresh phone: the app's process starts with nothing in memory, and no radio or contacts. */
	public Host() {
		Messenger m = Messenger.getMessenger();
		// A running connection is cancelled before it is dropped, so a session left over from an
		// earlier test cannot keep filling the folders.
		if (m.mYBConnection != null) m.mYBConnection.cancel();
		m.mYBConnection = null;
		m.Mode = null;
		m.Keyword = null;
		m.Password = null;
		m.DeviceName = null;
		m.mDeviceVersion = null;
		m.Inbox.clear();
		m.Outbox.clear();
		m.Sent.clear();
		m.CreditStatus = false;
		m.Credit = 0;
		m.CreditStatusDateTime = 0;
		m.SendMode = false;
		BluetoothRadio.clear();
		Contacts.clear();
		// Registers Contacts under the contacts authority so name lookups find the entries each
		// test adds.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Starts the app as the launcher does. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the app and waits for Splash to open Home. */
	public Activity home() {
		launch();
		return next();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted, such as starting an activity or
		// showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog on top. */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// An intent with no matching manifest entry fails the test instead of starting an
		// undeclared class.
		if (info == null) fail("No activity in the manifest for " + intent);
		Class<? extends Activity> c;
		try {
			c = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		// The lower activity pauses before the new one is set up and stops only afterwards, the
		// order Android uses when one activity replaces another.
		if (below != null) below.pause();
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent).setup();
		mStack.add(a);
		if (below != null) below.stop();
		return a.get();
	}

	public Activity top() {
		return mStack.get(mStack.size() - 1).get();
	}

	/** Starts the activity that the top one asked for, waiting for it when a timer asks. */
	public Activity next() {
		final Activity from = top();
		// Polls because Splash opens Home from a timer; after a click, other activities have
		// usually made their request already.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Presses Back. */
	public Activity back() {
		top().onBackPressed();
		return finished();
	}

	/** A finished activity goes and the one below resumes. */
	public Activity finished() {
		// Only a finishing top is removed; otherwise the top is returned unchanged, so calling
		// this after an action that closed nothing has no effect.
		if (top().isFinishing()) {
			ActivityController<? extends Activity> a = mStack.remove(mStack.size() - 1);
			a.pause();
			// The activity below restarts and resumes before the finished one stops and is
			// destroyed.
			mStack.get(mStack.size() - 1).restart().resume();
			a.stop().destroy();
		}
		return top();
	}

	/** Runs the main looper until the condition holds. */
	public void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// The condition is checked before the deadline on every pass, so a condition that
			// holds right at the limit still passes.
			if (System.currentTimeMillis() > end) fail("Timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
