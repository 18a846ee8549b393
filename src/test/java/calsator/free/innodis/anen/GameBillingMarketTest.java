/*
 * Robolectric tests that drive the whole billing path against a MarketBillingService built with
 * the catalog's SKUs and served for binds to the market's component. pay and refund set what the
 * market answers, and idle runs the posted broadcasts and Handler work. Helpers write and read
 * purchase rows directly, so each test can check stored quantities and states next to the shop's
 * counts and flags.
 */
package calsator.free.innodis.anen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameBillingMarketTest
{
    /**
     * Match PurchaseState ordinals, the values the tests expect in DG_state.
     */
    private static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

    private MarketBillingService market;
    private GameActivity activity;
    private GameBillingMarket billing;
    private GameData.ItemShopSelectInfo shop;

    // The singletons outlive a test under Robolectric: each test starts the game anew.
    @Before
    public void setUp() throws Exception
    {
        // Clears each class's private static field named instance, so each class must keep that
        // field name.
        for (Class<?> c : new Class<?>[] { GameBillingMarket.class, GameData.class, GameImage.class })
        {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Every catalog SKU is registered as sold, so hp99 in the cancel test is the unsold case.
        String[] sold = new String[GameBillingMarket.CATALOG.length];
        for (int i = 0; i < sold.length; i++)
            sold[i] = GameBillingMarket.CATALOG[i].sku;
        market = new MarketBillingService(RuntimeEnvironment.getApplication(), sold);
        // Binds to this component then deliver the market's binder to
        // BillingService.onServiceConnected.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), market);
    }

    private void start()
    {
        activity = Robolectric.setupActivity(GameActivity.class);
        idle();
        // Passes nulls, expecting back the instance made during GameActivity.onCreate.
        billing = GameBillingMarket.getInstance(null, null, null);
        shop = GameData.getInstance(activity).m_ItemShopSelectInfo;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buy(String sku)
    {
        // Paying first makes the market complete the purchase; without it the answer is a cancel.
        market.pay(sku);
        assertTrue(billing.RequestPurchase(sku));
        idle();
    }

    private static void insert(String productId, int quantity, int state)
    {
        DGPurchaseDatabase db = new DGPurchaseDatabase(RuntimeEnvironment.getApplication());
        // Order id is always "stored", and max quantity equals quantity.
        db.insertDGPurchasedItem("stored", productId, quantity, quantity, state);
        db.close();
    }

    // { quantity, state } of the row, or null
    private static int[] row(String productId)
    {
        DGPurchaseDatabase db = new DGPurchaseDatabase(RuntimeEnvironment.getApplication());
        Cursor cursor = db.QueryItems("DG_purchased", DGPurchaseDatabase.PURCHASE_COLUMNS, "DG_productId=?",
                new String[] { productId }, null, null, null, null);
        // Reads only the first matching row: index 3 is DG_quantity, index 2 DG_state, as in
        // PURCHASE_COLUMNS.
        int[] row = cursor.moveToNext() ? new int[] { cursor.getInt(3), cursor.getInt(2) } : null;
        cursor.close();
        db.close();
        return row;
    }

    private boolean dbInitialized()
    {
        // The flag lives in the activity's own preferences under db_initialized.
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false);
    }

    @Test
    public void startChecksSupportRestoresAndLoadsOwnedItems()
    {
        // Stored before start, so the load in onCreate counts it: 20 HP.
        insert("hp20", 20, PURCHASED);
        start();
        assertTrue(billing.mbCheckSupport);
        assertTrue(dbInitialized());
        // the empty restore cancelled nothing
        assertEquals(20, shop.nBuyItem_HP);
        assertArrayEquals(new int[] { 20, PURCHASED }, row("hp20"));
    }

    @Test
    public void checkBillingSupportedSendsAgainAndReturnsLastAnswer()
    {
        start();
        billing.mbCheckSupport = false;
        // Already bound, so run() sends at once and the support answer comes back through
        // ResponseHandler before the call returns.
        assertTrue(billing.CheckBillingSupported());
    }

    @Test
    public void requestPurchaseStartsBuyPageAndRaisesSentPopUp()
    {
        start();
        buy("hp20");
        // The shadow records the buy page's IntentSender started by PurchaseObserver.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(7471, shop.ItemShopPopUpKind);
        assertTrue(shop.bIsItemShopPopUpRun);
        assertEquals(0xff2e8b57, billing.m_pDGImage.m_ItemShopPopUpImage.getPixel(0, 0));  // the green placeholder
    }

    @Test
    public void requestPurchaseCancelFailureAndEmptyId()
    {
        start();
        assertTrue(billing.RequestPurchase("hp20"));  // unpaid: the user cancels
        idle();
        assertFalse(shop.bIsItemShopPopUpRun);
        assertEquals(0, shop.nBuyItem_HP);
        assertNull(row("hp20"));

        assertTrue(billing.RequestPurchase("hp99"));  // not sold
        idle();
        assertEquals(7470, shop.ItemShopPopUpKind);
        assertTrue(shop.bIsItemShopPopUpRun);
        assertEquals(0xffb22222, billing.m_pDGImage.m_ItemShopPopUpImage.getPixel(0, 0));  // the red placeholder

        assertFalse(billing.RequestPurchase(new String("")));
    }

    @Test
    public void purchaseGrantsEachCatalogProduct()
    {
        start();
        // First ten catalog entries; expected totals are 115 HP and 105 shield.
        for (int i = 0; i < 10; i++)
            buy(GameBillingMarket.CATALOG[i].sku);
        assertEquals(20 + 30 + 5 + 10 + 50, shop.nBuyItem_HP);
        assertEquals(20 + 30 + 5 + 50, shop.nBuyItem_Shield);
        assertTrue(shop.bBuyItem_Spade && shop.bBuyItem_Stoney);
        assertTrue(shop.bBuyItem_Scorpion && shop.bBuyItem_Hunter && shop.bBuyItem_Turtle);
        assertTrue(shop.bUseScorpion && shop.bUseHunter && shop.bUseTurtle);
        assertArrayEquals(new int[] { 20, PURCHASED }, row("hp20"));
        assertArrayEquals(new int[] { 30, PURCHASED }, row("healshield_shield30"));
        // The healshield bundle also keeps its own row at quantity 30, next to its part rows.
        assertArrayEquals(new int[] { 30, PURCHASED }, row("healshield"));
        assertArrayEquals(new int[] { 1, PURCHASED }, row("gdnspade_spades"));
        assertArrayEquals(new int[] { 50, PURCHASED }, row("package2_hp50"));
        assertArrayEquals(new int[] { 1, PURCHASED }, row("blackturtle"));
    }

    @Test
    public void refundZeroesBundleRows() throws Exception
    {
        start();
        // package1 is stored as three part rows; the refund sets each to quantity 0 and REFUNDED.
        buy("package1");
        market.refund("package1");
        idle();
        for (String part : new String[] { "package1_hp10", "package1_stoneys", "package1_spades" })
            assertArrayEquals(new int[] { 0, REFUNDED }, row(part));
        // After reloading, the zeroed rows add nothing, so HP is 0 and both guardian flags stay
        // off.
        billing.initializeOwnedItems();
        assertEquals(0, shop.nBuyItem_HP);
        assertFalse(shop.bBuyItem_Stoney || shop.bBuyItem_Spade);
    }

    @Test
    public void restoreSyncCancelsUnconfirmedRows()
    {
        start();
        buy("package2");
        insert("hp20", 20, PURCHASED);
        // Clearing the flag makes the next support check restore; the market knows only package2,
        // so the hand-inserted hp20 becomes quantity 0 and CANCELED.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("db_initialized", false).commit();
        billing.CheckBillingSupported();
        idle();
        assertTrue(dbInitialized());
        assertArrayEquals(new int[] { 0, CANCELED }, row("hp20"));
        assertArrayEquals(new int[] { 50, PURCHASED }, row("package2_shield50"));

        // db_initialized set: no restore, so no sync
        insert("shield20", 20, PURCHASED);
        // With the flag now set, no restore runs, so shield20 stays 20 and PURCHASED.
        billing.CheckBillingSupported();
        idle();
        assertArrayEquals(new int[] { 20, PURCHASED }, row("shield20"));
    }

    @Test
    public void initializeOwnedItemsCountsRowsAddsGiftsAndTogglesItems()
    {
        start();
        insert("healshield_hp30", 30, PURCHASED);
        insert("healshield", 30, PURCHASED);
        insert("gdnstoney_shield05", 5, PURCHASED);
        insert("gdnstoney_stoneys", 1, PURCHASED);
        insert("hp20", 20, REFUNDED);
        insert("redscorpion", 1, PURCHASED);
        GameData.getInstance(activity).m_EventPopUpGiveItemSelectInfo.hp = 3;
        GameData.getInstance(activity).m_EventPopUpGiveItemSelectInfo.sp = 4;
        shop.bUseHPItem = true;
        // Trace: HP is 30 from healshield_hp30 plus the gift's 3, giving 33; the healshield row
        // and the refunded hp20 add nothing. Shield is 5 plus 4, giving 9.
        billing.initializeOwnedItems();
        assertEquals(33, shop.nBuyItem_HP);
        assertEquals(9, shop.nBuyItem_Shield);
        assertTrue(shop.bBuyItem_Stoney && shop.bUseScorpion);
        assertFalse(shop.bBuyItem_Spade || shop.bBuyItem_Hunter);
        // Only the HP toggle was set, yet after reloading both toggles are expected on.
        assertTrue(shop.bUseShieldItem);

        // both toggles off: left off
        shop.bUseHPItem = shop.bUseShieldItem = false;
        billing.initializeOwnedItems();
        assertFalse(shop.bUseHPItem || shop.bUseShieldItem);
    }

    @Test
    public void saveOwnedItemTrimsNewestRowsFirst()
    {
        start();
        insert("hp20", 20, PURCHASED);
        insert("package1_hp10", 10, PURCHASED);
        insert("shield20", 20, PURCHASED);
        billing.initializeOwnedItems();
        shop.nBuyItem_HP = 12;
        shop.nBuyItem_Shield = 5;
        shop.bUseHPItem = true;
        // HP rows hold 20 + 10 = 30; saving 12 takes 18 from hp20, leaving 2, while package1_hp10
        // keeps 10. shield20 goes from 20 to 5.
        billing.doSaveOwnedItem();
        assertArrayEquals(new int[] { 2, PURCHASED }, row("hp20"));
        assertArrayEquals(new int[] { 10, PURCHASED }, row("package1_hp10"));
        assertArrayEquals(new int[] { 5, PURCHASED }, row("shield20"));
        billing.initializeOwnedItems();
        assertEquals(12, shop.nBuyItem_HP);
        // ITEMTOGGLE_STATE is 1 with the HP toggle on and 0 with both off.
        assertEquals(1, activity.getSharedPreferences("ITEMTOGGLE_STATE", 0).getInt("ITEMTOGGLE_STATE", -1));

        shop.bUseHPItem = shop.bUseShieldItem = false;
        billing.doSaveOwnedItem();
        assertEquals(0, activity.getSharedPreferences("ITEMTOGGLE_STATE", 0).getInt("ITEMTOGGLE_STATE", -1));
    }

    @Test
    public void nextProductIdFollowsHighestStoredNumber()
    {
        start();
        // No rows gives suffix 1.
        assertEquals("hp05_1", billing.GetNextProductId("hp05"));
        insert("hp05_5", 5, PURCHASED);
        insert("hp05_7", 5, PURCHASED);
        insert("gdnspade_hp05", 5, PURCHASED);
        // The highest stored suffix is 7, so the next is 8; gdnspade_hp05 does not count.
        assertEquals("hp05_8", billing.GetNextProductId("hp05"));
    }

    @Test
    public void purchasedHistoryEndsWithRefund() throws Exception
    {
        start();
        buy("redscorpion");
        assertTrue(billing.CheckPurchasedHistory("redscorpion"));
        market.refund("redscorpion");
        idle();
        // After the refund, the same product reads as not purchased.
        assertFalse(billing.CheckPurchasedHistory("redscorpion"));
    }
}
