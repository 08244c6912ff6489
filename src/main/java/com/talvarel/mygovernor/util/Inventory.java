package com.talvarel.mygovernor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds verified purchases by SKU. A repeated SKU replaces the earlier purchase, and an unknown
 * SKU gives null.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}
}
