/*
 * Connects the game to the in-app billing service and keeps a local purchase table (DG_purchased,
 * via DGPurchaseDatabase) in step with the item counts held in GameData's shop info. A lazily
 * created singleton owns a BillingService and a purchase observer registered with ResponseHandler,
 * then sends purchase and restore requests and reacts to the callbacks. Bundle purchases are
 * stored as one row per part, with ids built as "bundleSku_partSku" from CATALOG positions. After
 * billing support is reported, transactions are restored once; ids confirmed in the sync callback
 * collect in aListDBCheckInit, and SyncCheckDatabase later cancels stored rows missing from it.
 * doInitializeOwnedItems rebuilds the in-memory counts from the table, and doSaveOwnedItem trims
 * the stored quantities back down to those counts.
 */
package calsator.free.innodis.anen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class GameBillingMarket 
{

    /**
     * Log tag shared by every Log call in this class and its observer.
     */
    private static final String TAG = "AndroidMarket";
    /**
     * Key in the activity's private preferences; once it is true, restoreDatabase no longer asks
     * for a restore.
     */
    private static final String DB_INITIALIZED = "db_initialized";
    /**
     * The constructor does not set mContext or mActivity; getInstance fills them right after
     * construction, so the database and preference methods need an instance made through
     * getInstance.
     */
    private Context mContext = null;
    private Activity mActivity = null;
    public Handler mHandler = null;
    private static GameBillingMarket instance = null;
    /**
     * Written only by onBillingSupported, so it stays false until the first support callback
     * arrives.
     */
    public boolean mbCheckSupport = false;
    
    /**
     * Code elsewhere in this class picks entries by array position: 0–9 are matched against
     * incoming product ids with String.contains, and 10–18 serve only as suffixes in part-row ids
     * such as "package1_hp10". Reordering or inserting entries changes every one of those ids and
     * branches.
     */
    public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry("hp20", R.string.healing, Managed.MANAGED),
        new CatalogEntry("shield20", R.string.shield, Managed.MANAGED),
        new CatalogEntry("healshield", R.string.healshield , Managed.MANAGED),
        new CatalogEntry("gdnspade", R.string.spade , Managed.MANAGED),
        new CatalogEntry("gdnstoney", R.string.stoney , Managed.MANAGED),
        new CatalogEntry("package1", R.string.package1 , Managed.MANAGED),
        new CatalogEntry("package2", R.string.package2 , Managed.MANAGED),
        new CatalogEntry("redscorpion", R.string.redscorpion, Managed.MANAGED),
        new CatalogEntry("applecannoneer", R.string.applecannoneer , Managed.MANAGED),
        new CatalogEntry("blackturtle", R.string.blackturtle , Managed.MANAGED),
        new CatalogEntry("hp05", R.string.hp05 , Managed.MANAGED),
        new CatalogEntry("shield05", R.string.shield05 , Managed.MANAGED),
        new CatalogEntry("hp10", R.string.hp10 , Managed.MANAGED),
        new CatalogEntry("hp30", R.string.hp30 , Managed.MANAGED),
        new CatalogEntry("shield30", R.string.shield30 , Managed.MANAGED),
        new CatalogEntry("hp50", R.string.hp50 , Managed.MANAGED),
        new CatalogEntry("shield50", R.string.shield50 , Managed.MANAGED),
        new CatalogEntry("spades", R.string.spades , Managed.MANAGED),
        new CatalogEntry("stoneys", R.string.stoneys, Managed.MANAGED),
        
    };
    
    /**
     * Every CATALOG entry uses MANAGED.
     */
    public enum Managed { MANAGED, UNMANAGED }
    
    /**
     * Pairs a product SKU with a string resource id and a Managed flag; the fields are public and
     * can be changed.
     */
    public static class CatalogEntry
	{
	    public String sku;
	    public int nameId;
	    public Managed managed;
	    
	    public CatalogEntry(String sku, int nameId, Managed managed)
	    {
	        this.sku = sku;
	        this.nameId = nameId;
	        this.managed = managed;
	    }
	}

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to this
     * application so that we can update the UI.
     */
    public AndroidMarketPurchaseObserver mAndroidMarketPurchaseObserver;
    /**
     * Created in the constructor and given the context before any request; every purchase, restore
     * and support check goes through it.
     */
    public BillingService mBillingService;
    
    /**
     * Set to the last id passed to RequestPurchase; the payload sent with it is always null.
     */
    public String mSku = null;
    public String mPayloadContents = null;
    
    // Product ids confirmed as purchased, checked by SyncCheckDatabase
    public ArrayList<String> aListDBCheckInit = new ArrayList<String>();    
    public DGPurchaseDatabase mDGPurchaseDatabase;
    
    /**
     * Both come from their own getInstance singletons in the constructor and are shared with the
     * rest of the game.
     */
    GameData m_pDGData = null;
    GameImage m_pDGImage = null;
    
    /**
     * Only the first call made with a non-null activity creates the instance; later calls ignore
     * all their arguments and return that same object. A call with a null activity before creation
     * returns null.
     */
    public static GameBillingMarket getInstance( Activity activity, Context _pContext, Handler handler)
    {
    	if( instance == null )
    	{
    		if( activity != null )
			{
	        	instance = new GameBillingMarket(activity, _pContext, handler );       
				instance.mContext	= _pContext;
				instance.mActivity 	= activity;
	            instance.mHandler 	= handler;
			}
    	}
    	
        return instance;
        
    }
    
	/**
	 * The observer is registered with ResponseHandler before checkBillingSupported is sent, so the
	 * asynchronous support answer has a receiver when it arrives.
	 */
	public GameBillingMarket( Activity activity, Context _pContext, Handler handler )
	{
		m_pDGData = GameData.getInstance(_pContext);
		m_pDGImage = GameImage.getInstance(_pContext);
		
		mAndroidMarketPurchaseObserver = new AndroidMarketPurchaseObserver(activity, _pContext, handler);
		mBillingService = new BillingService();
		mBillingService.setContext(_pContext);	
		
        // Register purchase observer for the Market service. This allows the Android Market to
        // communicate with this application.
        ResponseHandler.register(mAndroidMarketPurchaseObserver);    
        //Check if billing is supported.
        if (mBillingService != null) 
        {
            // The return value is ignored here; the real answer comes through onBillingSupported,
            // which sets mbCheckSupport and may start a restore.
            mBillingService.checkBillingSupported();
        }	
        
	}
    
    /**
     * Query whether Android Market billing is supported.
     * The response from checkBillingSupported is sent asynchronously.
     */
    public boolean CheckBillingSupported()
    {    	
		// Sends a new support check but returns the flag left by the last onBillingSupported
		// callback, so the first call after start-up can return false even when billing works.
		if (mBillingService != null && !mBillingService.checkBillingSupported())
		{
		    Log.d("error", "CHECK BILLING SUPPORTED FAILED!!");
		}   
		
		return mbCheckSupport;		
    }
        
    public boolean RequestPurchase( String itemId )
    {
        // An empty id returns false without contacting the service; a null id is not caught by
        // this check, because "".equals(null) is false.
        if (mBillingService != null && !"".equals(itemId)) 
        {
            mSku = itemId;
            mPayloadContents = null;
            // true only reports that requestPurchase accepted the request; whether the item was
            // bought arrives later through onRequestPurchaseResponse and onPurchaseStateChange.
            if(!mBillingService.requestPurchase(mSku, mPayloadContents))
            {
            	Log.d("error", "checkBillingSupported error!");
            	return false;
            }
            else
            {
            	return true;
            }
        }
        else
        {
        	return false;
        }
    }
        
    private void restoreDatabase() 
    {
        // getPreferences is scoped to mActivity, so the flag is read from that activity's own
        // preference file.
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) 
        {
            // Runs only until onRestoreTransactionsResponse stores DB_INITIALIZED after an OK
            // response; a failed restore leaves the flag false, so the next support callback asks
            // again.
            mBillingService.restoreTransactions(); 
        }
    }
    
    //---------------------------------------------------------------------------
    // DB Setting
    //--------------------------------------------------------------------------- 
    /**
     * Cancels stored purchases whose product id was not confirmed in aListDBCheckInit.
     */
    
	public void SyncCheckDatabase() 
    {
    	// With no confirmed ids the method returns at once, so nothing is cancelled and the list
    	// is not cleared.
    	if( aListDBCheckInit.size() == 0 )
    		return;
    	
    	DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
    	// Only rows whose state equals PURCHASED are checked; rows already cancelled or refunded
    	// are left alone.
    	Cursor cursor = db.QueryItems("DG_purchased", 
                DGPurchaseDatabase.PURCHASE_COLUMNS,
                "DG_state=?",
                new String[] { Integer.toString(Consts.PurchaseState.PURCHASED.value()) }, null, null, null, null);
        if (cursor != null) 
        {
            int orderIdCol = cursor.getColumnIndexOrThrow("_id");
            int productIdCol = cursor.getColumnIndexOrThrow("DG_productId");
            // The result is discarded; the call only throws if the DG_state column is missing.
            cursor.getColumnIndexOrThrow("DG_state");
            int quantityIdCol = cursor.getColumnIndexOrThrow("DG_quantity");            
            
            try {
                while (cursor.moveToNext()) 
                {
    				String orderId = cursor.getString(orderIdCol);
    				String productId = cursor.getString(productIdCol);
    				int quantity = cursor.getInt(quantityIdCol);
    				
    				// ArrayList.contains uses equals, so a row survives only if its id matches a
    				// confirmed id exactly. A confirmed "package1" purchase adds "package1_hp10",
    				// "package1_stoneys" and "package1_spades", which protects those part rows.
    				// Rows with quantity 0 are never rewritten.
    				if( false == aListDBCheckInit.contains(productId) && quantity > 0 )
    				{
    					// A cancelled row keeps its order id but gets quantity and max quantity 0,
    					// so later totals and CheckPurchasedHistory skip it.
    					db.updateDGPurchasedItem(orderId, productId, 0, 0, Consts.PurchaseState.CANCELED.value());
    				}        	
                }
            }
            finally {
                cursor.close();
                db.close();
            }
            // Cleared only after a sweep, so ids from the next restore start from an empty list.
            aListDBCheckInit.clear();
        }
    }
    
    /**
     * Load either all previously purchased items, or restored purchased items 
     */
    public void initializeOwnedItems() 
    {
        doInitializeOwnedItems();
    }

    /**
     * Recomputes the owned counts from scratch: it sums quantities of PURCHASED rows and sets
     * guardian and army flags, then overwrites the shop-info fields instead of adding to them.
     * With a null cursor the shop info is left untouched.
     */
    public void doInitializeOwnedItems() 
    {
    	DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
        Cursor cursor = db.queryAllPurchasedItems();

        int nHP = 0, nShield = 0;
        boolean bSpade = false, bStoney = false, bScorpion = false, bHunter = false, bTurtle = false;        
        
        if (cursor != null) 
        {
        	int productIdCol = cursor.getColumnIndexOrThrow("DG_productId");
        	int quantityIdCol =cursor.getColumnIndexOrThrow("DG_quantity");
        	int stateIdCol =cursor.getColumnIndexOrThrow("DG_state");

    		try {
    			while (cursor.moveToNext()) 
    			{
    				String productId 	= cursor.getString(productIdCol);
    				int quantity 		= cursor.getInt(quantityIdCol);
    				int state			= cursor.getInt(stateIdCol);
    				
    				// Cancelled and refunded rows are skipped even when their quantity is not
    				// zero.
    				if( state == Consts.PurchaseState.PURCHASED.value() )
    				{
            			// The branches use contains and the first match wins, so a row id is
            			// counted under the earliest CATALOG entry it contains.
            			if( productId.contains( CATALOG[0].sku ) == true ) // 힐링
            			{
            				nHP = nHP + quantity;
            			}
            			else if( productId.contains( CATALOG[1].sku ) == true ) // 보호막
            			{
            				nShield = nShield + quantity;	       			
            			}
            			else if( productId.contains( CATALOG[2].sku ) == true ) // 힐링 + 보호막
            			{
            				// A bundle row adds to a counter only if it carries a known part
            				// suffix. "healshield_hp30" with quantity 30 adds 30 to nHP, while the
            				// plain "healshield" row matches neither suffix and adds nothing.
            				if( productId.contains( CATALOG[2].sku + "_" + CATALOG[13].sku) == true )
            					nHP = nHP + quantity;
            				else if( productId.contains( CATALOG[2].sku + "_" + CATALOG[14].sku) == true )
            					nShield = nShield + quantity;
            			}
            			else if( productId.contains( CATALOG[3].sku ) == true ) // 힐링 + 스페이드
            			{
            				// For guardian parts only the flag is set; the row's quantity is
            				// ignored.
            				if( productId.contains( CATALOG[3].sku + "_" + CATALOG[10].sku) == true )
            					nHP = nHP + quantity;
            				else if( productId.contains( CATALOG[3].sku + "_" + CATALOG[17].sku) == true )
            					bSpade = true;
            			}
            			else if( productId.contains( CATALOG[4].sku ) == true ) // 보호막 + 스토니
            			{
            				if( productId.contains( CATALOG[4].sku + "_" + CATALOG[11].sku) == true )
            					nShield = nShield + quantity;
            				else if( productId.contains( CATALOG[4].sku + "_" + CATALOG[18].sku) == true )
            					bStoney = true;
            			}
            			else if( productId.contains( CATALOG[5].sku ) == true ) // 힐링 + 스토니 + 스페이드
            			{
            				if( productId.contains( CATALOG[5].sku + "_" + CATALOG[12].sku) == true )
            					nHP = nHP + quantity;
            				else if( productId.contains( CATALOG[5].sku + "_" + CATALOG[18].sku) == true )
            					bStoney = true;
            				else if( productId.contains( CATALOG[5].sku + "_" + CATALOG[17].sku) == true )
            					bSpade = true;
            			}
            			else if( productId.contains( CATALOG[6].sku ) == true ) // 힐링 + 보호막 + 스토니 + 스페이드
            			{
            				if( productId.contains( CATALOG[6].sku + "_" + CATALOG[15].sku) == true )
            					nHP = nHP + quantity;
            				else if( productId.contains( CATALOG[6].sku + "_" + CATALOG[16].sku) == true )
            					nShield = nShield + quantity;
            				else if( productId.contains( CATALOG[6].sku + "_" + CATALOG[18].sku) == true )
            					bStoney = true;
            				else if( productId.contains( CATALOG[6].sku + "_" + CATALOG[17].sku) == true )
            					bSpade = true;
            			}
            			else if( productId.contains( CATALOG[7].sku ) == true ) // 붉은 전갈 부대
            			{
            				// Any PURCHASED row containing an army SKU sets its flag, whatever its
            				// quantity.
            				bScorpion = true;
            			}
            			else if( productId.contains( CATALOG[8].sku ) == true ) // 애플 캐넌 부대
            			{
            				bHunter = true;
            			}
            			else if( productId.contains( CATALOG[9].sku ) == true ) // 흑의 거북 부대
            			{
            				bTurtle = true;
            			}
    				}
    			}
    		}
    		finally 
    		{
    			cursor.close();
    			db.close();
    		}
        
    		// Overwriting here, before the event bonuses are added below, keeps those bonuses from
    		// piling up when this method runs again.
    		m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP = nHP;
    		m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield = nShield;
			m_pDGData.m_ItemShopSelectInfo.bBuyItem_Spade = bSpade;
			m_pDGData.m_ItemShopSelectInfo.bBuyItem_Stoney = bStoney;
			m_pDGData.m_ItemShopSelectInfo.bBuyItem_Scorpion = bScorpion;
			m_pDGData.m_ItemShopSelectInfo.bBuyItem_Hunter = bHunter;
			m_pDGData.m_ItemShopSelectInfo.bBuyItem_Turtle = bTurtle;   
			
			m_pDGData.Check_Red_Scorpion_Army_Use();
			m_pDGData.Check_Apple_Cannoneer();
			m_pDGData.Check_Black_Turtle_Army_Use();
			
			// Event gift amounts are added on top of the database totals on every rebuild.
			m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP += m_pDGData.m_EventPopUpGiveItemSelectInfo.hp;
			m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield += m_pDGData.m_EventPopUpGiveItemSelectInfo.sp;
			
			// Acts only when exactly one toggle is on, and turns the other on if that item has
			// stock. With HP on, shield off and nBuyItem_Shield 5, the shield toggle becomes true.
			// When both are on or both are off, nothing changes.
			if( m_pDGData.m_ItemShopSelectInfo.bUseHPItem != m_pDGData.m_ItemShopSelectInfo.bUseShieldItem )
			{
				if( m_pDGData.m_ItemShopSelectInfo.bUseHPItem == false )
				{
					if( m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP > 0 )
					{
						m_pDGData.m_ItemShopSelectInfo.bUseHPItem = true;
					}
				}
				
				if( m_pDGData.m_ItemShopSelectInfo.bUseShieldItem == false )
				{
					if( m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield > 0 )
					{
						m_pDGData.m_ItemShopSelectInfo.bUseShieldItem = true;
					}
				}							
			}
        }
    }
    
    /**
     * Writes the in-memory HP and shield counts back to the table by lowering stored quantities,
     * in two passes: first rows whose id contains "hp", then rows whose id contains "shield". It
     * then applies the toggle rule and saves the toggle state. Stored quantities are only lowered,
     * never raised.
     */
    public void doSaveOwnedItem()
    {
    	int nTotalQuantity_HP = 0;
    	int nTotalQuantity_Shield = 0;
    	
    	int nCountHP = 0;
    	int nCountShield = 0;
    	int maxCountHP = 0;
    	int maxCountShield = 0;
    	
    	DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
    	// LIKE '%hp%' matches any id containing "hp", including bundle part rows such as
    	// "package2_hp50" and "healshield_hp30".
    	Cursor cursor = db.QueryItems("DG_purchased", 
                DGPurchaseDatabase.PURCHASE_COLUMNS,
                "DG_productId like '%hp%'",
        		null, null, null, null, null);

    	if (cursor != null) 
    	{
    		try 
    		{
	        	// An empty result skips both the sum and the trim, so nothing is written for this
	        	// pass.
	        	if( cursor.getCount() > 0 )
	        	{
		            int orderIdCol = cursor.getColumnIndexOrThrow("_id");
		            int productIdCol = cursor.getColumnIndexOrThrow("DG_productId");
		            int stateIdCol = cursor.getColumnIndexOrThrow("DG_state");
		            int quantityIdCol = cursor.getColumnIndexOrThrow("DG_quantity");
		            int maxquantityIdCol = cursor.getColumnIndexOrThrow("DG_max_quantity");
		            
	    			while (cursor.moveToNext()) 
	    			{
	    				int stateId = cursor.getInt(stateIdCol);    				
	    				int quantity = cursor.getInt(quantityIdCol);
	    				if( stateId == Consts.PurchaseState.PURCHASED.value() )
						{
							// Only PURCHASED rows with a positive quantity add to the total.
							if( quantity > 0 )
								nTotalQuantity_HP += quantity;//<--여기서 값을 모두 더해준다.
						}
	    			}
	    			
	    			// Trim stored quantities back to the current HP item count, newest rows first
	    			if( nTotalQuantity_HP > m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP )
	    			{
	    				// The rows must hold exactly this count in total, spread backward across
	    				// them, with each row capped at its stored max quantity.
	    				nCountHP = m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP;
	    				
	    				// The forward loop leaves the cursor past the last row, so the first
	    				// moveToPrevious lands on the last row. Rows A (max 20) then B (max 30)
	    				// with total 50 and count 35 become B=30 (remaining 5), then A=5.
	    				while (cursor.moveToPrevious()) 
		    			{
	    					String orderId = cursor.getString(orderIdCol);
		    				String productId = cursor.getString(productIdCol);
		    				int stateId = cursor.getInt(stateIdCol);
		    				maxCountHP = cursor.getInt(maxquantityIdCol);
		    				if( stateId == Consts.PurchaseState.PURCHASED.value() )
							{
		    					
		    					// Once the remaining count reaches 0, every earlier PURCHASED row
		    					// is set to 0 by this branch. A negative remaining count matches
		    					// neither branch and leaves rows as they are.
		    					if( nCountHP <= maxCountHP && nCountHP >= 0 )
								{
									db.updateDGPurchasedItem(orderId, productId, nCountHP, maxCountHP, stateId);
									nCountHP = 0;
								}
								else if( nCountHP > maxCountHP )
								{
									// A full row keeps its max and the rest carries on to earlier
									// rows.
									db.updateDGPurchasedItem(orderId, productId, maxCountHP, maxCountHP, stateId);
									nCountHP = nCountHP - maxCountHP;
								}
							}
		    			}
	    			}
	        	}
    		}
    		catch (Throwable e)
    		{
    			// Closes both handles before rethrowing, so a failed HP pass does not reach the
    			// shield pass or the preference write.
    			db.close();
    			cursor.close();
    			throw e;
    		}
    	}
    	db.close();
    	cursor.close();
    	
    	// A fresh database object and cursor for the shield pass; the previous ones were closed
    	// just above.
    	db = new DGPurchaseDatabase(mContext);
    	cursor = db.QueryItems("DG_purchased", 
                DGPurchaseDatabase.PURCHASE_COLUMNS,
                "DG_productId like '%shield%'",
        		null, null, null, null, null);

    	if (cursor != null) 
    	{
    		try 
    		{
	        	if( cursor.getCount() > 0 )
	        	{
		            int orderIdCol = cursor.getColumnIndexOrThrow("_id");
		            int productIdCol = cursor.getColumnIndexOrThrow("DG_productId");
		            int stateIdCol = cursor.getColumnIndexOrThrow("DG_state");
		            int quantityIdCol = cursor.getColumnIndexOrThrow("DG_quantity");
		            int maxquantityIdCol = cursor.getColumnIndexOrThrow("DG_max_quantity");
		            
	    			while (cursor.moveToNext()) 
	    			{
	    				int stateId = cursor.getInt(stateIdCol);    				
	    				int quantity = cursor.getInt(quantityIdCol);
	    				if( stateId == Consts.PurchaseState.PURCHASED.value() )
						{
							if( quantity > 0 )
								nTotalQuantity_Shield += quantity;
						}
	    			}
	    			
	    			// Trim stored quantities back to the current shield item count, newest rows first
	    			if( nTotalQuantity_Shield > m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield)
	    			{
	    				// Same backward fill as the HP pass, but against the current shield count.
	    				nCountShield = m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield;
	    				
	    				while (cursor.moveToPrevious()) 
		    			{
	    					String orderId = cursor.getString(orderIdCol);
		    				String productId = cursor.getString(productIdCol);
		    				int stateId = cursor.getInt(stateIdCol);
		    				maxCountShield = cursor.getInt(maxquantityIdCol);
		    				
		    				if( stateId == Consts.PurchaseState.PURCHASED.value() )
							{
		    					
		    					if( nCountShield <= maxCountShield && nCountShield >= 0 )
								{
									db.updateDGPurchasedItem(orderId, productId, nCountShield, maxCountShield, stateId);
									nCountShield = 0;
								}
								else if( nCountShield > maxCountShield )
								{
									db.updateDGPurchasedItem(orderId, productId, maxCountShield, maxCountShield, stateId);
									nCountShield = nCountShield - maxCountShield;
								}								
							}
		    			}
	    				
	    			}
	        	}
    		}
    		catch (Throwable e)
    		{
    			// The toggle rule is applied before rethrowing, so the toggles are still adjusted
    			// when the shield pass fails; the preference is not written in that case.
    			if( m_pDGData.m_ItemShopSelectInfo.bUseHPItem != m_pDGData.m_ItemShopSelectInfo.bUseShieldItem )
				{
					if( m_pDGData.m_ItemShopSelectInfo.bUseHPItem == false )
					{
						if( m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP > 0 )
						{
							m_pDGData.m_ItemShopSelectInfo.bUseHPItem = true;
						}
					}
					
					if( m_pDGData.m_ItemShopSelectInfo.bUseShieldItem == false )
					{
						if( m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield > 0 )
						{
							m_pDGData.m_ItemShopSelectInfo.bUseShieldItem = true;
						}
					}							
				}
    			db.close();
    			cursor.close();
    			throw e;
    		}
    	}
    	
    	// Same one-on-one-off rule as in doInitializeOwnedItems, run after both passes so it sees
    	// the final counts.
    	if( m_pDGData.m_ItemShopSelectInfo.bUseHPItem != m_pDGData.m_ItemShopSelectInfo.bUseShieldItem )
		{
			if( m_pDGData.m_ItemShopSelectInfo.bUseHPItem == false )
			{
				if( m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP > 0 )
				{
					m_pDGData.m_ItemShopSelectInfo.bUseHPItem = true;
				}
			}
			
			if( m_pDGData.m_ItemShopSelectInfo.bUseShieldItem == false )
			{
				if( m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield > 0 )
				{
					m_pDGData.m_ItemShopSelectInfo.bUseShieldItem = true;
				}
			}							
		}
    	db.close();
		cursor.close();
    	// Stored in its own preference file under a key of the same name: 0 when both toggles are
    	// off, 1 otherwise.
    	SharedPreferences pref				= mContext.getSharedPreferences("ITEMTOGGLE_STATE", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefEdit	= pref.edit();
    	if(!m_pDGData.m_ItemShopSelectInfo.bUseHPItem &&
    			!m_pDGData.m_ItemShopSelectInfo.bUseShieldItem)
    	{
    		prefEdit.putInt("ITEMTOGGLE_STATE", 0);
    	}
    	else
    	{
    		prefEdit.putInt("ITEMTOGGLE_STATE", 1);
    	}
    	// commit writes synchronously; its boolean result is ignored.
    	prefEdit.commit();
    }

    
    /**
     * Builds the next numbered id for a product by finding the largest positive number that
     * follows it in stored ids and adding one. With rows "hp05_1" and "hp05_3", the result is
     * "hp05_4"; with no matching rows, it is "hp05_1".
     */
    public String GetNextProductId( String productId )
    {
    	int nNextNum = 0;
    	
    	DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
    	
    	Log.i(TAG, "momo_onPurchaseStateChangeSync() name: DG_purchased " + DGPurchaseDatabase.PURCHASE_COLUMNS + " DG_productId");
    	// The pattern matches any id containing productId, and an underscore in productId acts as
    	// a single-character wildcard in LIKE.
    	Cursor cursor = db.QueryItems("DG_purchased", 
                DGPurchaseDatabase.PURCHASE_COLUMNS,
                "DG_productId like ?",
                new String[]{"%" + productId + "%"},
        		null, null, null, null);
        // e.g. hp05_5  
     
    	if (cursor != null) 
    	{
        	if( cursor.getCount() > 0 )
        	{
	            int productIdCol = cursor.getColumnIndexOrThrow("DG_productId");
	            
	    		try 
	    		{
	    			while (cursor.moveToNext()) 
	    			{
	    				String Id = cursor.getString(productIdCol);    				
	    				int nNumber = 0;
	    				try
	    				{
	    					// Every occurrence of productId and every underscore is removed before
	    					// parsing. For productId "hp" the row "hp05_2" parses as 52, while
	    					// "gdnspade_hp05" becomes "gdnspade" and throws, so that row is
	    					// skipped. Values past the int range also throw and are skipped.
	    					nNumber = Integer.parseInt(Id.replace(productId, "").replace("_", ""));
		    				if( nNumber > 0 && nNextNum < nNumber )
		    					nNextNum = nNumber;
	    				}
	    				catch (NumberFormatException e) 
	    				{
	    				}    					
	    				
	    			}
	    		}
	    		finally 
	    		{
	    			cursor.close();
	    			db.close();
	    		}
        	}    
        		
    	}
		cursor.close();
		db.close();
		
		String StrNextId = "";
		// nNextNum starts at 0 and only grows, so this branch always runs and the result is never
		// empty.
		if( nNextNum >= 0 )
		{
			StrNextId = productId + "_" + Integer.toString(nNextNum+1);
			Log.i(TAG, "momo_onPurchaseStateChangeSync() itemId: " + StrNextId);
		}
		return StrNextId;
    }
    
    /**
     * Returns true if any row whose id contains productId is in the PURCHASED state. Quantity is
     * ignored, so a row trimmed to 0 still counts, while cancelled or refunded rows do not.
     */
    public boolean CheckPurchasedHistory( String productId )
    {
    	DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
    	// Same substring LIKE match as GetNextProductId, so "hp" also matches bundle part rows
    	// such as "package1_hp10".
    	Cursor cursor = db.QueryItems("DG_purchased", 
                DGPurchaseDatabase.PURCHASE_COLUMNS,
                "DG_productId like ?",
                new String[]{"%" + productId + "%"},
        		null, null, null, null);
     
    	if (cursor != null) 
    	{
        	if( cursor.getCount() > 0 )
        	{
	            int stateIdCol = cursor.getColumnIndexOrThrow("DG_state");
	            
	    		try 
	    		{
	    			while (cursor.moveToNext()) 
	    			{
	    				int state = cursor.getInt(stateIdCol);//<--한번이라도 구매한적이 있으면 예
	    				try
	    				{
	    					if( state == Consts.PurchaseState.PURCHASED.value() )
	    					{
	    						// Both handles are closed before the early return; the finally
	    						// block then runs as well.
	    						cursor.close();
	    						db.close();
	    						return true;//<--있다.
	    					}    					
	    				}
	    				catch (NumberFormatException nfe) 
	    				{
	    				}    					
	    				
	    			}
	    		}
	    		finally 
	    		{
	    			cursor.close();
	    			db.close();
	    		}
        	}    
        		
    	}
		cursor.close();
		db.close();
		return false;//<--없다.		
    }
    
    
    /**
     * Stores quantity as both the current and the max quantity. The lookup is by product id alone,
     * so a second purchase of an id already stored takes the update path instead of adding a row.
     */
    private void UpdateDBPurchasedItemInfo(String orderId, String productId, int quantity, int max_quantity, int state)
    {
		DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
    	try
		{
			if( db.ExistDGPurchasedItem(productId) == false )
			{
    			db.insertDGPurchasedItem(orderId, productId, quantity, quantity, state);
			}
			else
			{
    			db.updateDGPurchasedItem(orderId, productId, quantity, quantity, state);
			}
		}
		catch (Exception ex)
		{
			// Any exception from the lookup, insert or update is swallowed; the in-memory counts
			// the caller already changed stay changed even if the row was not written.
			;
		}      	
		db.close();    		
    }
    
    private void UpdateDBRefundedItemInfo(String orderId, String productId, int quantity, int max_quantity, int state)
    {
		DGPurchaseDatabase db = new DGPurchaseDatabase(mContext);
		// Only rows that already exist are touched; a missing id is ignored and no row is
		// inserted.
		if( db.ExistDGPurchasedItem(productId) == true )
		{
			// Quantity and max quantity go to 0 whatever the caller passed, and the state becomes
			// the refund or cancel value.
			db.updateDGPurchasedItem(orderId, productId, 0, 0, state);
		}
		db.close();
    }    
    
    /**
     * An {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to
     * this application so that we can update the UI.
     */
    private class AndroidMarketPurchaseObserver extends PurchaseObserver 
    {

        public AndroidMarketPurchaseObserver(Activity activity, Context _pContext, Handler handler) 
        {
            super(activity, _pContext, handler);            
        }

        /**
         * Called with the answer to checkBillingSupported. A true answer sets the flag and starts
         * restoreDatabase, which asks for a restore only until DB_INITIALIZED is stored.
         */
        @Override
        public void onBillingSupported(boolean supported) 
        {
   
            Log.i(TAG, "supported: " + supported);
            
            if( supported == true )
            {
            	mbCheckSupport = true;
            	
            	restoreDatabase();
            }
            else
            {
            	mbCheckSupport = false;
            }                       
        }
        
        /**
         * Only PURCHASED reports are recorded. Bundle ids are expanded into the part-row ids that
         * onPurchaseStateChange stores, so SyncCheckDatabase can match them exactly. Repeat
         * reports can add duplicates; the exact-match check in SyncCheckDatabase does not mind.
         */
        @Override
        public void onPurchaseStateChangeSync(Consts.PurchaseState purchaseState, String orderId, String itemId, long purchaseTime, String developerPayload) 
        {
        	Log.i(TAG, "onPurchaseStateChangeSync() itemId: " + itemId + " " + purchaseState);
        	
            if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
            	// These checks run in CATALOG order, the same order onPurchaseStateChange uses, so
            	// both choose the same branch for a given id.
            	if( itemId.contains(CATALOG[2].sku) == true ) // 힐링 + 보호막
        		{
        			String StrItemId = CATALOG[2].sku + "_" + CATALOG[13].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[2].sku + "_" + CATALOG[14].sku;
        			aListDBCheckInit.add(StrItemId);
        		}
            	else if( itemId.contains(CATALOG[3].sku) == true ) // 힐링 + 스페이드
    			{
            		String StrItemId = CATALOG[3].sku + "_" + CATALOG[10].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[3].sku + "_" + CATALOG[17].sku;
        			aListDBCheckInit.add(StrItemId);
    			}
            	else if( itemId.contains(CATALOG[4].sku) == true ) // 보호막 + 스토니
    			{
        			String StrItemId = CATALOG[4].sku + "_" + CATALOG[11].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[4].sku + "_" + CATALOG[18].sku;
            		aListDBCheckInit.add(StrItemId);
    			}
            	else if( itemId.contains(CATALOG[5].sku) == true ) // 힐링 + 스토니 + 스페이드
    			{
        			String StrItemId = CATALOG[5].sku + "_" + CATALOG[12].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[5].sku + "_" + CATALOG[18].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[5].sku + "_" + CATALOG[17].sku;
            		aListDBCheckInit.add(StrItemId);
    			}
            	else if( itemId.contains(CATALOG[6].sku) == true ) // 힐링 + 보호막 + 스토니 + 스페이드
    			{
        			String StrItemId = CATALOG[6].sku + "_" + CATALOG[15].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[6].sku + "_" + CATALOG[16].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[6].sku + "_" + CATALOG[18].sku;
            		aListDBCheckInit.add(StrItemId);
        			StrItemId = CATALOG[6].sku + "_" + CATALOG[17].sku;
            		aListDBCheckInit.add(StrItemId);
    			}
            	else
            	{
            		// Single items and armies are recorded under the incoming id as is, matching
            		// the row id that onPurchaseStateChange writes for them.
            		aListDBCheckInit.add(itemId);
            	}
            }
            
        }

        /**
         * For PURCHASED, each branch adds a fixed amount to the in-memory counts and then writes
         * one row per part. hp20 and shield20 each give 20. healshield gives 30 HP and 30 shield.
         * gdnspade and gdnstoney give 5 plus a guardian. package1 gives 10 HP and both guardians.
         * package2 gives 50 HP, 50 shield and both guardians. An army gives a single row with
         * quantity 1. Refunds and cancels zero the rows but do not lower the in-memory counts;
         * other states are ignored.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId, String itemId, long purchaseTime, String developerPayload) 
        {
 	 	
            if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
            	try
    			{
            		// Matching uses contains in CATALOG order, so an id holding "hp20" is treated
            		// as the single HP item even if it also contains another SKU.
            		if( itemId.contains(CATALOG[0].sku) == true ) // 힐링
        			{
            			int quantity = 20;
                		m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP += quantity;
            			UpdateDBPurchasedItemInfo(orderId, itemId, quantity, quantity, purchaseState.value());
                    	Log.i(TAG, "onPurchaseStateChange() orderId: " + orderId + "itemId: " + itemId + " " + purchaseState + " " + quantity );
        			}   		
        			else if( itemId.contains(CATALOG[1].sku) == true ) // 보호막
        			{
        				int quantity = 20;
        				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield += quantity;
            			UpdateDBPurchasedItemInfo(orderId, itemId, quantity, quantity, purchaseState.value());
                    	Log.i(TAG, "onPurchaseStateChange() orderId: " + orderId + "itemId: " + itemId + " " + purchaseState + " " + quantity );
        			}    
        			else if( itemId.contains(CATALOG[2].sku) == true ) // 힐링 + 보호막
        			{
        				String StrItemId = CATALOG[2].sku + "_" + CATALOG[13].sku;
        				int quantity =30; 
        				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			Log.i(TAG, "onPurchaseStateChange() orderId: " + orderId + "itemId: " + StrItemId + " " + purchaseState + " " + quantity );
        				StrItemId = CATALOG[2].sku + "_" + CATALOG[14].sku;
        				quantity =30;         				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
                    	Log.i(TAG, "onPurchaseStateChange() orderId: " + orderId + "itemId: " + StrItemId + " " + purchaseState + " " + quantity );
                    	// The plain "healshield" row is also stored with 30.
                    	// doInitializeOwnedItems counts nothing from it, but the shield pass of
                    	// doSaveOwnedItem includes it because its id contains "shield".
                    	StrItemId = CATALOG[2].sku;
                    	quantity =30;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			Log.i(TAG, "onPurchaseStateChange() orderId: " + orderId + "itemId: " + StrItemId + " " + purchaseState + " " + quantity );
        			}
        			else if( itemId.contains(CATALOG[3].sku) == true ) // 힐링 + 스페이드
        			{
        				String StrItemId = CATALOG[3].sku + "_" + CATALOG[10].sku;
        				// The HP part adds 5 to the in-memory count; the guardian part is stored
        				// with quantity 1 and handled through the GameData call below.
        				int quantity =5;         				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
        				StrItemId = CATALOG[3].sku + "_" + CATALOG[17].sku;
        				quantity =1;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
                    	
            			m_pDGData.Buy_Spade_Guardian();
        			}        			
        			else if( itemId.contains(CATALOG[4].sku) == true ) // 보호막 + 스토니
        			{
        				String StrItemId = CATALOG[4].sku + "_" + CATALOG[11].sku;
        				int quantity =5;         				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
        				StrItemId = CATALOG[4].sku + "_" + CATALOG[18].sku;
        				quantity =1;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
                    	
            			m_pDGData.Buy_Stoney_Guardian();
        			}
        			else if( itemId.contains(CATALOG[5].sku) == true ) // 힐링 + 스토니 + 스페이드
        			{
        				String StrItemId = CATALOG[5].sku + "_" + CATALOG[12].sku;
        				// The HP part is 10, and each guardian part is written before its GameData
        				// purchase call.
        				int quantity =10;         				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
        				StrItemId = CATALOG[5].sku + "_" + CATALOG[18].sku;
        				quantity =1;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			m_pDGData.Buy_Stoney_Guardian();
            			
        				StrItemId = CATALOG[5].sku + "_" + CATALOG[17].sku;
        				quantity =1;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			m_pDGData.Buy_Spade_Guardian();
        			}
        			else if( itemId.contains(CATALOG[6].sku) == true ) // 힐링 + 보호막 + 스토니 + 스페이드
        			{
        				String StrItemId = CATALOG[6].sku + "_" + CATALOG[15].sku;
        				// The only bundle that raises both counters, by 50 each, followed by both
        				// guardian parts.
        				int quantity =50;         				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_HP += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			
            			StrItemId = CATALOG[6].sku + "_" + CATALOG[16].sku;
        				quantity =50;         				
        				m_pDGData.m_ItemShopSelectInfo.nBuyItem_Shield += quantity;
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			
            			StrItemId = CATALOG[6].sku + "_" + CATALOG[18].sku;
        				quantity =1;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			m_pDGData.Buy_Stoney_Guardian();
            			
        				StrItemId = CATALOG[6].sku + "_" + CATALOG[17].sku;
        				quantity =1;         				
            			UpdateDBPurchasedItemInfo(orderId, StrItemId, quantity, quantity, purchaseState.value());
            			m_pDGData.Buy_Spade_Guardian();
        			}
        			else if( itemId.contains(CATALOG[7].sku) == true ) // 붉은 전갈 부대
        			{
        				// Armies are stored under the incoming item id with quantity 1; the flag
        				// rebuilt later by doInitializeOwnedItems depends only on the row's state.
        				int quantity = 1;
        				UpdateDBPurchasedItemInfo(orderId, itemId, quantity, quantity, purchaseState.value());
        				m_pDGData.Buy_Red_Scorpion_Army();
        			}
        			else if( itemId.contains(CATALOG[8].sku) == true ) // 애플 캐넌 부대
        			{
        				int quantity = 1;
        				UpdateDBPurchasedItemInfo(orderId, itemId, quantity, quantity, purchaseState.value());
        				m_pDGData.Buy_Apple_Cannoneer_Army();
        			}
        			else if( itemId.contains(CATALOG[9].sku) == true ) // 흑의 거북 부대
        			{
        				int quantity = 1;
        				UpdateDBPurchasedItemInfo(orderId, itemId, quantity, quantity, purchaseState.value());
        				m_pDGData.Buy_Black_Turtle_Army();
        			}        				    			    
        		}
        		catch (Exception e)
        		{
        			// A failure anywhere in a bundle is swallowed, leaving the parts already
        			// applied in memory and in the table.
        			;
        		}    
            }
            else if( ( purchaseState == Consts.PurchaseState.REFUNDED ) 
            		|| ( purchaseState == Consts.PurchaseState.CANCELED ) )
            {
            	
            	// Only package1 and package2 refunds zero their part rows. Other bundle refunds
            	// use the incoming id: "healshield" updates its plain row, while ids with no
            	// stored row are inserted with quantity 0 and the refund state.
            	if( itemId.contains(CATALOG[5].sku) == true ) // 힐링 + 스토니 + 스페이드
    			{
    				String StrItemId = CATALOG[5].sku + "_" + CATALOG[12].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());

            		StrItemId = CATALOG[5].sku + "_" + CATALOG[18].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());
            		
    				StrItemId = CATALOG[5].sku + "_" + CATALOG[17].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());
    			}
            	else if( itemId.contains(CATALOG[6].sku) == true ) // 힐링 + 보호막 + 스토니 + 스페이드
    			{
    				String StrItemId = CATALOG[6].sku + "_" + CATALOG[15].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());
            		StrItemId = CATALOG[6].sku + "_" + CATALOG[16].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());
            		StrItemId = CATALOG[6].sku + "_" + CATALOG[18].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());
            		StrItemId = CATALOG[6].sku + "_" + CATALOG[17].sku;            		
        			
            		UpdateDBRefundedItemInfo(orderId, StrItemId, 0, 0, purchaseState.value());
    			}
            	else
            	{
        			// Goes through the insert-or-update path, so an id with no stored row is
        			// inserted with quantity 0 and the refund or cancel state.
        			UpdateDBPurchasedItemInfo(orderId, itemId, 0, 0, purchaseState.value());
            	}
            	
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
        {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            
            // The counts are rebuilt from the table for every response code, before any popup is
            // chosen.
            initializeOwnedItems();
            
            if (responseCode == Consts.ResponseCode.RESULT_OK) 
            {
                Log.i(TAG, "purchase was successfully sent to server");
                
                if( m_pDGData != null )
                {
                	// Popup kind 7471 is set on success and 7470 on failure; a user cancel shows
                	// no popup.
                	m_pDGData.m_ItemShopSelectInfo.ItemShopPopUpKind = 7471;
                	m_pDGImage.Loading_ItemShop_PopUp_Image();
                	m_pDGData.m_ItemShopSelectInfo.bIsItemShopPopUpRun = true;        		
                }
                
            } 
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
            {
                Log.i(TAG, "user canceled purchase");
                
            } 
            else 
            {
                Log.i(TAG, "purchase failed");                
                
                if( m_pDGData != null && m_pDGImage != null )
                {
                	m_pDGData.m_ItemShopSelectInfo.ItemShopPopUpKind = 7470;
                	m_pDGImage.Loading_ItemShop_PopUp_Image();
                	m_pDGData.m_ItemShopSelectInfo.bIsItemShopPopUpRun = true;
                }                
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
        {

            // Only an OK response stores DB_INITIALIZED, so an error lets the next
            // onBillingSupported(true) ask for a restore again.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
            	Log.d(TAG, "completed RestoreTransactions request");
            	
            	SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();   
                // Runs after the flag is saved and cancels stored purchases not confirmed during
                // this restore, then clears the confirmed-id list.
                SyncCheckDatabase();
            } 
            else 
            {
            	Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }    
}
