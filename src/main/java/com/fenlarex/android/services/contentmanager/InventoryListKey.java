/*
 * Requests the server's "inventoryList" action with the app name as its only field, and turns each
 * answer line into a Product.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriptions on sale: a List of Product, from lines of SKU and days.
 */
public class InventoryListKey extends ContentKey {
	private final String m_sAppName;

	public InventoryListKey(Context context) {
		m_sAppName = Config.getAppName(context);
	}

	@Override
	public String getAction() {
		return "inventoryList";
	}

	@Override
	public String[] getFields() {
		return new String[] { m_sAppName };
	}

	@Override
	public Object parseContent(List<String> lines) {
		List<Product> listProducts = new ArrayList<Product>();
		for (String line : lines) {
			// Example: "weekly\t7" gives Product("weekly", 7), and any fields after the second are
			// ignored. A line with no tab throws ArrayIndexOutOfBoundsException, and a non-numeric
			// day count throws NumberFormatException.
			String[] asFields = line.split("\t");
			listProducts.add(new Product(asFields[0], Integer.parseInt(asFields[1])));
		}
		return listProducts;
	}
}
