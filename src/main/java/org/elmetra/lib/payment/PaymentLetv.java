/*
 * Implements GamePayment by keeping ticket, product and price in fields; commit does nothing, and
 * every onResume reports to the callback with a result this class never sets, so it keeps its
 * default false.
 */
package org.elmetra.lib.payment;

import android.content.Context;

public class PaymentLetv implements GamePayment {
	private Context mContext = null;
	private PaymentCallback mCallback = null;
	private PaymentResult mResult = null;
	
	private String mProductID = "";
	private String mProductName = "";
	private int mTicketID = 0;
	private float mPrice = 0;
	
	public PaymentLetv(Context tContext, PaymentCallback tCallback) {
		mContext = tContext;
		mCallback = tCallback;
		// Created once here, so getResult never returns null.
		mResult = new PaymentResult();
	}

	@Override
	public void setTicketID(int nTicketID) {
		mTicketID = nTicketID;
	}

	@Override
	public int getTicketID() {
		return mTicketID;
	}

	@Override
	public void setProductID(String sProductID) {
		mProductID = sProductID;
	}

	@Override
	public void setProductName(String sProductName) {
		mProductName = sProductName;
	}

	@Override
	public void setDescription(String sDescription) {
		
	}

	@Override
	public void setPrice(float f) {
		mPrice = f;
	}

	@Override
	public void setExtension(String sKey, String sValue) {}
	
	@Override
	public void commit() {}

	@Override
	public void onResume() {
		// Fires on every resume, even without a prior commit; a null callback is simply skipped.
		if (mCallback != null) mCallback.onResult(this);
	}

	@Override
	public void onPause() {}

	@Override
	public PaymentResult getResult() {
		return mResult;
	}

	@Override
	public void setOrginPrice(float f) {
		
	}
}
