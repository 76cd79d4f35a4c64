/*
 * Holds a single success flag and lets it be copied through clone.
 */
package org.elmetra.lib.payment;

public class PaymentResult implements Cloneable {
	
	private boolean mResult = false;
	
	public Object clone() {
		PaymentResult tResult = null;
		try {
			tResult = (PaymentResult)super.clone();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null when copying fails, so callers of clone must check for it.
			return null;
		}
		tResult.setResult(mResult);
		return tResult;
	}

	public boolean getResult(){
		return mResult;
	}
	
	public void setResult(boolean bResult){
		mResult = bResult;
	}
}
