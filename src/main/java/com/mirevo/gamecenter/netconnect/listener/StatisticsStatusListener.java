/*
 * Adds a failure callback with a message to the inherited onSuccess.
 */
package com.mirevo.gamecenter.netconnect.listener;

public interface StatisticsStatusListener extends BaseInterface{
	
	public void onFailed(String message);

}
