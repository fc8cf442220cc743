/*
 * Holds one purchase record as the billing service sent it: the raw JSON string, the JSONObject
 * parsed from it at construction, and an optional signature. Getters read single fields with
 * defaults instead of throwing, and verify checks the signature against the raw string.
 */
package com.quatelin.mobile.billing;

import com.quatelin.JSON.JSONObject;

import java.io.Serializable;

public class PurchaseData implements Serializable {
	private static final long serialVersionUID = -6346852977697229859L;

	public enum PurchaseState {
		Purchased,
		Canceled,
		Refunded
	}

	private String rawData = null;
	private JSONObject json = null;
	private String dataSignature = null;

	public PurchaseData(String json) throws Exception {
		this.rawData = json;
		this.json = new JSONObject(json);
	}

	public PurchaseData(String json, String dataSignature) throws Exception {
		this(json);
		setDataSignature(dataSignature);
	}

	public String getRawData() {
		return rawData;
	}

	public String getDataSignature() {
		return dataSignature;
	}

	public void setDataSignature(String data) {
		this.dataSignature = data;
	}

	public JSONObject getJSONObject() {
		return json;
	}

	public String getOrderId() {
		return json.optString("orderId", null);
	}

	public String getPackageName() {
		return json.optString("packageName", null);
	}

	public String getProductId() {
		return json.optString("productId", null);
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime", 0);
	}

	public PurchaseState getPurchaseState() {
		// purchaseState maps by enum order, 0 Purchased, 1 Canceled, 2 Refunded; a missing field
		// defaults to 1 and so reads as Canceled, and any value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return PurchaseState.values()[json.optInt("purchaseState", 1)];
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload", null);
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken", null);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Order Id:          ").append(getOrderId()).append("\n");
		buffer.append("Package Name:      ").append(getPackageName()).append("\n");
		buffer.append("Product Id:        ").append(getProductId()).append("\n");
		buffer.append("Purchase Time:     ").append(getPurchaseTime()).append("\n");
		buffer.append("Purchase State:    ").append(getPurchaseState()).append("\n");
		buffer.append("Developer Payload: ").append(getDeveloperPayload()).append("\n");
		buffer.append("Purchase Token:    ").append(getPurchaseToken()).append("\n");
		buffer.append("Data Signature:\t  ").append(dataSignature).append("\n");
		return buffer.toString();
	}

	public boolean verify(String base64EncodedKey) {
		// The unparsed string is checked rather than the JSONObject, so the bytes verified are the
		// ones received; with no raw data or no signature the result is false without calling
		// Security.verifyPurchase.
		return (rawData != null && dataSignature != null) ? Security.verifyPurchase(base64EncodedKey, rawData, dataSignature) : false;
	}
}
