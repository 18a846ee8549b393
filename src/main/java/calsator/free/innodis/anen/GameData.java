/*
 * A process-wide singleton of plain public state for the item shop and event gift. Buy_* methods
 * set an owned flag; the three army purchases then call their Check_* method, which copies that
 * flag into the matching use flag. The context argument of getInstance is neither stored nor read.
 */
package calsator.free.innodis.anen;

import android.content.Context;

/**
 * The game's data that the billing part reads and writes: the item shop's counts, flags and
 * pop-up, and the event gift.
 */
public class GameData
{
    /**
     * Created on the first getInstance call; the tests clear it by reflection to start each test
     * afresh.
     */
    private static GameData instance = null;

    public static class ItemShopSelectInfo
    {
        public int nBuyItem_HP;
        public int nBuyItem_Shield;
        public boolean bBuyItem_Spade;
        public boolean bBuyItem_Stoney;
        public boolean bBuyItem_Scorpion;
        public boolean bBuyItem_Hunter;
        public boolean bBuyItem_Turtle;
        public boolean bUseScorpion;
        public boolean bUseHunter;
        public boolean bUseTurtle;
        public boolean bUseHPItem;
        public boolean bUseShieldItem;
        /**
         * GameImage reads this: 7471 selects the sent image, any other value the failed one.
         */
        public int ItemShopPopUpKind;
        public boolean bIsItemShopPopUpRun;
    }

    public static class EventPopUpGiveItemSelectInfo
    {
        /**
         * Gift counts; the tests expect hp and sp to be added on top of the stored HP and shield
         * counts when owned items load.
         */
        public int hp;
        public int sp;
    }

    public ItemShopSelectInfo m_ItemShopSelectInfo = new ItemShopSelectInfo();
    public EventPopUpGiveItemSelectInfo m_EventPopUpGiveItemSelectInfo = new EventPopUpGiveItemSelectInfo();

    public static GameData getInstance(Context context)
    {
        if (instance == null)
            instance = new GameData();
        return instance;
    }

    public void Buy_Spade_Guardian()
    {
        m_ItemShopSelectInfo.bBuyItem_Spade = true;
    }

    public void Buy_Stoney_Guardian()
    {
        m_ItemShopSelectInfo.bBuyItem_Stoney = true;
    }

    public void Buy_Red_Scorpion_Army()
    {
        m_ItemShopSelectInfo.bBuyItem_Scorpion = true;
        Check_Red_Scorpion_Army_Use();
    }

    public void Buy_Apple_Cannoneer_Army()
    {
        m_ItemShopSelectInfo.bBuyItem_Hunter = true;
        Check_Apple_Cannoneer();
    }

    public void Buy_Black_Turtle_Army()
    {
        m_ItemShopSelectInfo.bBuyItem_Turtle = true;
        Check_Black_Turtle_Army_Use();
    }

    public void Check_Red_Scorpion_Army_Use()
    {
        // The use flag mirrors the owned flag at call time, so a false owned flag also turns the
        // use flag off.
        m_ItemShopSelectInfo.bUseScorpion = m_ItemShopSelectInfo.bBuyItem_Scorpion;
    }

    public void Check_Apple_Cannoneer()
    {
        m_ItemShopSelectInfo.bUseHunter = m_ItemShopSelectInfo.bBuyItem_Hunter;
    }

    public void Check_Black_Turtle_Army_Use()
    {
        m_ItemShopSelectInfo.bUseTurtle = m_ItemShopSelectInfo.bBuyItem_Turtle;
    }
}
