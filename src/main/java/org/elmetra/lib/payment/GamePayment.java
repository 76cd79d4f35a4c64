/*
 * Describes one purchase: setters fill in ticket, product and price, commit starts it, getResult
 * reads the outcome, and onResume and onPause pass along the host's lifecycle.
 */
package org.elmetra.lib.payment;

public interface GamePayment {
	public abstract void setTicketID(int nTicketID);
	public abstract int getTicketID();
	public abstract void setProductID(String sProductID);
	public abstract void setProductName(String sProductName);
	public abstract void setDescription(String sDescription);
	public abstract void setPrice(float f);
	public abstract void setOrginPrice(float f);
	public abstract void setExtension(String sKey, String sValue);
	public abstract void commit();
	public abstract PaymentResult getResult();
	public abstract void onResume();
	public abstract void onPause();
}
