/*
 * Maps item ids to product ids, filled from a caller's map or from the pay.properties asset. The
 * map starts null, so getProductID needs one of the two init calls first.
 */
package com.brinevia.dragonlib.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class ProductIdMap {
   protected Map<String, String> mProductMap = null;

   void initProductInfo(Context context){
       Properties properties = new Properties();
       try {
           // If the asset can't be opened, the method returns and the earlier map stays in place.
           properties.load(context.getAssets().open("pay.properties"));
       } catch (Exception e) {
           e.printStackTrace();
           return;
       }
        mProductMap = new HashMap<String,String>();
       String strCount = properties.getProperty("productCount");
       int productCount  =Integer.parseInt(strCount);
       // Reads product1 through productN, each written as "item,product". For example,
       // productCount=2 with product1="a,b" stores a→b. A missing key or a value with no comma
       // throws.
       for (int i = 1;i<=productCount;i++){
           String key = "product"+String.valueOf(i);
           String[] info = properties.getProperty(key).split(",");
           String itemId = info[0];
           String productId = info[1];
           mProductMap.put(itemId,productId);
       }
    }
    void initProductID(Map<String, String> productMap){
        // Keeps the caller's map itself, not a copy.
        mProductMap = productMap;
    }
    String getProductID(String itemId){
        return mProductMap.get(itemId);
    }

}
