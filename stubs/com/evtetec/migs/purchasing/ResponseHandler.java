package com.evtetec.migs.purchasing;

/**
 * Stand-in for Google's Market billing response handler: it keeps the observer that the billing
 * service answers.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    static synchronized PurchaseObserver observer() {
        return sPurchaseObserver;
    }
}
