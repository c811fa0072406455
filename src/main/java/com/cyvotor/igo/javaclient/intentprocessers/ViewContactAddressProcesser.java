/*
 * Handles ACTION_VIEW of a structured postal address from the contacts provider. The postal row
 * supplies the address fields and its raw contact id. A second query looks among that raw
 * contact's data rows for one with the "vnd.android.cursor.item/motonav_gcoor" MIME type. If such
 * a row exists its coordinates are navigated to; otherwise the structured address and its one-line
 * formatted form go to the address selection.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class ViewContactAddressProcesser implements IIntentProcesser {
    
    private static final String logname = "ViewContactAddressProcesser";
    
    private Context mContext;
    
    /**
     * The context supplies the content resolver for both the type lookup and the address queries.
     */
    public ViewContactAddressProcesser(Context context) {
        mContext = context;
    }

    @Override
    public boolean matchesIntent(Intent intent) {
        boolean correctType;
        Uri uri = intent.getData();
        
        // The intent may carry no type; fall back to asking the content resolver.
        String type = null;
        // Any exception while reading the type leaves it null, which makes the intent not match.
        try {
        	if (intent.getType() != null) {
        		type = intent.getType();
        	} else {
        		type = mContext.getContentResolver().getType(uri);
        	}
        } catch (Exception e) {}
        
        correctType = (type != null && type.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE));
        // Requires the view action, the content scheme, the com.android.contacts authority and the
        // structured-postal item type.
        return Intent.ACTION_VIEW.equals(intent.getAction()) &&
                "content".equals(intent.getScheme()) && uri != null &&
                "com.android.contacts".equals(uri.getHost()) && (type != null && correctType);
    }

    @Override
    public boolean processIntent(Intent intent) {
        if (matchesIntent(intent)) {
            Uri uri = intent.getData();
            ContentResolver cr = mContext.getContentResolver(); 
            Cursor cursor = cr.query(uri, null, null, null, null);
            
            final String COL_COUNTRY = ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY;
            final String COL_STATE = ContactsContract.CommonDataKinds.StructuredPostal.REGION;
            final String COL_CITY = ContactsContract.CommonDataKinds.StructuredPostal.CITY;
            final String COL_STREET = ContactsContract.CommonDataKinds.StructuredPostal.STREET;
            final String COL_ZIP = ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE;
            final String COL_FULL_ADDRESS = ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS;
            final String COL_CONTACT_ID = ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID;
            // Column indexes are looked up once. The query used a null projection, so every column
            // of the row is available.
            int id_country = cursor.getColumnIndex(COL_COUNTRY);
            int id_state = cursor.getColumnIndex(COL_STATE);
            int id_city = cursor.getColumnIndex(COL_CITY);
            int id_street = cursor.getColumnIndex(COL_STREET);
            int id_zip = cursor.getColumnIndex(COL_ZIP);
            int id_full_address = cursor.getColumnIndex(COL_FULL_ADDRESS);
            int id_contact_id = cursor.getColumnIndex(COL_CONTACT_ID);
            boolean movedToFirst = cursor.moveToFirst();
            if (movedToFirst) {
                // Null columns become empty strings, so the address built here never holds null
                // fields.
                StructuredAddress addr = new StructuredAddress(
                    cursor.isNull(id_country)?"":cursor.getString(id_country),
                    cursor.isNull(id_state)?"":cursor.getString(id_state),
                    cursor.isNull(id_city)?"":cursor.getString(id_city),
                    cursor.isNull(id_street)?"":cursor.getString(id_street),
                    cursor.isNull(id_zip)?"":cursor.getString(id_zip)
                );
                String full_address = cursor.isNull(id_full_address)?"":cursor.getString(id_full_address);
                // Joins a multi-line formatted address into one line for the address search.
                full_address = full_address.replaceAll("\n", " ");
                DebugLogger.D5(logname, String.format("Country = '%s', state = '%s', city = '%s', street = '%s', zip = '%s'. Full addr.: '%s'", addr.country, addr.state, addr.city, addr.street, addr.zip, full_address));
                
                int id = cursor.getInt(id_contact_id);
                Uri contact_uri = ContactsHelper.RawContacts.CONTENT_URI;
                contact_uri = ContentUris.withAppendedId(contact_uri, id);
                // Builds the raw contact's data directory URI by appending the id to the
                // RawContacts base and then the data segment.
                contact_uri = Uri.withAppendedPath(contact_uri, "data");
                DebugLogger.D5(logname, "GCOOR serach Uri: "+contact_uri);
                // The selection compares the MIME type column with a literal, so no selection
                // arguments are passed.
                Cursor contact_cur = cr.query(
                        contact_uri, null,
                        String.format("%s = '%s'",
                                ContactsContract.Data.MIMETYPE,
                                "vnd.android.cursor.item/motonav_gcoor"),
                                null,
                        null
                    );
                if (contact_cur.moveToFirst()) {
                    // DATA1 holds the latitude and DATA2 the longitude as text, and both must
                    // parse as doubles.
                    int column_id = contact_cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1);
                    String lat = contact_cur.getString(column_id);
                    
                    column_id = contact_cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2);
                    String lon = contact_cur.getString(column_id);
                    
                    DebugLogger.D5(logname, "GCOOR found: "+lat+" "+lon+" !!!");
                    double lat_num = Double.parseDouble(lat);
                    double lon_num = Double.parseDouble(lon);
                    AddressResolver.getResolver().jumpToPosition(new GCoor(lat_num, lon_num));
                } else {
                    DebugLogger.D5(logname, "GCOOR NOT found");
                    AddressResolver.getResolver().jumpToAddressSelective(addr, full_address);
                }
                contact_cur.close();
            }
            cursor.close();
            // True whenever the postal row was found, whichever navigation path was taken. The
            // coordinate cursor is closed inside that branch and the postal cursor here.
            return movedToFirst;
        }
        return false;
    }

}
