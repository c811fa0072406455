package com.cyvotor.igo.contactshelper;

import android.net.Uri;
import android.provider.ContactsContract;

/** The contacts provider's tables that the intent processers read. */
public class ContactsHelper {

	public static class RawContacts {
		public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
	}
}
