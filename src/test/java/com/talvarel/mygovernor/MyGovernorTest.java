/*
 * Robolectric tests that run MyGovernor against the in-memory billing stub, which start(true)
 * registers as the bound billing service. Outcomes are read from log messages under the cocos2dcpp
 * tag and MyGovernor.TAG. The stub signs nothing, so any paid item fails the app's key check, and
 * the tests expect "Buy fail!" rather than a granted item.
 */
package com.talvarel.mygovernor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MyGovernorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final InAppBillingService billing = new InAppBillingService(app);

	private ActivityController<MyGovernor> start(boolean bound) {
		// start(false) leaves this mapping out, and startWithoutBillingService expects setup to
		// report a problem with no "IAP ready!".
		if (bound) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), billing);
		// setup() drives the activity through create, start and resume, which is where billing
		// setup must begin for the logs checked below.
		return Robolectric.buildActivity(MyGovernor.class).setup();
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static void buy(MyGovernor game, String msg) {
		MyGovernor.receiveMsgFromCocos2DX(msg);
		// Confirms that the message opened the purchase screen with the app's request code.
		assertEquals(MyGovernor.REQUEST_CODE, shadowOf(game).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void start() {
		MyGovernor game = start(true).get();
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(List.of("IAP ready!"), logs("cocos2dcpp"));
	}

	@Test
	public void startWithoutBillingService() {
		start(false);
		assertEquals(List.of(), logs("cocos2dcpp"));
		assertTrue(logs(MyGovernor.TAG).stream().anyMatch(msg -> msg.startsWith("Problem setting up In-app Billing")));
	}

	@Test
	public void openURL() {
		MyGovernor game = start(true).get();
		MyGovernor.openURL("https://example.com/news");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}

	@Test
	public void closeUnbindsBillingService() {
		start(true).destroy();
		// Destroying the activity must unbind exactly one service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void buyCancelled() {
		MyGovernor game = start(true).get();
		buy(game, "BuyItem3");
		// A cancelled result with no data reaches handleActivityResult as -1005, which the game
		// logs as "Buy fail!".
		shadowOf(game).callOnActivityResult(MyGovernor.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("IAP ready!", "Buy fail!"), logs("cocos2dcpp"));
	}

	@Test
	public void buyPaidButNotSignedForTheAppsKey() {
		MyGovernor game = start(true).get();
		buy(game, "BuyItem5");
		// pay() marks the item on screen as owned in the stub and builds the result intent, whose
		// purchase fails verification.
		Intent paid = billing.pay();
		assertTrue(paid.getStringExtra("INAPP_PURCHASE_DATA").contains("\"governor.item5\""));
		shadowOf(game).callOnActivityResult(MyGovernor.REQUEST_CODE, Activity.RESULT_OK, paid);
		// The stub answers code 7 for an owned SKU, so launchPurchaseFlow fails at once; idle()
		// runs any main-looper work before the logs are read.
		MyGovernor.receiveMsgFromCocos2DX("BuyItem5"); // already owned: response 7
		shadowOf(game.getMainLooper()).idle();
		assertEquals(List.of("IAP ready!", "Buy fail!", "Buy fail!"), logs("cocos2dcpp"));
	}

	@Test
	public void leftoverUnsignedPurchaseIsNotConsumed() {
		// The item is owned before the game starts; the inventory query drops it as unverified, so
		// only "IAP ready!" is logged.
		billing.getBuyIntent(3, app.getPackageName(), "governor.item2", "inapp", "");
		billing.pay();
		start(true);
		assertEquals(List.of("IAP ready!"), logs("cocos2dcpp"));
	}
}
