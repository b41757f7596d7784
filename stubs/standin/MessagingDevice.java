package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Bluetooth messaging device at the far end of the app's RFCOMM socket. It reads
 * the app's frames (SOF 0x01, two length bytes, six source bytes, type, body, two checksum bytes,
 * EOT 0x04), drops a frame whose length or checksum is wrong, and answers each from what it
 * carries and from the account, credit and waiting messages that the run gives it (and may change).
 */
public class MessagingDevice {
	public volatile String Keyword;
	public volatile String Password;
	public volatile int Credit;
	private final byte[] mVersion;

	/** Each text frame's payload, in the order it came: messages, parts, mode and queue requests */
	public final List<String> Received = Collections.synchronizedList(new ArrayList<String>());
	/** Each message whose parts are all in, whole */
	public final List<String> Messages = Collections.synchronizedList(new ArrayList<String>());
	/** The mode last set by the app ("S" or "H") */
	public volatile String Mode;

	private final ArrayList<Waiting> mWaiting = new ArrayList<>();
	private final HashMap<Integer, String[]> mParts = new HashMap<>();
	// Both bytes of a frame ID stay below 0x80, as do message numbers
	private int mNextID = 0x0101;
	private int mNextMessage = 1;
	private volatile InputStream mIn;
	private volatile boolean mClosed;

	private static class Waiting {
		int ID, Total, Part, Message;
		String Text;
	}

	public MessagingDevice(String keyword, String password, int credit, int... version) {
		Keyword = keyword;
		Password = password;
		Credit = credit;
		mVersion = new byte[] {(byte) version[0], (byte) version[1], (byte) version[2]};
	}

	/** A message for the phone: one frame for one part, else one frame a part with a message number. */
	public synchronized void waiting(String sender, String... parts) {
		int message = parts.length > 1 ? mNextMessage++ : 0;
		for (int p = 1; p <= parts.length; p++) {
			Waiting w = new Waiting();
			w.ID = mNextID++;
			w.Total = parts.length;
			w.Part = p;
			w.Message = message;
			// A later part carries a five-byte part header where the first carries the sender
			w.Text = p == 1 ? sender + ":" + parts[0] : String.format("%02d/%02d", p, parts.length) + parts[p - 1];
			mWaiting.add(w);
		}
	}

	public synchronized int waitingCount() {
		return mWaiting.size();
	}

