/*
 * Names and numbers shared by BillingService's request bundles, its receiver and its bind intent.
 * The two enums map the market's integers to constants by position, so their declaration order is
 * the mapping and must not change.
 */
package calsator.free.innodis.anen;

/**
 * The Android Market's in-app billing names and codes: its request and answer keys, its
 * broadcasts, and the numbers it uses for response codes and purchase states.
 */
public class Consts
{
    // The market's response codes, in the market's order (0..6).
    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Overloads the enum's built-in valueOf(String); any index outside 0..6 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ResponseCode valueOf(int index)
        {
            return values()[index];
        }
    }

    // The market's purchase states: 0, 1, 2.
    public enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * The inverse of valueOf(int): PURCHASED gives 0, CANCELED 1, REFUNDED 2.
         */
        public int value()
        {
            return ordinal();
        }

        /**
         * Same rule over 0..2; a larger purchaseState in the market's data throws here, inside
         * purchaseStateChanged's loop.
         */
        public static PurchaseState valueOf(int index)
        {
            return values()[index];
        }
    }

    /**
     * Action and package go together on the bind intent in bindToMarketBillingService.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Broadcasts from the market and their extras
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /**
     * Extras the receiver reads from the three broadcasts above.
     */
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    // Request bundle keys and methods
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    /**
     * Put as a long by both restore and purchase-information requests.
     */
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // Answer bundle keys
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * The id that links a request's synchronous answer to its later RESPONSE_CODE broadcast
     * through mSentRequests.
     */
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
}
