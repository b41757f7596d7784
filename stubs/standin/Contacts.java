package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks. It answers the phone-lookup
 * filter URI and the e-mail lookup URI with the display_name of the entry the run added for that
 * number or address, and an empty cursor when there is none.
 */
public class Contacts extends ContentProvider {
	private static final HashMap<String, String> sNames = new HashMap<>();

	/** Adds a contact known by this phone number or e-mail address. */
	public static synchronized void add(String address, String name) {
		sNames.put(address, name);
	}

	public static synchronized void clear() {
		sNames.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only display_name is returned, whatever the projection asks for, where the real provider
		// honours the projection.
		MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DISPLAY_NAME});
		String path = uri.getPath();
		if (path.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPath() + "/")
				|| path.startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI.getPath() + "/")) {
			String name;
			synchronized (Contacts.class) {
				// The number must match exactly, unlike the real phone lookup, which also matches
				// differently formatted numbers.
				name = sNames.get(uri.getLastPathSegment());
			}
			if (name != null) c.addRow(new Object[] {name});
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
