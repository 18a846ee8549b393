/*
 * Abstract receiver of the market's answers. ResponseHandler holds one instance and calls its
 * package-private methods; subclasses implement the five abstract callbacks. The buy page is
 * started from the stored Activity. Purchase state changes reach the subclass twice: once
 * synchronously and once posted to the Handler.
 */
package calsator.free.innodis.anen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the market's answers from {@link ResponseHandler}. Subclasses say what each answer
 * does; this class starts the market's buy page from its Activity and runs purchase state changes
 * on its Handler.
 */
public abstract class PurchaseObserver
{
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    /**
     * The Handler's looper decides which thread runs onPurchaseStateChange.
     */
    public PurchaseObserver(Activity activity, Context _pContext, Handler handler)
    {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId, String itemId, long purchaseTime, String developerPayload);

    public abstract void onPurchaseStateChangeSync(Consts.PurchaseState purchaseState, String orderId, String itemId, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
    {
        try
        {
            // No flags and no extra flag values; a SendIntentException is only logged and no
            // callback tells the subclass.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            Log.e(TAG, "error starting buy page", e);
        }
    }

    // The sync callback runs at once; the other is posted to the Handler's thread.
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String orderId, final String itemId, final long purchaseTime, final String developerPayload)
    {
        // Runs on the caller's thread, BillingService's receiver, before the posted call is
        // queued, so its work is done by the time onPurchaseStateChange runs.
        onPurchaseStateChangeSync(purchaseState, orderId, itemId, purchaseTime, developerPayload);
        mHandler.post(() -> onPurchaseStateChange(purchaseState, orderId, itemId, purchaseTime, developerPayload));
    }
}
