/*
 * Single-method listener that receives an order list as one raw string.
 */
package com.lorrevio.sdk;

public interface LorrevioPayCallback {

	public void onPayOderList(String orderList);
	
}
