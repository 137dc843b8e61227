/*
 * Adapts Google in-app billing to the purchase handler interface by forwarding each request to an
 * inner monitor and relaying billing callbacks to a delegate. GPH_Activate_appResume or
 * GPH_RequestAvailability must run first, because they create the monitor, which starts a
 * BillingService, registers with ResponseHandler and checks billing support. The monitor keeps
 * shared flags for support, restore-in-progress and system error, which link each asynchronous
 * response back to the request that caused it. A preference flag under INITIALIZED records a
 * successful restore, so a restore runs on the first support check and again after a purchase
 * failure clears it.
 */
package com.evtetec.migs.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;

import com.evtetec.migs.MIGSClientPurchaseDelegateProtocol;
import com.evtetec.migs.purchasing.BillingService.RequestPurchase;
import com.evtetec.migs.purchasing.BillingService.RestoreTransactions;
import com.evtetec.migs.purchasing.Consts.PurchaseState;
import com.evtetec.migs.purchasing.Consts.ResponseCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for Google in-app billing.
 */
public class PurchaseHandler_Google implements I_GlobalPurchaseHandler {

    private static final Logger log = LoggerFactory.getLogger(PurchaseHandler_Google.class);

    /**
     * Stays null until GPH_Activate_appResume creates it, so the purchase, restore, product-info
     * and pause methods need that call first.
     */
    private OurPurchaseMonitor ourMonitor;
    private final Activity mActivity;
    private Handler handlerRef;
    private MIGSClientPurchaseDelegateProtocol mDelegate;

    private final static boolean DISABLE_PURCHASING = false;

    // Shared Preferences key marking that transactions have been restored
    public static final String INITIALIZED = "Google_IAP_Initialized_3";

    private static final String TAG = "MIGS-G-IAP";

    /**
     * Pairs a sku and name with a managed kind; the monitor's single catalog entry seeds its
     * initial item name and sku.
     */
    private static class CatalogEntry {
        public String sku;
        public String name;
        public Managed managed;

        public CatalogEntry(String sku, String name,
                Managed managed) {
            this.sku = sku;
            this.name = name;
            this.managed = managed;
        }
    }

    private static enum Managed {
        MANAGED, UNMANAGED
    }

    /**
     * The billing monitor is not created here, but by GPH_RequestAvailability or
     * GPH_Activate_appResume.
     */
    public PurchaseHandler_Google(Activity activity, Handler handlerRef, MIGSClientPurchaseDelegateProtocol purchaseDelegate) {

        mActivity = activity;

        this.handlerRef = handlerRef;

        // For post-purchase outcomes
        mDelegate = purchaseDelegate;
    }

    /**
     * The outcome arrives later through onRequestPurchaseResponse and, on success,
     * onPurchaseStateChange.
     */
    @Override
    public void GPH_RequestPurchase(String productID)
    {
        ourMonitor.requestPurchase(productID);
    }

    /**
     * Restores earlier transactions; each restored PURCHASED item is reported to the delegate as a
     * restore.
     */
    @Override
    public void GPH_RequestPurchaseUpdate()
    {
        ourMonitor.requestRestore();
    }

    @Override
    public void GPH_RequestAvailability()
    {
        // A new monitor checks billing support itself; availability is reported through
        // onBillingSupported.
        if (ourMonitor == null) {
            GPH_Activate_appResume();
        } else {
            // Rechecks support on the existing monitor, which reports the answer through
            // onBillingSupported.
            ourMonitor.mBillingService.checkBillingSupported();
        }
    }

    @Override
    public void GPH_RequestIAPProductInfo(String productID, String productName)
    {
        ourMonitor.requestItemInfo(productID, productName);
    }


    @Override
    public void GPH_Activate_appResume()
    {
        Log.d("WMM", "IAP resumed!!!");
        // we don't have a purchase monitor yet
        if (ourMonitor == null) {
            // Only the first call creates a monitor; later calls keep the existing one and its
            // billing service.
            ourMonitor = new OurPurchaseMonitor(mActivity, handlerRef);
        }
    }

