/*
 * Bridges the iGO engine to the Google Play in-app billing service. Engine calls registered by
 * registerFunctors reach this singleton, which binds to the billing service, queries product
 * prices, starts purchase flows, restores owned purchases and consumes tokens, then reports back
 * through AndroidGo.callIgo. Product lookups, restores and consumes run on newly started threads,
 * so those functors return at once. State is shared through the enum's fields: mService and
 * mCanMakePayments are set by the connection callbacks, mPurchaseInProgress and mLastPurchaseID
 * link purchaseProduct to PurchaseActivityHandler, and mRestoreMap caches owned purchases between
 * restore calls.
 */
package com.cyvotor.igo.javaclient.store;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A single-constant enum gives one shared instance whose fields are read and written by the
 * functor calls, the worker threads and the activity result handler.
 */
public enum IgoStore implements IFunctorCollection
{
	INSTANCE; //singleton

	private static final String sUseServiceOverride = "webshop_mode";

	//pending purchase flag - ensures that only one purchase is processed at any time
	boolean mPurchaseInProgress = false;
	/**
	 * Product ID of the last purchase flow started; PurchaseActivityHandler reads it to restore
	 * that item when the activity reports it as already owned.
	 */
	String mLastPurchaseID = new String();
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	Context mContext = null;
	/**
	 * Set only when a connected service reports in-app billing as supported; requestProductList
	 * refuses work until then.
	 */
	boolean mCanMakePayments = false;
	/**
	 * Set by fillRestoreMap after a run so later calls skip the service; fillRestoreMapForItem
	 * clears it when the wanted product is not cached.
	 */
	boolean mRestoreMapFilled = false;
	/**
	 * Maps product ID to a pair of purchase data JSON and signature; entries are added or replaced
	 * here but never removed.
	 */
	HashMap<String, Pair<String, String>> mRestoreMap = new HashMap<>();
	PurchaseActivityHandler mPurchaseActivityHandler = new PurchaseActivityHandler();

	{
		// The application context is read once, when the enum constant is built, so a later change
		// to Application.anApplication is not seen.
		mContext = com.cyvotor.igo.javaclient.Application.anApplication;
	}

	/**
	 * Connect to the billing service. The result will arrive
	 * immediately, but we'll get a callback to onServiceConnected()
	 * when the service is connected.
	 */
	private void bindToBillingService()
	{
		// Nothing to do while a service is connected.
		if (mService != null)
			return;

		mServiceConn = new IgoServiceConnection();
		Utils.myD3("Initiated bind to billing service");

		try
		{
			// An implicit service intent is rejected by newer Android releases, so the Play Store
			// package is named explicitly.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// This returns before the connection exists; mService is only set later in
			// IgoServiceConnection.onServiceConnected, so calls made right after init still see it
			// null.
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		catch (Exception ex)
		{
			Utils.myD1("mContext.bindService - Exception:", ex);
		}
	}


	private boolean shouldBindToBillingService()
	{
		// A relative path, resolved against the process working directory; a file with this name
		// there turns billing off.
		File f = new File(sUseServiceOverride);
		return !f.exists();
	}

	@Override
	public void registerFunctors()
	{
		AndroidGo ag = AndroidGo.getInstance();
		ag.registerFunctor("android.store.request_product_list", this, "requestProductList");
		ag.registerFunctor("android.store.purchase_product", this, "purchaseProduct");
		ag.registerFunctor("android.store.pending_purchase_timeout", this, "pendingPurchaseTimeout");
		ag.registerFunctor("android.store.restore_purchases", this, "restorePurchases");
		ag.registerFunctor("android.store.consume_purchase", this, "consumePurchase");
		ag.registerFunctor("android.store.set_bind_status", this, "setBindStatus");
		ag.registerFunctor("android.store.debug_reset_with_consume_all", this, "debug_ResetWithConsumeAll");
		// Binding starts as part of registration, so registering the functors also brings up the
		// billing connection.
		init();
	}



	public void init()
	{
		if (shouldBindToBillingService())
		{
			// Unbinding when the engine stops keeps the service connection from outliving it.
			ServerRunner.addEngineStoppedCallback(new Runnable()
			{
				@Override
				public void run()
				{
					setBindStatus(false);
				}
			});
			setBindStatus(true);
		}
		else
		{
			Utils.myD3("IgoStore(): Bind to billing service skipped");
		}
	}





	/* These routines forward the results to iGO */
	static void onProductListResult(int errorCode, String prices)
	{
		AndroidGo ag = AndroidGo.getInstance();
		// prices holds one field per requested product, each followed by ';', in request order, as
		// built by requestProductListAsynch.
		ag.callIgo("android.store.on_product_list_result", null, errorCode, prices);
	}
	static void onPurchaseResult(int errorCode, String purchaseData, String dataSignature)
	{
		AndroidGo ag = AndroidGo.getInstance();
		ag.callIgo("android.store.on_purchase_result", null, errorCode, purchaseData, dataSignature);
	}


	/**
	 * Spawn new thread to list sku details and return immediadetally
	 */
	public int requestProductList(final String products)
	{
		// Until a connection has reported billing support this returns 3; after a later disconnect
		// mCanMakePayments stays set, so the mService check returns 51 instead.
		if (!mCanMakePayments)
		{
			Utils.myD2("requestProductList: inapp billing is not supported");
			return 3;
		}

		if (mService == null)
		{
			Utils.myD2("requestProductList: Billing service is disconnected");
			return 51;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				requestProductListAsynch(products);
			}
		}).start();

