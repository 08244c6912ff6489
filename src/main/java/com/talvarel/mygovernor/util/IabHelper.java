/*
 * Wraps the Play in-app billing service binder. startSetup binds and reports whether in-app
 * billing is supported; after that, queryInventoryAsync, consumeAsync and launchPurchaseFlow call
 * straight into the bound mService, so they need a connected service. Inventory queries and
 * consumes are posted to the main-thread handler and report to their listener from there. A
 * purchase flow stores its request code and listener so that handleActivityResult, fed from the
 * activity's result, can match the returned screen and report it once. Each purchase string from
 * the service must pass verifyPurchase against the Base64 X.509 RSA key before it becomes a
 * Purchase.
 */
package com.talvarel.mygovernor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Google Play in-app billing v3. A purchase whose signature fails the app's public key counts as not bought. */
public class IabHelper {

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posted work runs on the main thread after the caller's current message, so the async methods
	 * never call their listener before returning.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding use the application context, not the one passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener is called later from onServiceConnected, or right away with code 3 if
	 * bindService refuses.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface can give null, which leaves response at 3.
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response = 3; // billing unavailable
				try {
					if (mService != null) response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = -1001;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}
		};
		// The explicit package keeps the bind intent aimed at the Play Store package only.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service bind refused"));
		}
	}

	public void dispose() {
		// Clearing the pending listener makes a late handleActivityResult return false; mService
		// itself is left as is.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try {
				// A null continuation token asks for the first page of owned in-app items.
				Bundle b = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				int response = b.getInt("RESPONSE_CODE");
				ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// data and signatures are parallel lists read at the same index, and a non-zero
				// response adds nothing; for example, with two entries where only the second fails
				// verification, the inventory holds just the first.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					// A JSONException here ends the loop with -1001, and the listener still gets
					// the entries added so far.
					if (verifyPurchase(data.get(i), signatures.get(i))) inv.addPurchase(new Purchase(data.get(i)));
				}
				result = new IabResult(response, "Inventory query");
			} catch (RemoteException | JSONException e) {
				result = new IabResult(-1001, "Inventory query failed: " + e);
			}
			listener.onQueryInventoryFinished(result, inv);
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(() -> {
			int response = -1007; // no purchase to consume
			try {
				if (purchase != null) response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			} catch (RemoteException e) {
				response = -1001;
			}
			listener.onConsumeFinished(purchase, new IabResult(response, "Consume"));
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData is passed to the service as the developer payload.
			Bundle b = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			int response = b.getInt("RESPONSE_CODE");
			if (response == 0) {
				// Stored only once a buy intent exists; every failure path below clears any
				// earlier pending listener instead.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				IntentSender sender = b.<PendingIntent>getParcelable("BUY_INTENT").getIntentSender();
				act.startIntentSenderForResult(sender, requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Buy intent");
		} catch (RemoteException | IntentSender.SendIntentException e) {
			result = new IabResult(-1004, "Purchase screen not started: " + e);
		}
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Returns false for another request code, or when no flow is pending, so the caller can
		// handle the result itself; the listener is cleared before the callback so each flow
		// reports once.
		if (requestCode != mRequestCode || listener == null) return false;
		mPurchaseListener = null;
		IabResult result = new IabResult(-1005, "Cancelled or no data");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// A missing RESPONSE_CODE extra counts as 0, which is success.
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Purchase");
			if (result.isSuccess()) {
				if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
					result = new IabResult(-1003, "Signature verification failed");
				} else try {
					purchase = new Purchase(purchaseData);
				} catch (JSONException e) {
					result = new IabResult(-1002, "Bad purchase data: " + e);
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Verifies an SHA1withRSA signature over the data's default-charset bytes. Any exception, such
	 * as bad Base64, a bad key or null input, counts as failure and is logged only when debug
	 * logging is on. Every failure logs the whole data string as a warning.
	 */
	boolean verifyPurchase(String data, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
		} catch (Exception e) {
			if (mDebugLog) Log.d(TAG, "Signature check: " + e);
		}
		Log.w(TAG, "Purchase signature verification failed: " + data);
		return false;
	}
}
