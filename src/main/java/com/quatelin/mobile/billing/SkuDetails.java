package com.quatelin.mobile.billing;

/**
 * An item of the store as getSkuDetails describes it; the fields are named as the keys of its
 * JSON, which BeanUtils.jsonToBean copies in.
 */
public class SkuDetails {
	private String productId = null;
	private String type = null;
	private String price = null;
	private String title = null;
	private String description = null;

	public String getProductId() {
		return productId;
	}

	public String getPrice() {
		return price;
	}
}
