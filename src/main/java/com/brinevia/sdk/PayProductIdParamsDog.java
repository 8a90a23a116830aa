/*
 * Holds fixed product identifier strings in two groups, SKU_n and PRODUCT_ID_n, where each
 * PRODUCT_ID_n has the same value as the SKU_n with the same number.
 */
package com.brinevia.sdk;

/**
 * SKU_1 ~ SKU_7 : goods id
 */
public class PayProductIdParamsDog {
	/**
	 * These are compile-time constants, so code that reads them has the value inlined at build
	 * time, and changing one means rebuilding its callers.
	 */
	public static final String SKU_1 = "com.peldelia.dog.android.pack1";
	public static final String SKU_2 = "com.peldelia.dog.android.pack2";
	public static final String SKU_3 = "com.peldelia.dog.android.pack3";
	public static final String SKU_4 = "com.peldelia.dog.android.pack4";
	public static final String SKU_5 = "com.peldelia.dog.android.pack5";
	public static final String SKU_6 = "com.peldelia.dog.android.pack6";
	public static final String SKU_7 = "com.peldelia.dog.android.card";
	/**
	 * 商品ID productId
	 */
	public static final String PRODUCT_ID_1 = "com.peldelia.dog.android.pack1";
	public static final String PRODUCT_ID_2 = "com.peldelia.dog.android.pack2";
	public static final String PRODUCT_ID_3 = "com.peldelia.dog.android.pack3";
	public static final String PRODUCT_ID_4 = "com.peldelia.dog.android.pack4";
	public static final String PRODUCT_ID_5 = "com.peldelia.dog.android.pack5";
	public static final String PRODUCT_ID_6 = "com.peldelia.dog.android.pack6";
	public static final String PRODUCT_ID_7 = "com.peldelia.dog.android.card";
}
