/*
 * Stores and reads one purchase flag in the app's private shared preferences; with a null context
 * the setter does nothing and the getter returns false.
 */
package com.lorvenia.phonewatermark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MySession {

    private String ISPurchase = "IsPurchase";
    Context context;

    public MySession(Context context) {
        this.context = context;
    }

    public void setUserPurchased(boolean isPurchased) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("com.lorvenia.phonewatermark", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ISPurchase, isPurchased);
            // apply writes to disk in the background; reads in the same process see the new value
            // at once.
            editor.apply();
            Log.e("TAG", "setUserPurchased: just added");
        }

    }

    public boolean isUserPurchased() {
        // An unset key defaults to false, so a fresh install reads as not purchased.
        if (context!=null)
        return context.getSharedPreferences("com.lorvenia.phonewatermark", Context.MODE_PRIVATE).getBoolean(ISPurchase, false);
        else return false;
    }
}
