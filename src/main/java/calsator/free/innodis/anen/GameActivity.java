/*
 * When the activity is created, gets the billing singleton with this activity as both activity and
 * context, and a Handler bound to the main thread, then loads the owned items.
 */
package calsator.free.innodis.anen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The start: connects the game to the market's billing and loads the owned items.
 */
public class GameActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GameBillingMarket.getInstance(this, this, new Handler()).initializeOwnedItems();
    }
}
