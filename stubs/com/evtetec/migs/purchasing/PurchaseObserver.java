/*
 * Keeps only the Handler through which BillingService posts its answers to the abstract callbacks;
 * the activity argument is ignored.
 */
package com.evtetec.migs.purchasing;

import android.app.Activity;
import android.os.Handler;

import com.evtetec.migs.purchasing.BillingService.RequestPurchase;
import com.evtetec.migs.purchasing.BillingService.RestoreTransactions;
import com.evtetec.migs.purchasing.Consts.PurchaseState;
import com.evtetec.migs.purchasing.Consts.ResponseCode;

/**
 * Stand-in for Google's Market billing observer: it receives the billing service's answers, which
 * run on its Handler.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                                               int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
                                                       ResponseCode responseCode);

    void post(Runnable answer) {
        mHandler.post(answer);
    }
}
