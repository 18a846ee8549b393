/*
 * Binds to the market's billing service, sends it request bundles and routes its broadcasts back
 * to ResponseHandler. Each public call builds a BillingRequest subclass and calls runRequest. If
 * mService is set, the request runs at once; otherwise it joins mPendingRequests, the bind starts,
 * and onServiceConnected sends the queue. run() sends the bundle synchronously and files the
 * request under the market's request id in mSentRequests, where the later RESPONSE_CODE broadcast
 * finds it. setContext must come first, since run() and the bind both read mContext.
 */
package calsator.free.innodis.anen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Android Market's billing service: binds to it, sends it request bundles, and takes
 * its broadcasts (response codes, in-app notifications, purchase state changes) through a receiver
 * registered on the context. Answers go on to {@link ResponseHandler}.
 */
public class BillingService implements ServiceConnection
{
    private static final String TAG = "BillingService";
    /**
     * One shared generator supplies the NONCE long for RestoreTransactions and
     * GetPurchaseInformation, a fresh value per request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; runRequest reads it to
     * choose between sending now and queuing.
     */
    private IMarketBillingService mService;
    // Requests that wait for the bind, and sent requests by the market's request id
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * An entry lives until its RESPONSE_CODE broadcast removes it; a response without REQUEST_ID
     * reads as -1 and is never filed.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
            {
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            }
            else if (Consts.ACTION_NOTIFY.equals(action))
            {
                // A notify broadcast carries one notification id, wrapped in a one-element array
                // for the purchase information request.
                new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
            }
            else if (Consts.ACTION_RESPONSE_CODE.equals(action))
            {
                // Removing, not just reading, gives each request at most one response code. A
                // missing extra defaults to -1, which is never a key, so such broadcasts are
                // dropped.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                // A missing response_code falls back to RESULT_ERROR's ordinal, 6; a value outside
                // 0..6 throws from ResponseCode.valueOf(int).
                if (request != null)
                    request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
            }
        }
    };

    /**
     * Registers the one receiver for all three market actions and keeps the context used to build
     * and bind every later request.
     */
    public void setContext(Context context)
    {
        mContext = context;
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_NOTIFY);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Base of all requests: the subclass gives the method name and may override three hooks.
     * addParams adds keys, onResponse reads the synchronous answer bundle, and
     * responseCodeReceived takes the later broadcast. By default all three do nothing.
     */
    abstract class BillingRequest
    {
        private final String mMethod;

        BillingRequest(String method)
        {
            mMethod = method;
        }

        // Sends the request now when bound, else after the bind. False when it can't be sent.
        boolean runRequest()
        {
            if (mService != null)
                return run();
            // Queued before binding so onServiceConnected finds it; the result is bindService's,
            // false when the market's service can't be bound.
            mPendingRequests.add(this);
            return bindToMarketBillingService();
        }

        boolean run()
        {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            // Every request declares API version 1, next to the method and the app's package name.
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            // Subclass keys go in after the common ones, so a subclass using the same key would
            // replace a common value.
            addParams(request);
            try
            {
                Bundle response = mService.sendBillingRequest(request);
                long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
                // Filed before onResponse runs, so the broadcast can find the request even if
                // onResponse triggers further work.
                if (requestId >= 0)
                    mSentRequests.put(requestId, this);
                // Called even when the market gave no request id; only the broadcast step depends
                // on the id.
                onResponse(response);
                return true;
            }
            catch (RemoteException e)
            {
                // On a RemoteException nothing is filed and no hook runs; the caller only sees
                // false.
                Log.e(TAG, mMethod + " failed", e);
                return false;
            }
        }

        void addParams(Bundle request)
        {
        }

        void onResponse(Bundle response)
        {
        }

        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
        }
    }

    class CheckBillingSupported extends BillingRequest
    {
        CheckBillingSupported()
        {
            super(Consts.CHECK_BILLING_SUPPORTED);
        }

        @Override
        void onResponse(Bundle response)
        {
            // getInt yields 0 when the key is absent, and 0 is RESULT_OK's ordinal, so such a
            // bundle reports billing as supported.
            int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
        }
    }

    public class RequestPurchase extends BillingRequest
    {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String itemId, String developerPayload)
        {
            super(Consts.REQUEST_PURCHASE);
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request)
        {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            // The payload key is put only for a non-null payload, so a null payload sends no key
            // at all.
            if (mDeveloperPayload != null)
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void onResponse(Bundle response)
        {
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (pendingIntent == null)
                Log.e(TAG, "no buy page for " + mProductId);
            else
                ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest
    {
        RestoreTransactions()
        {
            super(Consts.RESTORE_TRANSACTIONS);
        }

        @Override
        void addParams(Bundle request)
        {
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    class GetPurchaseInformation extends BillingRequest
    {
        private final String[] mNotifyIds;

        GetPurchaseInformation(String[] notifyIds)
        {
            super(Consts.GET_PURCHASE_INFORMATION);
            mNotifyIds = notifyIds;
        }

        @Override
        void addParams(Bundle request)
        {
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            // The ids from the notify broadcast go as NOTIFY_IDS, next to a fresh nonce.
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
        }
    }

    class ConfirmNotifications extends BillingRequest
    {
        private final String[] mNotifyIds;

        ConfirmNotifications(String[] notifyIds)
        {
            super(Consts.CONFIRM_NOTIFICATIONS);
            mNotifyIds = notifyIds;
        }

        @Override
        void addParams(Bundle request)
        {
            // Sends the ids collected in purchaseStateChanged back to the market, with no nonce.
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
        }
    }

    private boolean bindToMarketBillingService()
    {
        // Setting the package makes the bind go only to the market's app, not to any service
        // matching the action.
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The queue drains first in, first out; each run() may file its request in mSentRequests.
        mService = IMarketBillingService.Stub.asInterface(service);
        while (!mPendingRequests.isEmpty())
            mPendingRequests.remove().run();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // After a disconnect, new requests queue again and start a new bind.
        mService = null;
    }

    public boolean checkBillingSupported()
    {
        // Like the two calls below, true means the request was sent or the bind started; the
        // answer comes later through ResponseHandler.
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload)
    {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }

    // Hands each order of the market's signed data on, then confirms the notified ones.
    private void purchaseStateChanged(String signedData)
    {
        ArrayList<String> notifyIds = new ArrayList<String>();
        try
        {
            // A missing "orders" array gives null, and the loop condition then skips every order.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++)
            {
                JSONObject order = orders.getJSONObject(i);
                // Only orders that carry a notificationId are confirmed; the rest are handed on
                // all the same.
                if (order.has("notificationId"))
                    notifyIds.add(order.getString("notificationId"));
                // A missing orderId, productId, purchaseState or purchaseTime throws JSONException
                // and ends the loop, but orders handed on before it stay handed on;
                // developerPayload is null when absent.
                ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("orderId"), order.getString("productId"),
                        order.getLong("purchaseTime"), order.optString("developerPayload", null));
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "bad purchase data: " + signedData, e);
        }
        // Ids collected before a parse failure are still confirmed; for example, two orders with
        // ids lead to one ConfirmNotifications carrying both.
        if (!notifyIds.isEmpty())
            new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
    }
}
