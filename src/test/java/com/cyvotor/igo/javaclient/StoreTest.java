/*
 * Tests the in-app store against a billing service that Robolectric binds to a PlayBillingStandIn
 * instance. The app is started past the licence check before each test, and the engine journal is
 * then reset. Each test calls store functors through Engine.callFunctor and waits for the engine
 * callbacks in the journal with Engine.await. The engine is stopped after each test, so the
 * billing connection is released between tests.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.enginestub.PlayBillingStandIn;
import com.cyvotor.igo.javaclient.googleplay.Starter;
import com.cyvotor.igo.javaclient.store.IgoStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The in-app store against the Play Store's billing service, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The tests share this object with the bound service, so they can put products into owned and
	 * watch a consume remove them.
	 */
	private final PlayBillingStandIn mPlay = new PlayBillingStandIn();
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Robolectric answers any bindService for an intent matching PlayBillingStandIn.BIND with
		// this component and mPlay as the binder, so the store code connects to this test's
		// object.
		shadowOf(Application.anApplication).setComponentNameAndServiceForBindServiceForIntent(PlayBillingStandIn.BIND,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), mPlay);
		mActivity = Starter.startBehindTheLicence().get();
		// The journal is reset after the start, so no startup entry can satisfy a later await.
		Engine.reset();
	}

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	@Test
	public void engineHearsTheProductList() throws Exception {
		// The [0] list is the functor's immediate return. The prices arrive later through the
		// callback, each followed by a semicolon, so the two requested products give the trailing
		// ";".
		assertEquals(Arrays.asList(0), Engine.callFunctor("android.store.request_product_list", "maps.europe;subs.traffic"));
		// await returns a journal entry that begins with the given text, or null when 10 seconds
		// pass without one. That is why the full entry is compared afterwards.
		String result = Engine.await("android.store.on_product_list_result(0, ", 10000);
		assertNotNull(result);
		assertEquals("android.store.on_product_list_result(0, €1.99;€2.99;)", result);
	}

	@Test
	public void unpaidPurchaseEndsCancelledAndItsResultReachesTheEngine() throws Exception {
		assertEquals(Arrays.asList(0), Engine.callFunctor("android.store.purchase_product", "maps.europe"));
		// the purchase is pending: a second one is refused until the store's dialog answers
		assertEquals(Arrays.asList(6), Engine.callFunctor("android.store.purchase_product", "maps.asia"));
		// The request code has to match the one the purchase dialog was started with. The
		// RESPONSE_CODE extra is what reaches the engine, not the activity result code. For
		// example, CANCELED with 1 is reported as 1, and OK with 6 is reported as 6.
		mActivity.onActivityResult(19581, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertNotNull(Engine.await("android.store.on_purchase_result(1, , )", 10000));
		// Both results arrive with empty token and product fields, as the empty slots after the
		// code show.
		mActivity.onActivityResult(19581, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertNotNull(Engine.await("android.store.on_purchase_result(6, , )", 10000));
	}

	@Test
	public void restoreFindsNothingOwned() throws Exception {
		Engine.callFunctor("android.store.restore_purchases");
		// the count of owned purchases, 0, leads the buffer
		assertNotNull(Engine.await("android.store.on_restore_result(0, [0, 0, 0, 0", 10000));
	}

	@Test
	public void consumeTimeoutAndEngineStopFollowTheirCode() throws Exception {
		// Marking the product as owned gives the consume something to remove. The emptying of
		// owned is polled for up to 10 seconds.
		mPlay.owned.add("maps.europe");
		Engine.callFunctor("android.store.consume_purchase", "token-maps.europe");
		assertTrue(Starter.runUntil(() -> mPlay.owned.isEmpty(), 10000));
		Engine.callFunctor("android.store.purchase_product", "maps.asia");
		// The timeout clears the pending purchase started just before it. That is why the next
		// purchase returns 0 instead of the 6 that a second pending purchase got above.
		Engine.callFunctor("android.store.pending_purchase_timeout");
		assertEquals(Arrays.asList(0), Engine.callFunctor("android.store.purchase_product", "maps.asia"));

		// Stopping the engine unbinds the billing connection. Afterwards a direct purchase returns
		// 6, the same code as a refused purchase.
		Starter.stopEngine();
		assertTrue(shadowOf(Application.anApplication).getUnboundServiceConnections().size() > 0);
		assertEquals(6, IgoStore.INSTANCE.purchaseProduct("maps.asia"));
	}
}
