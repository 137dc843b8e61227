package com.evtetec.migs.purchasing;

import android.content.Context;
import android.util.Log;

import com.evtetec.migs.purchasing.Consts.PurchaseState;
import com.evtetec.migs.purchasing.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's Market billing service. Billing is supported, and it answers unpaid:
 * a purchase is cancelled by the user and nothing is bought, unless a test has called
 * setPaying(true). A restore reports each item bought from it before in this process. Each request
 * is logged under the tag "BillingService", and each answer reaches the registered observer later,
 * through the observer's Handler.
 */
public class BillingService {

    private static final String TAG = "BillingService";

    private static boolean sPaying = false;
    private static final List<String> sPurchased = new ArrayList<String>();

    public class RequestPurchase {
        public final String mProductId;

        RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    public class RestoreTransactions {
    }

    /**
     * For tests only: whether purchases are paid.
     */
    public static synchronized void setPaying(boolean paying) {
        sPaying = paying;
    }

    public void setContext(Context context) {
    }

    public boolean checkBillingSupported() {
        Log.i(TAG, "checkBillingSupported");
        final PurchaseObserver observer = ResponseHandler.observer();
        observer.post(new Runnable() {
            @Override
            public void run() {
                observer.onBillingSupported(true);
            }
        });
        return true;
    }

    public boolean requestPurchase(final String productId, final String developerPayload) {
        Log.i(TAG, "requestPurchase " + productId);
        final PurchaseObserver observer = ResponseHandler.observer();
        final RequestPurchase request = new RequestPurchase(productId);
        final boolean paid;
        synchronized (BillingService.class) {
            paid = sPaying;
            if (paid) {
                sPurchased.add(productId);
            }
        }
        observer.post(new Runnable() {
            @Override
            public void run() {
                observer.onRequestPurchaseResponse(request,
                        paid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED);
                if (paid) {
                    observer.onPurchaseStateChange(PurchaseState.PURCHASED, productId, 1,
                            System.currentTimeMillis(), developerPayload);
                }
            }
        });
        return true;
    }

    public boolean restoreTransactions() {
        Log.i(TAG, "restoreTransactions");
        final PurchaseObserver observer = ResponseHandler.observer();
        final List<String> purchased;
        synchronized (BillingService.class) {
            purchased = new ArrayList<String>(sPurchased);
        }
        observer.post(new Runnable() {
            @Override
            public void run() {
                observer.onRestoreTransactionsResponse(new RestoreTransactions(), ResponseCode.RESULT_OK);
                for (String productId : purchased) {
                    observer.onPurchaseStateChange(PurchaseState.PURCHASED, productId, 1, 0, null);
                }
            }
        });
        return true;
    }

    public void unbind() {
        Log.i(TAG, "unbind");
    }
}
