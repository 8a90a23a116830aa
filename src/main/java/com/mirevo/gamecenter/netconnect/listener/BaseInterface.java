/*
 * Single no-argument success callback, which StatisticsStatusListener extends.
 */
package com.mirevo.gamecenter.netconnect.listener;

public interface BaseInterface {
	
	public void onSuccess();

}
