/*
 * A static relay from BillingService to one PurchaseObserver. Each method forwards one kind of
 * answer. Every forward dereferences sPurchaseObserver, so register must run before any answer
 * arrives, or a NullPointerException follows.
 */
package calsator.free.innodis.anen;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Hands the answers that {@link BillingService} receives from the market to the registered
 * {@link PurchaseObserver}.
 */
public class ResponseHandler
{
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer)
    {
        // A later call replaces the earlier observer; only the last one receives answers.
        sPurchaseObserver = observer;
    }

    static void checkBillingSupportedResponse(boolean supported)
    {
        sPurchaseObserver.onBillingSupported(supported);
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
    {
        sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    static void purchaseResponse(Consts.PurchaseState purchaseState, String orderId, String productId, long purchaseTime, String developerPayload)
    {
        sPurchaseObserver.postPurchaseStateChange(purchaseState, orderId, productId, purchaseTime, developerPayload);
    }

    /**
     * Overloaded with the method below; the request's static type picks which observer callback
     * runs.
     */
    static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
    {
        sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }

    static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
    {
        sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    }
}
