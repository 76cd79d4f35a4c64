/*
 * Receives the finished payment itself, so the listener can read its result and ticket ID.
 */
package org.elmetra.lib.payment;

public interface PaymentCallback {
	public void onResult(GamePayment payment);
}
