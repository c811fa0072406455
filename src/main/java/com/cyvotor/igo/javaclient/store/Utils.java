/*
 * Shared helpers for the store code. The logging wrappers report each message to DebugLogger
 * through two calls: the level-specific one, and DebugLoggerMsg with the numeric level, both under
 * the "shop" subsystem. The rest is billing constants (result codes, bundle key names and item
 * type values) plus a helper that reads the response code from a Bundle or an Intent's extras.
 */
package com.cyvotor.igo.javaclient.store;

import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

class Utils {
    final private static String subSystem = "shop";

    static void myD3(String msg){
        DebugLogger.D3(subSystem, msg);
        DebugLogger.DebugLoggerMsg(3, subSystem, msg);
    }

    static void myD2(String msg){
        DebugLogger.D2(subSystem, msg);
        DebugLogger.DebugLoggerMsg(2, subSystem, msg);
    }

    static void myD1(String msg){
        DebugLogger.D1(subSystem, msg, null);
        DebugLogger.DebugLoggerMsg(1, subSystem, msg);
    }

    static void myD1(String msg, Exception ex){
        DebugLogger.D1(subSystem, msg, ex);
        // DebugLoggerMsg receives no exception object, so the exception's class name is appended
        // in parentheses instead. ex must not be null here, since calling getClass() on null
        // throws NullPointerException.
        DebugLogger.DebugLoggerMsg(1, subSystem, msg + " (" + ex.getClass().getName() + ")");
    }

    static final int API_VERSION = 3;

    //RESULT CODES
    static final int BILLING_RESPONSE_RESULT_OK = 0; //Success
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; //User pressed back or canceled a dialog
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; //Billing API version is not supported for the type requested
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; //Requested product is not available for purchase
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; //Invalid argument provided to the API
    static final int BILLING_RESPONSE_RESULT_ERROR = 6; //Fatal error during the API action
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; //Failure to purchase since item is already owned
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; //Failure to consume since item is not owned

    //OTHER CODES
    static final int BRR_PURCHASEFLOW_TIMEOUT = 50;
    static final int BRR_BILLING_SERVICE_DISCONNECTED = 51;

    //KEYS FOR BASIC REQUESTS
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    //VALUES FOR EXTRAS
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    static final String SUBS_PREFIX = "subs.";
    static final String CONSUMABLE_PREFIX = "cns.";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    /**
     * A missing key counts as success (0). An Integer is returned as is, and a Long is narrowed to
     * int by a cast, so Long 7 yields 7. Any other type is logged at level 1 and mapped to
     * BILLING_RESPONSE_RESULT_ERROR (6). Params must not be null.
     */
    static public int pickResponseCode(Bundle  Params) {
        Object r = Params.get(Utils.RESPONSE_CODE);
        if (r == null) {
            return Utils.BILLING_RESPONSE_RESULT_OK;
        } else if (r instanceof Integer) {
            return ((Integer) r).intValue();
        } else if (r instanceof Long) {
            return (int) ((Long) r).longValue();
        }
        myD1("Unexpected type for bundle response code"+ r.getClass().getName());
        return BILLING_RESPONSE_RESULT_ERROR;
    }

    static public int pickResponseCode(Intent intent) {
        // Delegates to the Bundle overload with the intent's extras.
        return pickResponseCode(intent.getExtras());
    }


}