    @Override
    public void GPH_Suspend_appPause()
    {
        // Unbinds the billing service, but the monitor object and its flags stay in place.
        ourMonitor.disabled();
        ourMonitor.cleanup();
    }


    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market
     * sends messages to this application so that we can notify the delegate.
     */
    private class OurPurchaseMonitor extends PurchaseObserver {
        /**
         * Created once in enabled() and also used by the outer class to recheck support.
         */
        private BillingService mBillingService = null;
        /**
         * Final and null, and passed as the developer payload of every purchase request.
         */
        private final String mPayloadContents = null;
        /**
         * Set only by onBillingSupported; every request method checks it and reports to the
         * delegate instead of calling the billing service when it is false.
         */
        private boolean mIsSupported = false;
        /**
         * Read by onPurchaseStateChange to say whether a PURCHASED state comes from a restore;
         * restores set it true and new purchases set it false.
         */
        private boolean isRestoreRequest = false;
        private boolean willSendNotification = false;
        private final CatalogEntry[] CATALOG = {
                new CatalogEntry("", "",
                        Managed.MANAGED) };
        private final String mItemName = CATALOG[0].name;
        /**
         * Replaced by each requestPurchase; the timer and restore-failure paths report failure for
         * the last sku requested.
         */
        private String mSku = CATALOG[0].sku;
        /**
         * Marks that an unexpected purchase failure has already started a recovery restore, so a
         * second such failure reports failure instead of restoring again.
         */
        private boolean systemError = false;
        /**
         * When run, reports a purchase failure for the current mSku.
         */
        private final Runnable timerNotify = new Runnable() {
            @Override
            public void run() {
                log.trace("timerNotify notifyPurchaseFailed: " + mSku);
                mDelegate.notifyPurchaseFailed(mSku);
            }
        };

        public OurPurchaseMonitor(Activity activity, Handler handler) {
            super(activity, handler);

            Log.d("WMM", "OurPurchaseMonitor created!!!");

            // Starts billing right away so support is known before the first request.
            enabled();
        }

        private void enabled() {
            // Only the first call creates the service and registers this monitor.
            if (mBillingService == null) {

                Log.d("WMM", "mBillingService started!!!");

                mBillingService = new BillingService();

                mBillingService.setContext(mActivity);
                // Registered before the support check so that its answer can reach
                // onBillingSupported.
                ResponseHandler.register(this);
                if (!mBillingService.checkBillingSupported()) {
                    // Result ignored; support is reported through onBillingSupported
                }
            }
        }

        private void disabled() {
            // nothing to do here
        }

        private void cleanup() {
            mBillingService.unbind();
        }

        /**
         * Records whether billing is supported, restores transactions if they
         * were never restored, and reports availability to the delegate.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            log.trace("supported: " + supported);
            if (supported) {
                mIsSupported = true;
                willSendNotification = true;
                boolean isRestored = mActivity.getPreferences(
                        Context.MODE_PRIVATE).getBoolean(
                        INITIALIZED, false);
                // The flag defaults to false, so this runs on the first launch and after any
                // purchase failure that cleared it; mIsSupported is already true here, so
                // requestRestore passes its guard.
                if (!isRestored) {
                    // A clear systemError lets the restored items be reported as restores.
                    systemError = false;
                    willSendNotification = false;
                    requestRestore();
                }
            } else {
                mIsSupported = false;
            }

            // The delegate hears availability on both branches, after any restore has been
            // started.
            mDelegate.notifyIAPAvailability(supported);
        }

        /**
         * Reports purchased items to the delegate.
         */
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {
            log.trace("onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            if (developerPayload != null) {
                log.trace("developerPayload: " + developerPayload);
            }

            // Other states are only logged.
            if (purchaseState == PurchaseState.PURCHASED) {
                // After a system error the purchase is not reported as a restore
                if (systemError) {
                    isRestoreRequest = false;
                }
                // Example: a purchase fails with an unexpected code, so systemError becomes true
                // and a restore runs; its PURCHASED items are then reported with the restore flag
                // false, like a fresh purchase.
                mDelegate.notifyPurchaseSuccess(itemId, isRestoreRequest);
            }
        }

