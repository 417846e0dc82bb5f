/*
 * Stand-in for the phone's contacts database, for tests and runs: a provider for
 * com.android.contacts that answers phone look-ups from the contacts that a caller adds.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Answers phone look-ups by the number exactly as added, unlike Android's contacts provider, which
 * also matches differently formatted numbers.
 */
public class Contacts extends ContentProvider {

	private final Map<String, String[]> contacts = new HashMap<String, String[]>();

	public static Contacts register() {
		return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** photoUri may be null: the contact has no photo. */
	public void add(String number, String name, String photoUri) {
		contacts.put(number, new String[] { name, photoUri });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		String[] contact = contacts.get(uri.getLastPathSegment());
		if (contact != null) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Every column except the display name gets the photo Uri, unlike the real
				// provider.
				row[i] = PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? contact[0] : contact[1];
			}
			cursor.addRow(row);
		}
		return cursor;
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
