/*
 * Callbacks through which a purchase handler reports each item's result, whether it was a restore,
 * product details, and whether in-app purchasing is available at all.
 */
package com.evtetec.migs;

/**
 * Purchase outcomes that a store's purchase handler reports.
 */
public interface MIGSClientPurchaseDelegateProtocol {
  
  void notifyPurchaseSuccess(String purchaseItemID, boolean isRestored);
  
  void notifyPurchaseFailed(String purchaseItemID);
  
  void notifyPurchaseCancelled(String purchaseItemID);
  
  void notifyIAPAvailability(boolean isAvailable);
  
  void notifyProductInfo(String purchaseItemID, String purchaseItemPrice, String purchaseItemName);
  
  void notifyProductInfoFailed(String purchaseItemID);
}
