// Stand-in for Google Play's billing service: owned items in memory, nothing signed.
// Purchase screens go unpaid; only a test's own call to pay() buys the item on the screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {

	private final Context mContext;
	private final Map<String, String> mOwned = new LinkedHashMap<>(); // sku -> purchase token
	private String mOnScreen;
	private int mTokens;

	public InAppBillingService(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		boolean owned = mOwned.containsKey(sku);
		b.putInt("RESPONSE_CODE", owned ? 7 : 0);
		if (owned) return b;
		mOnScreen = sku;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		mOwned.forEach((sku, token) -> {
			data.add(json(sku, token));
			// Signatures are empty strings, unlike Google Play, which signs each purchase for the
			// app's key.
			signatures.add("");
		});
		Bundle b = new Bundle();
		// No RESPONSE_CODE is put, so callers read 0 from getInt, whereas Google Play includes it
		// in this bundle.
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Consuming removes the owned item, so it can be bought again; an unknown token gives 8.
		return mOwned.values().remove(purchaseToken) ? 0 : 8;
	}

	public Intent pay() {
		String token = "token" + ++mTokens;
		mOwned.put(mOnScreen, token);
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json(mOnScreen, token)).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	private static String json(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}
}
