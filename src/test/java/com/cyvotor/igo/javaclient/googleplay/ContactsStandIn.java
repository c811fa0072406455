package com.cyvotor.igo.javaclient.googleplay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

/**
 * The phone's contacts, as the contacts providers (com.android.contacts and the old contacts)
 * serve them: one postal address row 5 of raw contact 9, stored coordinates of raw contact 9 when
 * set, and the old-format address 2 of person 1.
 */
public class ContactsStandIn extends ContentProvider {

	/** The stored coordinates of raw contact 9 ("lat", "lon"), or null for none. */
	static String[] coordinates;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPath().startsWith("/data/") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if ("contacts".equals(uri.getAuthority()) && path.equals("/contact_methods") && "1".equals(selectionArgs[0]) && "2".equals(selectionArgs[1])) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "data" });
			cursor.addRow(new Object[] { "Vaci utca 10, Budapest" });
			return cursor;
		}
		if (path.equals("/data/5")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { StructuredPostal.COUNTRY, StructuredPostal.REGION, StructuredPostal.CITY,
					StructuredPostal.STREET, StructuredPostal.POSTCODE, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.RAW_CONTACT_ID });
			cursor.addRow(new Object[] { "Hungary", null, "Budapest", "Fo utca 1", "1011", "Fo utca 1\n1011 Budapest", 9 });
			return cursor;
		}
		MatrixCursor data = new MatrixCursor(new String[] { "data1", "data2" });
		if (path.equals("/raw_contacts/9/data") && coordinates != null) {
			data.addRow(coordinates);
		}
		return data;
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
