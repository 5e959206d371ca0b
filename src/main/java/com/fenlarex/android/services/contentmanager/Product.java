package com.fenlarex.android.services.contentmanager;

/**
 * A subscription on sale: its SKU and its length in days.
 */
public class Product {
	private final String m_sId;
	private final int m_cDuration;

	public Product(String sId, int cDuration) {
		m_sId = sId;
		m_cDuration = cDuration;
	}

	public String getId() {
		return m_sId;
	}

	public int getDuration() {
		return m_cDuration;
	}
}
