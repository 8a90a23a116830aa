/*
 * Stand-in for Google Play billing (the Play Store is a host that can't be had here).
 * A purchase answers the buying activity's onActivityResult, as the store's purchase screen
 * does. It answers unpaid (user cancelled); only a test's own call to setPaid(true) makes it
 * answer paid, with the purchase data for the order and a signature of it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.UUID;

import org.json.JSONObject;

public class PlayBilling {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static boolean paid = false;
	private static KeyPair storeKey;

	private final Context context;
	private final String publicKey;

	/** only a test's own call sets the store to answer paid */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public PlayBilling(Context context, String base64PublicKey) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	public boolean isReady() {
		return !TextUtils.isEmpty(publicKey);
	}

	public void purchase(final Activity activity, String sku, String developerPayload, final int requestCode) {
		final Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		if (paid) {
			try {
				JSONObject purchase = new JSONObject();
				purchase.put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18));
				purchase.put("packageName", context.getPackageName());
				purchase.put("productId", sku);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", developerPayload);
				purchase.put("purchaseToken", UUID.randomUUID().toString());
				String signData = purchase.toString();
				data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
				data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, signData);
				data.putExtra(RESPONSE_INAPP_SIGNATURE, sign(signData));
				resultCode = Activity.RESULT_OK;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		final int result = resultCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onResult.setAccessible(true);
					onResult.invoke(activity, requestCode, result, data);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static synchronized String sign(String signData) throws Exception {
		if (storeKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			storeKey = generator.generateKeyPair();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(storeKey.getPrivate());
		signature.update(signData.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
