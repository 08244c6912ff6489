package com.talvarel.mygovernor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mOriginalJson, mSku, mToken, mDeveloperPayload;

	/**
	 * Keeps the raw JSON for toString. Missing productId, purchaseToken or developerPayload fields
	 * become empty strings through optString; only malformed JSON throws.
	 */
	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + mOriginalJson;
	}
}
