/*
 * Stand-in for the Android Market's in-app billing service (a billing host, not rebuilt here). It
 * sells the product ids it is given and answers each request as the market does, broadcasting to
 * the asking app. A purchase is unpaid (RESULT_USER_CANCELED) unless a test's own call to pay() has
 * paid for that id; refund() is a test's call too. No nonce or signature is checked or made.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import calsator.free.innodis.anen.Consts;
import calsator.free.innodis.anen.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarketBillingService extends IMarketBillingService.Stub
{
    private final Context mContext;
    private final List<String> mSold;
    private final Set<String> mPaid = new HashSet<String>();
    private final List<JSONObject> mOrders = new ArrayList<JSONObject>();
    private long mNextId = 0;

    public MarketBillingService(Context context, String... productIds)
    {
        mContext = context;
        mSold = Arrays.asList(productIds);
    }

    // A test's call: the next purchase of this id is paid.
    public void pay(String productId)
    {
        mPaid.add(productId);
    }

    // A test's call: the first purchased order of this id is refunded, and the app notified.
    public void refund(String productId) throws JSONException
    {
        for (JSONObject order : mOrders)
        {
            if (order.getString("productId").equals(productId) && order.getInt("purchaseState") == Consts.PurchaseState.PURCHASED.value())
            {
                order.put("purchaseState", Consts.PurchaseState.REFUNDED.value());
                notifyApp(order);
                return;
            }
        }
    }

    @Override
    public Bundle sendBillingRequest(Bundle request)
    {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        String packageName = request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME);
        Bundle response = new Bundle();
        ResponseCode code = ResponseCode.RESULT_OK;
        JSONObject order = null;
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, code.ordinal());
        if (Consts.CHECK_BILLING_SUPPORTED.equals(method))
            return response;

        long requestId = ++mNextId;
        response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
        try
        {
            if (Consts.REQUEST_PURCHASE.equals(method))
            {
                String productId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
                if (!mSold.contains(productId))
                    code = ResponseCode.RESULT_ITEM_UNAVAILABLE;
                else if (!mPaid.remove(productId))
                    code = ResponseCode.RESULT_USER_CANCELED;
                else
                {
                    order = new JSONObject().put("notificationId", "n" + requestId).put("orderId", "order" + requestId)
                            .put("packageName", packageName).put("productId", productId)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", Consts.PurchaseState.PURCHASED.value())
                            .putOpt("developerPayload", request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
                    mOrders.add(order);
                }
                // This wraps an empty Intent, so starting it opens no checkout screen as the
                // Market's does; the outcome is already fixed and is broadcast before this call
                // returns.
                response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
                        PendingIntent.getActivity(mContext, (int) requestId, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            }
            else if (Consts.GET_PURCHASE_INFORMATION.equals(method))
            {
                List<String> notifyIds = Arrays.asList(request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS));
                JSONArray orders = new JSONArray();
                for (JSONObject held : mOrders)
                    if (notifyIds.contains(held.getString("notificationId")))
                        orders.put(held);
                stateChanged(packageName, request, orders);
            }
            else if (Consts.RESTORE_TRANSACTIONS.equals(method))
            {
                stateChanged(packageName, request, new JSONArray(mOrders));
            }
            mContext.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE).setPackage(packageName)
                    .putExtra(Consts.INAPP_REQUEST_ID, requestId).putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
            if (order != null)
                notifyApp(order);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private void notifyApp(JSONObject order) throws JSONException
    {
        mContext.sendBroadcast(new Intent(Consts.ACTION_NOTIFY).setPackage(order.getString("packageName"))
                .putExtra(Consts.NOTIFICATION_ID, order.getString("notificationId")));
    }

    private void stateChanged(String packageName, Bundle request, JSONArray orders) throws JSONException
    {
        JSONObject data = new JSONObject().put("nonce", request.getLong(Consts.BILLING_REQUEST_NONCE)).put("orders", orders);
        mContext.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(packageName)
                .putExtra(Consts.INAPP_SIGNED_DATA, data.toString()));
    }
}
