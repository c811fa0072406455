// Stands in for Google Play's in-app billing service under Robolectric (test class path only): a
// binder that a test binds for the intent that IgoStore binds. It sells every product it is asked
// about and answers unpaid: nothing is owned, and a purchase ends in the user's cancel. Only a
// test may set it to paid.
package com.cyvotor.igo.enginestub;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.cyvotor.igo.javaclient.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

	/** The intent that the app binds the billing service with. */
	public static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	/** Products the user owns; only a test adds to it. */
	public final ArrayList<String> owned = new ArrayList<String>();

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "€" + (sku.length() % 10) + ".99")
						.put("title", "Title of " + sku).put("description", "Description of " + sku).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", owned.contains(sku) ? 7 : 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(Application.anApplication, 0,
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : owned) {
			data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
			signatures.add("signature-" + sku);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken.replaceFirst("^token-", "")) ? 0 : 8;
	}
}