	/** The app's socket has connected: serve it on a thread of its own. */
	void open(final InputStream in, final OutputStream out) {
		mIn = in;
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve(in, out);
			}
		}, "MessagingDevice");
		t.setDaemon(true);
		t.start();
	}

	/** Switches the device off; the app's read then fails as on a lost link. */
	public void close() {
		mClosed = true;
		try {
			if (mIn != null) mIn.close();
		} catch (IOException e) {
		}
	}

	private void serve(InputStream in, OutputStream out) {
		try {
			while (!mClosed) {
				if (next(in) != 0x01) continue;
				int hi = next(in), lo = next(in);
				int len = hi << 8 | lo;
				// Source, type and checksum take nine bytes
				if (len < 9) continue;
				byte[] f = new byte[len];
				for (int i = 0; i < len; i++) f[i] = (byte) next(in);
				// The length must lead to the EOT
				if (next(in) != 0x04) continue;
				int sum = hi + lo;
				for (int i = 0; i < len - 2; i++) sum += f[i] & 0xff;
				if ((sum & 0xffff) != ((f[len - 2] & 0xff) << 8 | (f[len - 1] & 0xff))) continue;
				byte[] body = new byte[len - 9];
				System.arraycopy(f, 7, body, 0, body.length);
				answer(out, f[6] & 0xff, new String(f, 0, 4), body);
			}
		} catch (IOException e) {
			// The app closed its socket, or the device was switched off
		}
	}

	/** The next byte; the pipe fails while no app thread that wrote is alive, so it waits for one. */
	private int next(InputStream in) throws IOException {
		while (true) {
			int b;
			try {
				b = in.read();
			} catch (IOException e) {
				if (mClosed) throw e;
				try {
					Thread.sleep(20);
				} catch (InterruptedException i) {
					throw e;
				}
				continue;
			}
			if (b < 0) throw new IOException("Closed by the app");
			return b;
		}
	}

	private void answer(OutputStream out, int type, String keyword, byte[] body) throws IOException {
		if (type == 0x06) {
			// Status request
			send(out, 0x83, mVersion);
		} else if (type == 0x02) {
			// Message request
			if (!keyword.equals(Keyword.substring(0, 4))) {
				refuse(out, 0, 0);
				return;
			}
			ArrayList<Waiting> waiting;
			synchronized (this) {
				waiting = new ArrayList<>(mWaiting);
			}
			if (waiting.isEmpty()) send(out, 0x81, new byte[0]);
			for (Waiting w : waiting) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(w.ID >> 8);
				b.write(w.ID);
				b.write(Credit >> 8);
				b.write(Credit);
				b.write(w.Total);
				if (w.Total > 1) {
					b.write(w.Part);
					b.write(w.Message);
				}
				b.write(w.Text.getBytes());
				send(out, 0x82, b.toByteArray());
			}
		} else if (type == 0x04) {
			// The phone has the message with this ID
			int id = (body[0] & 0xff) << 8 | (body[1] & 0xff);
			synchronized (this) {
				for (int i = 0; i < mWaiting.size(); i++)
					if (mWaiting.get(i).ID == id) {
						mWaiting.remove(i);
						break;
					}
			}
		} else if (type == 0x01) {
			textOut(out, body);
		}
		// A mailbox check (0x05) needs no answer: the messages wait here already
	}

	private void textOut(OutputStream out, byte[] body) throws IOException {
		int total = body[4] & 0xff;
		int c = total > 1 ? 7 : 5;
		String password = new String(body, c, 4);
		String keyword = new String(body, c + 4, 4);
		if (!password.equals(Password.substring(0, 4)) || !keyword.equals(Keyword.substring(0, 4))) {
			refuse(out, body[0], body[1]);
			return;
		}
		String payload = new String(body, c + 8, body.length - c - 8);
		Received.add(payload);
		if (total == 0) {
			// Mode frames and the queue request carry no message
			if (payload.length() > 0) Mode = payload;
		} else if (total == 1) {
			take(payload);
		} else {
			String[] parts;
			synchronized (this) {
				parts = mParts.get((int) body[6]);
				if (parts == null) mParts.put((int) body[6], parts = new String[total]);
			}
			parts[body[5] - 1] = payload;
			StringBuilder sb = new StringBuilder();
			for (String p : parts) {
				if (p == null) {
					sb = null;
					break;
				}
				sb.append(p);
			}
			if (sb != null) {
				mParts.remove((int) body[6]);
				take(sb.toString());
			}
		}
		send(out, 0x80, new byte[] {body[0], body[1]});
	}

	/** A whole message goes out, at one credit per 50 characters. */
	private void take(String message) {
		Messages.add(message);
		Credit -= (message.length() + 49) / 50;
	}

	/** The answer to a login that is not the account's: just an ID and the credit. */
	private void refuse(OutputStream out, int hi, int lo) throws IOException {
		send(out, 0x82, new byte[] {(byte) hi, (byte) lo, (byte) (Credit >> 8), (byte) Credit});
	}

	private void send(OutputStream out, int type, byte[] body) throws IOException {
		out.write(frame(type, body));
		out.flush();
	}

	/** A device frame: SOF, length, six source bytes, type, body, checksum of length to body, EOT. */
	public static byte[] frame(int type, byte[] body) {
		int len = body.length + 9;
		byte[] f = new byte[len + 4];
		f[0] = 0x01;
		f[1] = (byte) (len >> 8);
		f[2] = (byte) len;
		f[9] = (byte) type;
		System.arraycopy(body, 0, f, 10, body.length);
		int sum = 0;
		for (int i = 1; i < len + 1; i++) sum += f[i] & 0xff;
		f[len + 1] = (byte) (sum >> 8);
		f[len + 2] = (byte) sum;
		f[len + 3] = 0x04;
		return f;
	}
}
