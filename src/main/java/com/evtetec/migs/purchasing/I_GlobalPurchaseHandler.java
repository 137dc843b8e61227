/*
 * Declares the store-neutral purchase operations a billing handler implements: purchasing,
 * restoring, availability and product-info requests, plus app resume and pause hooks.
 */
package com.evtetec.migs.purchasing;

public interface I_GlobalPurchaseHandler {

    void GPH_RequestPurchase(String productID);
    void GPH_RequestPurchaseUpdate();
    void GPH_RequestAvailability();
    void GPH_RequestIAPProductInfo(String productID, String productName);
    void GPH_Activate_appResume();
    void GPH_Suspend_appPause();
}
