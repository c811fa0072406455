/*
 * Turns the result of the Play purchase activity into the engine's purchase result, clearing
 * IgoStore's pending-purchase flag first. A canceled activity carrying billing code 7 triggers a
 * restore of IgoStore.mLastPurchaseID on a worker thread instead. Other cancels report 1;
 * RESULT_OK with billing code 0 and both strings present reports the purchase data and signature;
 * everything else reports 6.
 */
package com.cyvotor.igo.javaclient.store;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;

public class PurchaseActivityHandler implements IActivityResultHandler
{
	/**
	 * IgoStore.purchaseProduct passes this constant to startIntentSenderForResult, so both sides
	 * share one value.
	 */
	public static final int REQUEST_CODE = 19581;

	@Override
	public int getHandledRequestCode()
	{
		return REQUEST_CODE;
	}

	//Handle purchase and restore calls. Restore calls are executed in an asynch cycle.
	@Override
	public void handleActivityResult(int resultCode, Intent data)
	{
		IgoStore.INSTANCE.mPurchaseInProgress = false;
		Utils.myD3("handleActivityResult was called");

		if (data == null)
		{
			Utils.myD1("Purchase activity result: NULL");
			IgoStore.onPurchaseResult(6, "", "");
			return;
		}

		int billingResultCode = Utils.pickResponseCode(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String purchaseDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		/* User canceled */
		if (resultCode == 0)
		{
			if (billingResultCode == 7)
			{
				final String productID = IgoStore.INSTANCE.mLastPurchaseID;
				Utils.myD3("Item already owned, starting restore for " + productID);

				new Thread(new Runnable() {
					@Override
					public void run() {
						IgoStore.INSTANCE.restoreItem(productID);
					}
				}).start();
			}
			else
			{
				/* User canceled */
				Utils.myD3( "Purchase was canceled, billing_result=" + billingResultCode);
				IgoStore.onPurchaseResult(1, "", "");
			}
		}
		else if (resultCode == Activity.RESULT_OK && billingResultCode == 0)
		{
			/* Successful purchase */
			Utils.myD3( "Successful result codes from purchase activity");

			if (purchaseData == null || purchaseDataSignature == null)
			{
				Utils.myD1("purchaseData or dataSignature is null");
				IgoStore.onPurchaseResult(6, "", "");
				return;
			}

			IgoStore.onPurchaseResult(0, purchaseData, purchaseDataSignature);
		}
		else
		{
			/* Problem, but not user fault */
			Utils.myD1("Purchase failed, activity_result=" + resultCode + " billing_result=" + billingResultCode);
			IgoStore.onPurchaseResult(6, "", "");
		}
	}
}
