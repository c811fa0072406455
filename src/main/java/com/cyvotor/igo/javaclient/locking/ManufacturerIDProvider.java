/*
 * Holds one process-wide manufacturer ID string in a lazily created shared instance; callers store
 * it with setID and read it with getID, and isValid reports false while it is null or empty.
 */
package com.cyvotor.igo.javaclient.locking;

/**
 * Singleton class which stores the ManufacturerID.
 */
public class ManufacturerIDProvider {
    
    private String mID;

    static ManufacturerIDProvider mInstance = null;

    private ManufacturerIDProvider() {
    }

    public static ManufacturerIDProvider getInstace() {

        if (mInstance == null) {
            mInstance = new ManufacturerIDProvider();
        }

        return mInstance;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getID() {
        return mID;
    }
    
    public boolean isValid(){
        return  mID != null && mID.length() != 0;
    }
    
}
