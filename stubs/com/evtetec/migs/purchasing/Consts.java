package com.evtetec.migs.purchasing;

/**
 * Stand-in for the constants of Google's Market in-app billing: the purchase states and response
 * codes that PurchaseHandler_Google reads.
 */
public class Consts {

    public enum PurchaseState {
        PURCHASED
    }

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE
    }
}
