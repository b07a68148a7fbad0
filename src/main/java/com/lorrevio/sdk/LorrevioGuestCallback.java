/*
 * Receives a guest login outcome: the filled result, an error message, or an order list string.
 */
package com.lorrevio.sdk;

public interface LorrevioGuestCallback {

	public void onSuccess(LorrevioGuest result);
	
	public void onfail(String errorMsg); 
	
	public void onPayOrderList(String order_list); 
	
}
