/*
 * A singleton that keeps the first context it is given and decodes the item shop pop-up bitmap
 * chosen by GameData's pop-up kind.
 */
package calsator.free.innodis.anen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The game's images that the billing part loads: the item shop's pop-up.
 */
public class GameImage
{
    private static GameImage instance = null;
    private final Context mContext;
    public Bitmap m_ItemShopPopUpImage = null;

    private GameImage(Context context)
    {
        mContext = context;
    }

    /**
     * Later calls return the first instance; their context argument is ignored.
     */
    public static GameImage getInstance(Context context)
    {
        if (instance == null)
            instance = new GameImage(context);
        return instance;
    }

    // 7470: purchase failed; 7471: purchase sent.
    public void Loading_ItemShop_PopUp_Image()
    {
        int kind = GameData.getInstance(mContext).m_ItemShopSelectInfo.ItemShopPopUpKind;
        // Any kind but 7471 falls to the failed image, including 0 before any purchase.
        int id = kind == 7471 ? R.drawable.itemshop_popup_sent : R.drawable.itemshop_popup_failed;
        m_ItemShopPopUpImage = BitmapFactory.decodeResource(mContext.getResources(), id);
    }
}
