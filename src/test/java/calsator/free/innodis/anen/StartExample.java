package calsator.free.innodis.anen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example, left out of the default test run: the host's part only (the stand-in market
 * as the bind target, GameActivity started, the main looper run), then what the game holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        // No product ids are passed, so every purchase request gets RESULT_ITEM_UNAVAILABLE; the
        // support check still answers RESULT_OK.
        MarketBillingService market = new MarketBillingService(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        GameActivity activity = Robolectric.setupActivity(GameActivity.class);
        // Robolectric delivers service connections and broadcasts as main-looper tasks, so they
        // are run here before any state is read.
        shadowOf(Looper.getMainLooper()).idle();

        GameBillingMarket billing = GameBillingMarket.getInstance(null, null, null);
        GameData data = GameData.getInstance(activity);
        System.out.println("billing supported: " + billing.mbCheckSupport);
        // getPreferences is the activity's own file; the line prints false when the key was never
        // written.
        System.out.println("db_initialized: " + activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        System.out.println("HP: " + data.m_ItemShopSelectInfo.nBuyItem_HP + ", shield: " + data.m_ItemShopSelectInfo.nBuyItem_Shield);
    }
}
