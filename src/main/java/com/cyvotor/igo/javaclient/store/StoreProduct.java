/*
 * Parses one SKU details JSON string from getSkuDetails into fields, with optString turning
 * missing keys into empty strings. When the description itself starts with '{', it is parsed as
 * JSON too, and a hide value of "1" or "true" sets mHide; optString also turns a boolean true into
 * "true". IgoStore leaves the price field of a hidden product empty in its price reply.
 */
package com.cyvotor.igo.javaclient.store;

import org.json.JSONObject;

public class StoreProduct {
    String mType;
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;
    public boolean mHide = false;

    public StoreProduct(String jsonSkuDetails)
    {
        try
        {
            JSONObject o = new JSONObject(jsonSkuDetails);
            // A parse failure leaves every field still unset.
            mSku = o.optString("productId");
            mType = o.optString("type");
            mPrice = o.optString("price");
            mTitle = o.optString("title");
            mDescription = o.optString("description");
        }
        catch (Exception ex) {
            Utils.myD1("Could not parse JSON", ex);
        }

        /* Read attributes from description */
        if (!mDescription.isEmpty() && mDescription.startsWith("{"))
        {
            try
            {
                /* Check for hide="1", hide="true" or hide=true */
                JSONObject jDesc = new JSONObject(mDescription);
                String hide = jDesc.optString("hide");
                mHide = hide.equals("1") || hide.equals("true");
            }
            catch (Exception ex) {
                Utils.myD1("Could not parse description as JSON, value=" + mDescription, ex);
            }
        }

        if (mHide)
            Utils.myD3(mSku + " is hidden");
    }

    public String getSku() {
        return mSku;
    }
    public String getType()
    {
        return mType;
    }
    public String getPrice() {
        return mPrice;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getDescription() {
        return mDescription;
    }


    @Override
    public String toString() {
        return "StoreProduct:" + mSku;
    }
}
