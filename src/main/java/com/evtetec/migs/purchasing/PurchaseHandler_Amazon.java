/*
 * Implements the purchase handler interface with empty methods, so every request, including the
 * resume and pause hooks, returns at once without contacting any billing service or reporting
 * anything.
 */
package com.evtetec.migs.purchasing;

public class PurchaseHandler_Amazon implements I_GlobalPurchaseHandler {

    @Override
    public void GPH_RequestPurchase(String productID) {
    }

    @Override
    public void GPH_RequestPurchaseUpdate() {
    }

    @Override
    public void GPH_RequestAvailability() {
    }

    @Override
    public void GPH_RequestIAPProductInfo(String productID, String productName) {
    }

    @Override
    public void GPH_Activate_appResume() {
    }

    @Override
    public void GPH_Suspend_appPause() {
    }
}
