/*
 * Takes a postal address from the "Address" string inside the REVERSE_ADDR_ON_MAP_BUNDLE extra
 * bundle and passes it to the address selection.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.address.AddressResolver;

public class HTCContactAddressProcesser implements IIntentProcesser {
    
    /**
     * Returns null when the extras or the nested bundle are missing. Matching and processing both
     * also reject an empty string.
     */
    private String getAddressFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return null;

        Bundle reverseAddrBundle = extras.getBundle("REVERSE_ADDR_ON_MAP_BUNDLE");
        if (reverseAddrBundle == null) return null;

        return reverseAddrBundle.getString("Address");
    }

    @Override
    public boolean matchesIntent(Intent intent) {
        String address = getAddressFromIntent(intent);
        return address != null && !address.isEmpty();
    }

    @Override
    public boolean processIntent(Intent intent) {
        String address = getAddressFromIntent(intent);
        if (address != null && !address.isEmpty()) {
            AddressResolver.getResolver().jumpToAddressSelective(null, address);
            return true;
        }
        return false;
    }

}
