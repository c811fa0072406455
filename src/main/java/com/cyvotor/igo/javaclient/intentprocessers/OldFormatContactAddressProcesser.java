package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

public class OldFormatContactAddressProcesser implements IIntentProcesser {
    
    private Context mContext;
    
    public OldFormatContactAddressProcesser(Context context) {
        mContext = context;
    }
 
    @Override
    public boolean matchesIntent(Intent intent) {
        return "content".equals(intent.getScheme()) && intent.getData() != null && "contacts".equals(intent.getData().getHost());
    }

    @Override
    public boolean processIntent(Intent intent) {
        if (matchesIntent(intent)) {
            // content://contacts/people/1/address/18
            String[] toks = intent.getData().getPath().split("/");
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = cr.query(Contacts.ContactMethods.CONTENT_URI, new String[]{Contacts.ContactMethods.DATA}, "contact_methods.person=? AND contact_methods._id=?", new String[]{""+toks[2],""+toks[4]}, null);
            if (cursor.moveToFirst()) {
                String address = cursor.getString(0);
                GCoor gPos = GPSUtils.getPositionFromAddress(address);
                if (gPos != null) {
                    AddressResolver.getResolver().jumpToPosition(gPos);
                }
                else {
                    AddressResolver.getResolver().jumpToAddressSelective(null, address);
                }
                // The cursor is closed on both paths, and true is returned only when a matching
                // row existed.
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
        return false;
    }

}