		// 0 only means the worker started; the prices arrive later through onProductListResult.
		return 0;
	};


	void requestProductListAsynch(final String products)
	{
		Utils.myD3("requestProductList started for: " + products);
		// Splits the ';'-separated request into the full ordered list plus inapp and subs
		// sublists.
		SkuListsParser skuLists = new SkuListsParser(products);

		int res = 0;
		String result = new String();

		// Reached only when products holds nothing but ';' characters, since split drops trailing
		// empty strings; an empty products string gives one empty SKU instead.
		if (skuLists.naviextras.size() == 0)
		{
			Utils.myD3("requestProductList: nothing to do");
			onProductListResult(0, "");
			return;
		}

		// Both queries run on this worker thread; a failed lookup just leaves its SKUs out of
		// allSkus.
		HashMap<String, StoreProduct> allSkus = listSkuDetails(skuLists.inapp, "inapp");

		if (!skuLists.subs.isEmpty())
			allSkus.putAll(listSkuDetails(skuLists.subs, "subs"));

		// Writes one field per requested SKU, in request order; unknown or hidden products get an
		// empty field. Example: request 'a;b;subs.c' with b hidden gives 'Pa;;Pc;', where Pa and
		// Pc are the two price strings.
		for (String sku : skuLists.naviextras)
		{
			StoreProduct skuDetails = allSkus.get(sku);
			if (skuDetails != null && !skuDetails.mHide)
			{
				result += skuDetails.mPrice;
				result += ";";
			}
			else
				result += ";";
		}

		Utils.myD3("received prices: " + result);
		onProductListResult(res, result);

		return;
	};



	/**
	 * Tries one batched query first; a null result (exception, nonzero code, missing or empty
	 * list) falls back to one query per SKU, so one rejected SKU does not lose every price.
	 */
	HashMap<String, StoreProduct> listSkuDetails(final ArrayList<String> skus, final String skuType)
	{
		if (skus.isEmpty())
			return new HashMap<String, StoreProduct>();

		HashMap<String, StoreProduct> skuDetails = listSkuDetailsAllAtOnce(skus, skuType);
		if (skuDetails != null)
			return skuDetails;

		return listSkuDetailsOneByOne(skus, skuType);
	};


	HashMap<String, StoreProduct> listSkuDetailsAllAtOnce(final ArrayList<String> skus, final String skuType)
	{
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle skuDetails;

		try
		{
			Utils.myD3("calling getSkuDetails for all product, size=" + skus.size());
			// Synchronous IPC into the Play Store process using billing API version 3.
			skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), skuType, querySkus);
		} catch (Exception ex) {
			Utils.myD1("getSkuDetails failed", ex);
			return null;
		}

		int response = Utils.pickResponseCode(skuDetails);
		if (response != 0)
		{
			Utils.myD2("getSkuDetails failed, error=" + response);
			return null;
		}

		if (!skuDetails.containsKey("DETAILS_LIST"))
		{
			Utils.myD2("getSkuDetails didn't return details list");
			Utils.myD2("dump: " + skuDetails.toString());
			return null;
		}

		HashMap<String, StoreProduct> result = new HashMap<>();
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		// An empty list counts as failure so the one-by-one fallback gets a chance.
		if (responseList.isEmpty())
		{
			Utils.myD2("getSkuDetails returned empty details list");
			Utils.myD2("dump: " + skuDetails.toString());
			return null;
		}

		for (String thisResponse : responseList)
		{
			StoreProduct d = new StoreProduct(thisResponse);
			// Keyed by the productId in the reply, not by the requested name; a repeated ID
			// overwrites the earlier entry.
			result.put(d.getSku(), d);
		}

		return result;
	};


	/* This slow routine will add the details for all products one-by-one */
	HashMap<String, StoreProduct> listSkuDetailsOneByOne(final ArrayList<String> skus, final String skuType)
	{
		Utils.myD3("listSkuDetails one-by-one");
		HashMap<String, StoreProduct> result = new HashMap<>();

		for (String product : skus)
		{
			Bundle skuDetails;
			Bundle querySkus = new Bundle();
			ArrayList<String> singleItem = new ArrayList<String>();
			singleItem.add(product);
			querySkus.putStringArrayList("ITEM_ID_LIST", singleItem);

			try
			{
				skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), skuType, querySkus);
			} catch (Exception ex) {
				Utils.myD1("getSkuDetails failed", ex);
				continue;
			}

			int response = Utils.pickResponseCode(skuDetails);
			if (response != 0)
			{
				Utils.myD2("getSkuDetails failed, product=" + product + ", error=" + response);
				continue;
			}

			if (!skuDetails.containsKey("DETAILS_LIST"))
			{
				Utils.myD2("getSkuDetails doesn't contain details list, product=" + product);
				continue;
			}

			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			// A single-item query must return exactly one detail entry; anything else skips this
			// SKU.
			if (responseList.size() != 1)
			{
				Utils.myD2("getSkuDetails returned incorrect details list, product=" + product + " size=" + responseList.size());
				continue;
			}

			StoreProduct d = new StoreProduct(responseList.get(0));
			Utils.myD3("getSkuDetails was successful, product=" + product + " price=" + d.mPrice);
			result.put(d.getSku(), d);
		}
		return result;
	}


	/**
	 * Clears the pending-purchase flag so purchaseProduct accepts a new request, logging when no
	 * purchase was pending.
	 */
	public void pendingPurchaseTimeout()
	{
		if (!mPurchaseInProgress)
			Utils.myD2("ERROR: Purchase timeout occured, but there is no pending purchase ");

		mPurchaseInProgress = false;
	}



	public int purchaseProduct(final String productID)
	{
		// One purchase flow at a time; the flag is cleared by PurchaseActivityHandler or
		// pendingPurchaseTimeout.
		if (mPurchaseInProgress)
		{
			Utils.myD1("Cannot start purchase (pending purchase is in progress)");
			return 6;
		};

		String type = "inapp";
		// The 'subs.' prefix alone decides the product type, the same rule SkuListsParser uses.
		if (productID.startsWith("subs."))
			type = "subs";

		/* Get Buy Intent */
		Bundle buyIntentBundle;
		try
		{
			Utils.myD3("getBuyIntent for: " + productID);
			// The last argument is an empty developer payload; a null mService throws here and is
			// reported as 6 like any other exception.
			buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), productID, type, "");
		} catch (Exception ex) {
			Utils.myD1("getBuyIntent failed", ex);

			/* Report to igo, we cannot buy this item: */
			return 6;
		}
		int responseCode = Utils.pickResponseCode(buyIntentBundle);

		/* Item may have already been purchased */
		if (responseCode != 0)
		{
			// Code 7 (already owned) is not a failure: the stored purchase is looked up on a
			// worker thread and reported through onPurchaseResult, and 0 is returned without
			// setting mPurchaseInProgress.
			if (responseCode == 7)
			{
				Utils.myD3( "Item already owned, starting restore for " + productID);

				new Thread(new Runnable() {
					@Override
					public void run() {
						restoreItem(productID);
					}
				}).start();

				return 0;
			}
			else
			{
				Utils.myD1("getBuyIntent failed, error=" + responseCode);
				// Any other nonzero code goes back to the engine as the return value.
				return responseCode;
			}
		}

		/* Launch purchase flow */
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

		Utils.myD3("Starting intent sender for " + productID);

		try
		{
			// The result returns with PurchaseActivityHandler.REQUEST_CODE, the code that handler
			// claims through getHandledRequestCode.
			Application.getIgoActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
					PurchaseActivityHandler.REQUEST_CODE,
					new Intent(),
					Integer.valueOf(0),
					Integer.valueOf(0),
					Integer.valueOf(0));
		}
		catch (Exception ex)
		{
			Utils.myD1("Starting intent sender failed", ex);
			return 6;
		}

		// Set only after the flow launched, so a failed launch leaves no pending purchase.
		mLastPurchaseID = productID;
		mPurchaseInProgress = true;
		return 0;
	};


	/**
	 * Refreshes mRestoreMap if needed and reports the stored data and signature for productID; a
	 * missing entry is reported as 6 with empty strings, even when the refresh returned 0.
	 */
	public void restoreItem(final String productID)
	{
		int res = fillRestoreMapForItem(productID);

		/* Debug */
		Utils.myD3("RestoreMap size=" + mRestoreMap.size());

		Pair<String,String> purchase = mRestoreMap.get(productID);
		String purchaseData = purchase == null ? "" : (String)purchase.first;
		String dataSignature = purchase == null ? "" : (String)purchase.second;
		if (purchase == null)
			res = 6;

		Utils.myD3("Restore for " + productID + " result=" + res);
		IgoStore.onPurchaseResult(res, purchaseData, dataSignature);
	}


	/**
	 * The reply carries res and the serialized whole of mRestoreMap, including purchases cached by
	 * earlier calls.
	 */
	public void restorePurchases()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = fillRestoreMap();
				byte[] buf = SerializeRestoreMap();
				Utils.myD3("bufsize:" + buf.length);
				AndroidGo ag = AndroidGo.getInstance();
				ag.callIgo("android.store.on_restore_result", null, res, buf);
			}
		}).start();
	}




	public int fillRestoreMapForItem(String productID)
	{
		// Keeps the cached map only if it already holds this product; otherwise the service is
		// queried again.
		mRestoreMapFilled = mRestoreMapFilled && mRestoreMap.containsKey(productID);
		if (!mRestoreMap.containsKey(productID))
			Utils.myD3("RestoreMap does not contain " + productID);

		return fillRestoreMap();
	}



	/**
	 * While the map is marked filled, calls return 0 from the cache without asking the service.
	 */
	public int fillRestoreMap()
	{
		if (mRestoreMapFilled)
		{
			Utils.myD3("mRestoreMap is already filled");
			return 0;
		};

		Utils.myD3("Starting fillRestoreMap");
		// failed queries are only logged, they don't make the whole restore fail
		boolean allSuccessful = true;
		allSuccessful |= getPurchasesForType("inapp") == 0;
		allSuccessful |= getPurchasesForType("subs") == 0;

		if (allSuccessful)
			mRestoreMapFilled = true;

		Utils.myD3("fillRestoreMap finished with: " + (allSuccessful ? "success" : "failure"));
		return allSuccessful ? 0 : 6;
	}





	private int getPurchasesForType(String skuType)
	{
		Utils.myD3("fillRestoreMap started for type: " + skuType);

		// null asks for the first page; each reply may carry INAPP_CONTINUATION_TOKEN for the next
		// one.
		String continuationToken = null;

		do
		{
			Utils.myD3("Calling getPurchases(" + skuType + ") with continue token: " + continuationToken);
			Bundle ownedItems;

			try
			{
				ownedItems = mService.getPurchases(3, mContext.getPackageName(), skuType, continuationToken);
			} catch (Exception ex) {
				Utils.myD1("getPurchases(" + skuType + ") failed", ex);
				return 6;
			}

			int response = Utils.pickResponseCode(ownedItems);
			if (response != 0)
			{
				Utils.myD1("getPurchases(" + skuType + ") failed: " + response);
				return response;
			}

			// All three lists are needed; a missing one ends this type with 6, keeping entries
			// already stored from earlier pages.
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
			{
				Utils.myD1("Bundle from getPurchases(" + skuType + ") doesn't contain required fields");
				return 6;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// The three lists are index-aligned: the n-th SKU pairs with the n-th data string and
			// the n-th signature.
			Iterator<String> purchaseDataIterator = purchaseDataList.iterator();
			Iterator<String> signatureIterator = signatureList.iterator();

			for (String productID : ownedSkus) {
				Utils.myD3(skuType + "ProductID is owned: " + productID);
				Pair<String, String> p = new Pair<>(purchaseDataIterator.next(), signatureIterator.next());
				// A later page or type overwrites an entry with the same product ID.
				mRestoreMap.put(productID, p);
			}
			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

		} while (!TextUtils.isEmpty(continuationToken));

		return 0;
	}



	/**
	 * Layout: a big-endian int count, then for each entry the purchase data and signature written
	 * by DataOutputStream.writeUTF, each with a two-byte length prefix; product IDs are not
	 * written and order follows HashMap iteration. A string over 65535 encoded bytes makes
	 * writeUTF throw, and the caller then gets an empty array.
	 */
	private byte[] SerializeRestoreMap()
	{
		ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
		DataOutputStream stream = new DataOutputStream(baos);
		try
		{
			stream.writeInt(mRestoreMap.size());
			for (Pair<String,String> p: mRestoreMap.values())
			{
				stream.writeUTF(p.first);
				stream.writeUTF(p.second);
			}
		}
		catch (Exception ex) {
			Utils.myD1("Serializing restore map failed", ex);
			return new byte[0];
		}
		return baos.getBuffer().buffer;
	}



	//consumes the purchase with the given token on a background thread
	public void consumePurchase(final String purchaseToken)
	{
		try
		{
			Utils.myD3("consuming purchase: token=" + purchaseToken);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						// Runs off the calling thread; the token is passed on as given and no
						// result reaches the engine.
						int response = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
						if (response == 0)
							Utils.myD3("consumePurchase was successful");
					} catch (Exception ex) {
						Utils.myD1("consumePurchase: " + ex);
					}
				}
			}).start();
		}
		catch (Exception e) {
			Utils.myD1("consumePurchase: JSON parse error: " + e);
		}
	}

	/**
	 * Callbacks for service connection state changes.
	 */
	class IgoServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Utils.myD3("Billing service disconnected.");
			// Later requests then return 51 or fail inside their catch blocks.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Utils.myD3("Billing service connected.");

			//Save service reference
			mService = IInAppBillingService.Stub.asInterface(service);
			String packageName = mContext.getPackageName();

			//If inapp is supported, enable requests, otherwise not
			try
			{
				// Support is checked only for "inapp"; subscription queries get no separate check.
				int response = mService.isBillingSupported(3, packageName, "inapp");
				if (response != 0)
				{
					Utils.myD2("Error checking for billing support, payments disabled");
					return;
				}

				Utils.myD3("In-app billing version 3 is supported for package: " + packageName);
				mCanMakePayments = true;
			}
			catch (Exception ex)
			{
				Utils.myD1("Error checking for billing support, payments disabled", ex);
			}
		}
	}

	/**
	 * Binds when asked and not connected, unbinds when asked off and connected; the other two
	 * cases do nothing, so repeated calls are harmless.
	 */
	public void setBindStatus(boolean should)
	{
		if (should && mService == null)
		{
			bindToBillingService();
		}
		else if (!should && mService != null)
		{
			// Unbinding does not trigger onServiceDisconnected, so the fields are cleared here.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
			mService = null;
		}
	}

	/**
	 * Consumes every cached purchase, subscriptions included, using the purchaseToken field of
	 * each stored purchase JSON; optString yields an empty token when the field is absent.
	 */
	public void debug_ResetWithConsumeAll()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {

				Utils.myD3("GOOGLE STORE RESET started");

				fillRestoreMap();

				Utils.myD3("RestoreMap size" + mRestoreMap.size());

				for (Map.Entry<String, Pair<String, String>> entry : mRestoreMap.entrySet()) {

					try
					{
						JSONObject jPurchase = new JSONObject(entry.getValue().first);
						String purchaseToken = jPurchase.optString("purchaseToken");
						int response = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
						Utils.myD3("consumePurchase " + (response == 0 ? "was successful" : "failed") + ", id=" + entry.getKey());
					} catch (Exception ex) {
						Utils.myD1("consumePurchase: " + ex);
					}
				}

				Utils.myD3("GOOGLE STORE RESET finished");
			}
		}).start();
	}


	public PurchaseActivityHandler getPurchaseActivityHandler()
	{
		return mPurchaseActivityHandler;
	}




	/**
	 * Example: 'a;subs.b;c' gives naviextras [a, subs.b, c], inapp [a, c] and subs [subs.b];
	 * naviextras keeps the order used for the price reply.
	 */
	private static class SkuListsParser
	{
		ArrayList<String> naviextras = null;
		ArrayList<String> inapp = null;
		ArrayList<String> subs = null;

		SkuListsParser(String allSkus)
		{
			naviextras = new ArrayList<String>(Arrays.asList(allSkus.split(";")));

			//Split the list into sublists of inapp and subscription skus
			inapp = new ArrayList<>(naviextras);
			subs = new ArrayList<>();

			final String SUBS_PREFIX = "subs.";
			Iterator<String> iter = inapp.iterator();
			while (iter.hasNext())
			{
				String sku = iter.next();
				if (sku.startsWith(SUBS_PREFIX))
				{
					iter.remove();
					subs.add(sku);
				}
			}
		}
	}
}
