/*
 * Opens the system add-account flow for the "com.google" account type when the activity is
 * created, and finishes once that flow returns. The static IsGoogleAccountAddDone is false from
 * onCreate until onDestroy, so other code can poll it to see whether the flow is still open.
 */
package com.eltaria.zmc4k.pluginandroid;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class AddAccountActivity extends Activity {
	
	public static boolean IsGoogleAccountAddDone=true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		IsGoogleAccountAddDone=false;
		final Context context = this.getApplicationContext();
	    final AccountManager accountMgr = AccountManager.get(context);
	    final Bundle options = new Bundle();
	    // The null handler makes the callback run on the main thread. getResult is called only to
	    // surface an error or a cancellation, its bundle is dropped, and every outcome ends in
	    // finish.
	    accountMgr.addAccount(
	            "com.google",
	            "ah",
	            null, 
	            options,  
	            this, 
	            new AccountManagerCallback<Bundle>() { 
	                public void run(AccountManagerFuture<Bundle> future) { 
	                    try { 
	                        future.getResult();
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
	                    finish();
	                }
	            }, null
        );
    } 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		IsGoogleAccountAddDone=true;
	}

}