        /**
         * Handles the response to a purchase request; on a first unexpected
         * failure a restore is attempted before reporting the failure.
         */
        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                                              ResponseCode responseCode) {
            boolean failed = false;
            log.trace(request.mProductId + ": " + responseCode);
            // OK only means the request was sent; success is reported later by
            // onPurchaseStateChange.
            if (responseCode == ResponseCode.RESULT_OK) {
                log.trace("purchase was successfully sent to server");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                log.trace("user cancelled purchase");
                // A cancel is not a failure, so it leaves INITIALIZED and systemError unchanged.
                mDelegate.notifyPurchaseCancelled(request.mProductId);
            } else if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE
                    || responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE
                    || responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                log.trace("purchase unavailable");
                failed = true;
                mDelegate.notifyPurchaseFailed(request.mProductId);
            } else {
                log.trace("purchase failed");
                failed = true;
                if (!systemError) {
                    systemError = true;
                    willSendNotification = false;
                    requestRestore();
                } else {
                    mDelegate.notifyPurchaseFailed(request.mProductId);
                }
            }

            // Clearing INITIALIZED makes the next onBillingSupported run a restore again.
            if (failed) {
                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                Editor edit = prefs.edit();
                edit.putBoolean(INITIALIZED, false);
                edit.commit();
            }
        }

        /**
         * Handles the response to a restore transactions request.
         */
        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                                                  ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
                log.trace("completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                Editor edit = prefs.edit();
                // Setting the flag stops onBillingSupported from restoring on later launches.
                edit.putBoolean(INITIALIZED, true);
                edit.commit();
            } else {
                log.trace("RestoreTransactions error: " + responseCode);
                // A failed restore is reported as a purchase failure of the last requested sku.
                mDelegate.notifyPurchaseFailed(mSku);
            }
            willSendNotification = true;
        }

        /**
         * Marks the following purchase states as restores and logs, but sends no billing request.
         */
        public void requestItemData() {
            if (!mIsSupported) {
                mDelegate.notifyIAPAvailability(mIsSupported);
                log.trace("IAP is not supported");
            } else {

                isRestoreRequest = true;

                log.trace("item data: " + mItemName + " sku: " + mSku);
            }
        }

        private void requestPurchase(String productID) {
            // mSku is set before the support check, so even a rejected request updates it.
            mSku = productID;
            if (!mIsSupported) {
                mDelegate.notifyIAPAvailability(mIsSupported);
                log.trace("IAP is not supported");
            } else {
                // Reset for each purchase so it gets its own recovery restore and its items are
                // not reported as restores.
                systemError = false;
                isRestoreRequest = false;
                log.trace("buying: " + mItemName + " sku: " + mSku);
                if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
                    // Result ignored; the outcome arrives through onRequestPurchaseResponse
                }
            }
        }

        private void requestRestore() {
            if (!mIsSupported) {
                mDelegate.notifyIAPAvailability(mIsSupported);

                log.trace("IAP is not supported");
            } else {
                // Set before the request so every PURCHASED callback from this restore is reported
                // as a restore.
                isRestoreRequest = true;
                log.trace("restoring...");
                if (!mBillingService.restoreTransactions()) {
                    // Result ignored; the outcome arrives through onRestoreTransactionsResponse
                }
            }
        }

        /**
         * Answers at once through the delegate instead of asking the billing service for item
         * details.
         */
        private void requestItemInfo(String productID, String productName) {
            if (!mIsSupported) {

                // Unlike the other request methods, unsupported billing is reported here as a
                // product-info failure, not as availability.
                mDelegate.notifyProductInfoFailed(productID);
                log.trace("IAP is not supported");
            } else {
                log.trace("requesting item info: " + productName);

                // The unlock product starts a purchase directly
                if (productName.equalsIgnoreCase("com.evtetec.wmmickey.goo.2207589.unlock1")) {
                    requestPurchase(productID);
                } else {
                    // Every other product gets a reply with two empty strings.
                    mDelegate.notifyProductInfo(productID, "", "");
                }
            }
        }
    }
}
