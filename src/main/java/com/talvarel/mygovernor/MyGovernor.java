/*
 * Bridges a Cocos2d-x game to Google Play in-app billing through IabHelper. The native game calls
 * receiveMsgFromCocos2DX with a string such as "BuyItem3". onReceiveMsg maps that string to an
 * index, and buyItem starts a purchase flow for one of seven SKUs. The result comes back through
 * onActivityResult and mPurchaseFinishedListener, each known SKU is then consumed, and
 * mConsumeFinishedListener tells the game "Buy item N" or "Buy fail!" through the native
 * sendMsgToCocos2DX. At startup onCreate sets up the helper, queries the inventory and consumes
 * purchases still owned, so those reach the game through the same consume listener. onDestroy
 * disposes the helper and nulls mHelper, which each listener checks before using it.
 */
package com.talvarel.mygovernor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.talvarel.mygovernor.util.IabHelper;
import com.talvarel.mygovernor.util.IabResult;
import com.talvarel.mygovernor.util.Inventory;
import com.talvarel.mygovernor.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyGovernor extends Cocos2dxActivity {
    
    static final String TAG = "MyGovernor";
    
    /**
     * Set only in onCreate and used by the static openURL, which needs an Activity to start the
     * view intent.
     */
    private static Activity me = null;
    
    static {
    	
        // Loading the native library in the static initializer binds sendMsgToCocos2DX before any
        // instance exists.
        System.loadLibrary("cocos2dcpp");
    }
    
    public native void sendMsgToCocos2DX(String msg);
    /**
     * Set in onCreate so the static entry point called from native code can reach the live
     * activity.
     */
    public static MyGovernor singleton = null;
	/**
	 * Forwards the message to the current activity and returns "success" in every case, even when
	 * singleton is still null and the message is dropped.
	 */
	public static String receiveMsgFromCocos2DX(String str)
	{
		if (singleton != null)
			singleton.onReceiveMsg(str);
		
		return "success"; 
	}

    /**
     * A message must equal "BuyItem0" to "BuyItem6" exactly, since contentEquals compares the
     * whole string; any other text, such as "BuyItem7", is only logged.
     */
    public void onReceiveMsg(String msg) {
    	Log.d(TAG, "Receive msg from CDX: " + msg);
    	if (msg.contentEquals("BuyItem0")) {
    		buyItem(0);
    	} else if (msg.contentEquals("BuyItem1")) {
    		buyItem(1);
    	} else if (msg.contentEquals("BuyItem2")) {
    		buyItem(2);
    	} else if (msg.contentEquals("BuyItem3")) {
    		buyItem(3);
    	} else if (msg.contentEquals("BuyItem4")) {
    		buyItem(4);
    	} else if (msg.contentEquals("BuyItem5")) {
    		buyItem(5);
    	} else if (msg.contentEquals("BuyItem6")) {
    		buyItem(6);
    	}
    }
    
    IabHelper mHelper;

    /**
     * Index n in buyItem and in the "Buy item n" replies maps to SKU_ITEM_n, so these strings must
     * match the product IDs the billing service knows.
     */
    static final String SKU_ITEM_0 = "android.test.purchased";
    static final String SKU_ITEM_1 = "governor.item1";
    static final String SKU_ITEM_2 = "governor.item2";
    static final String SKU_ITEM_3 = "governor.item3";
    static final String SKU_ITEM_4 = "governor.item4";
    static final String SKU_ITEM_5 = "governor.item5";
    static final String SKU_ITEM_6 = "governor.item6";
    
    /**
     * Passed to launchPurchaseFlow so that mHelper.handleActivityResult can recognise the billing
     * result in onActivityResult.
     */
    static final int REQUEST_CODE = 10000;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	singleton = this;
    	me = this;
        
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        
        // Setup finishes asynchronously, and the inventory query starts only from this callback
        // after success; on failure the problem is only logged and the game never receives "IAP
        // ready!".
        mHelper.startSetup(new 
        		IabHelper.OnIabSetupFinishedListener() {
        			@Override
        			public void onIabSetupFinished(IabResult result) 
        			{
        				if (!result.isSuccess()) {
        					Log.d(TAG, "Problem setting up In-app Billing: " + result);
        				} else {
        					Log.d(TAG, "Setup successful. Querying inventory.");
        					mHelper.queryInventoryAsync(mGotInventoryListener);
        				}
        			}
        		});
    }
    
    @Override
	 public Cocos2dxGLSurfaceView onCreateView() {
    	// The chooser requests 5 red, 6 green, 5 blue and 0 alpha bits, with a 16-bit depth buffer
    	// and an 8-bit stencil buffer.
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// MyGovernor should create stencil buffer
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
    	return glSurfaceView;
    }
    
    /**
     * Created as a field initializer, so it already exists when the setup callback passes it to
     * queryInventoryAsync.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
           Log.d(TAG, "Query inventory finished.");
            // mHelper is null once onDestroy has run, so a callback that arrives after the
            // activity is gone does nothing.
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
            	Log.e(TAG, "Failed to query inventory: " + result);
                return;
            } else {
    			Log.d(TAG, "Query inventory was successful.");
    			sendMsgToCocos2DX("IAP ready!");
    			
    			// Each of the seven SKUs that is still owned, for example after a consumption that
    			// did not finish, is consumed here, and the consume listener then sends the
    			// matching "Buy item N" so the game still grants it.
    			Purchase coinPurchase = inventory.getPurchase(SKU_ITEM_0);
    			if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
    				Log.d(TAG, "We have coin. Consuming it.");
    				mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_0), mConsumeFinishedListener);
    			}
            
				coinPurchase = inventory.getPurchase(SKU_ITEM_1);
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					Log.d(TAG, "We have coin. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_1), mConsumeFinishedListener);
				}

				coinPurchase = inventory.getPurchase(SKU_ITEM_2);
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					Log.d(TAG, "We have coin. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_2), mConsumeFinishedListener);
				}
				
				coinPurchase = inventory.getPurchase(SKU_ITEM_3);
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					Log.d(TAG, "We have coin. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_3), mConsumeFinishedListener);
				}
			
				coinPurchase = inventory.getPurchase(SKU_ITEM_4);
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					Log.d(TAG, "We have coin. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_4), mConsumeFinishedListener);
				}
			
				coinPurchase = inventory.getPurchase(SKU_ITEM_5);
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					Log.d(TAG, "We have coin. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_5), mConsumeFinishedListener);
				}
			
				coinPurchase = inventory.getPurchase(SKU_ITEM_6);
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					Log.d(TAG, "We have coin. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(SKU_ITEM_6), mConsumeFinishedListener);
				}
            }
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    	= new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Unlike the other listeners, a purchase callback that arrives after onDestroy still
			// tells the game "Buy fail!" so the game is not left waiting.
			if (mHelper == null) {
				sendMsgToCocos2DX("Buy fail!");
				return;
			}
			
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				// 7: item already owned
				if (result.getResponse() == 7) {
					Log.d(TAG, "Already own item. Consume it!");
					// The owned item is consumed rather than reported as failed, so its reply
					// comes from the consume listener.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} else {
					sendMsgToCocos2DX("Buy fail!"); 
				}
				return;
			}
			
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				sendMsgToCocos2DX("Buy fail!");
				return;
			}
			
			Log.d(TAG, "Purchase successful.");
			// Each known SKU is consumed right after purchase, so the item can be bought again and
			// the game is told only after consumption succeeds; a SKU outside these seven gets no
			// reply at all.
			if (purchase.getSku().equals(SKU_ITEM_0)) {
				Log.d(TAG, "Purchase item 0. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			} else if (purchase.getSku().equals(SKU_ITEM_1)) {
				Log.d(TAG, "Purchase item 1. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;					
			} else if (purchase.getSku().equals(SKU_ITEM_2)) {
				Log.d(TAG, "Purchase item 2. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;					
			} else if (purchase.getSku().equals(SKU_ITEM_3)) {
				Log.d(TAG, "Purchase item 3. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;					
			} else if (purchase.getSku().equals(SKU_ITEM_4)) {
				Log.d(TAG, "Purchase item 4. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;					
			} else if (purchase.getSku().equals(SKU_ITEM_5)) {
				Log.d(TAG, "Purchase item 5. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;					
			} else if (purchase.getSku().equals(SKU_ITEM_6)) {
				Log.d(TAG, "Purchase item 6. Consume it!");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;					
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		// The developer payload is read but not checked; every purchase is accepted.
		p.getDeveloperPayload();
		return true;
	}
	
	public void buyItem(int idx) {
		// Any index other than 1 to 6, including 0 or a negative value, keeps SKU_ITEM_0; for
		// example, buyItem(9) buys item 0.
		String sku = SKU_ITEM_0;
		if (idx == 1) {
			sku = SKU_ITEM_1;
		} else if (idx == 2) {
			sku = SKU_ITEM_2;
		} else if (idx == 3) {
			sku = SKU_ITEM_3;
		} else if (idx == 4) {
			sku = SKU_ITEM_4;
		} else if (idx == 5) {
			sku = SKU_ITEM_5;
		} else if (idx == 6) {
			sku = SKU_ITEM_6;
		}
	
		Log.d(TAG, "Buy coin clicked.");
		
		String payload = "";
		 
		Log.d(TAG, "Launching purchase flow for coin.");
		// The result arrives later through onActivityResult and then mPurchaseFinishedListener;
		// mHelper is created in onCreate, which must run before this call.
		mHelper.launchPurchaseFlow(this, sku, REQUEST_CODE, 
				mPurchaseFinishedListener, payload);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Nulling mHelper after dispose is what makes the listeners' null checks ignore pending
		// callbacks.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (mHelper == null) return;

			if (result.isSuccess()) {
				// successfully consumed, so tell the game which item was bought
				if (purchase.getSku().equals(SKU_ITEM_0)) {
					// SKU_ITEM_0 is tested in its own if, but because the SKUs differ, at most one
					// message is sent for each consumption.
					sendMsgToCocos2DX("Buy item 0");
				}

				if (purchase.getSku().equals(SKU_ITEM_1)) {
					sendMsgToCocos2DX("Buy item 1");
				} else if (purchase.getSku().equals(SKU_ITEM_2)) {
					sendMsgToCocos2DX("Buy item 2");
				} else if (purchase.getSku().equals(SKU_ITEM_3)) {
					sendMsgToCocos2DX("Buy item 3");
				} else if (purchase.getSku().equals(SKU_ITEM_4)) {
					sendMsgToCocos2DX("Buy item 4");
				} else if (purchase.getSku().equals(SKU_ITEM_5)) {
					sendMsgToCocos2DX("Buy item 5");
				} else if (purchase.getSku().equals(SKU_ITEM_6)) {
					sendMsgToCocos2DX("Buy item 6");
				}
			} else {
				Log.e(TAG, "Error while consuming: " + result);
				// A failed consumption is reported to the game as a failed purchase, even when the
				// purchase itself succeeded.
				sendMsgToCocos2DX("Buy fail!");
			}

			Log.d(TAG, "End consumption flow.");
		}
	};
	
	public static void openURL(String url) {
		// ACTION_VIEW with the parsed URI lets the system choose an app for the link, and me must
		// already be set by onCreate.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		me.startActivity(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing helper sees the result first, and only results it reports as not handled go
		// to the base class.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app billing..
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
     
    
}
