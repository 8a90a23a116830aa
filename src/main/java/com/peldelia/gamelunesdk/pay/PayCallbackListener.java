/*
 * Wraps a nested callback that reports signed purchase data with its signature, or a failure
 * message.
 */
package com.peldelia.gamelunesdk.pay;

public class PayCallbackListener {

	public interface GooglePayCallbackListener {
		void onSuccess(String signData, String signature);

		void onFailed(String msg);
	}
}
