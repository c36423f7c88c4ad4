/*
 * Tracks in-app purchases for a game in a grouped secure store and keeps them in step with a
 * remote purchases service. Each recorded purchase raises a per-product count in two stored lists:
 * the full purchase history and the counts still to report. reportPurchases sends the pending
 * counts from a background RecordOperation, which subtracts whatever the server confirmed.
 * restoreProducts runs a RestoreOperation thread that merges server counts into the history.
 * Outcomes reach the single restore listener, the per-product purchase listeners and the dialogs
 * through posts to the main handler. Subclasses supply the store-specific purchase flow.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.eltanix.android.data.BFSGroupedSecureDataStore;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.overmind.BFSOvermindNetworkException;
import com.eltanix.android.overmind.BFSOvermindSecurityException;
import com.eltanix.android.overmind.BFSOvermindServerException;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BFSInAppPurchaseActivityAddon extends BFSActivityAddon {
	/**
	 * Store keys: PURCHASES_KEY holds the list of Product counts ever bought,
	 * PURCHASES_TO_REPORT_KEY holds the counts not yet confirmed by the server, and USER_KEY_KEY
	 * holds the user key the server returns.
	 */
	static private final String PURCHASES_KEY = "__d12";
	static private final String PURCHASES_TO_REPORT_KEY = "__b06";
	static private final String USER_KEY_KEY = "__k34";
	
	/**
	 * Dialog ids passed to the activity's showDialog and removeDialog, and built in
	 * onCreateDialog.
	 */
	static private final int RESTORING_DIALOG = 9000500;
	static private final int USER_ID_DIALOG= 9000501;
	static private final int RESTORE_SUCCESS = 9000502;
	static private final int RESTORE_FAILED = 9000503;
	static private final int PURCHASE_UNAVAILABLE = 9000504;
	static private final int PURCHASE_FAILED = 9000505;
	
	/**
	 * One pending listener per product id; the entry is removed once its outcome has been
	 * delivered.
	 */
	private HashMap<String, PurchaseListener> m_purchaseListeners = null;
	/**
	 * Non-null while a restore is in progress; only one restore can be accepted at a time.
	 */
	private RestoreListener m_restoreListener = null;
	
	/**
	 * Set by RecordOperation when any report request fails, so the next onResume reports again.
	 */
	private boolean m_lastReportFailed = false;
	private String m_userid = "";
	private String m_gameid = "";
	private BFSGroupedSecureDataStore m_store = null;
	/**
	 * Number of units newly gained by the last restore, which the success dialog shows.
	 */
	private int m_lastRestoreCount = 0;
	
	public BFSInAppPurchaseActivityAddon(Activity activity, String gameid)
	{
		super(activity);
		// Server requests identify the user by this device id, not by the stored user key.
		m_userid = BFSDeviceInfo.getDeviceUniqueIdentifier();
		m_gameid = gameid;
		
		m_purchaseListeners = new HashMap<String, PurchaseListener>();
	}
	
	@Override
	public AddonType getType()
	{
		return AddonType.InAppPurchase;
	}
	
	@Override
	public void onCreate()
	{
		// The store is created here, not in the constructor, so every method that touches m_store
		// needs onCreate to have run first.
		m_store = new BFSGroupedSecureDataStore(m_activity, "__a13");
	}
	
	@Override
	public void onStart()
	{
		// Each start resends any counts still pending from earlier sessions.
		reportPurchases();
	}
	
	@Override
	public void onResume()
	{
		// The flag is cleared before reporting, so a failure during this report sets it again.
		if (m_lastReportFailed)
		{
			m_lastReportFailed = false;
			reportPurchases();
		}
	}

    @Override 
    public Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;

        switch(id) {
        case RESTORING_DIALOG:
        	// Indeterminate progress dialog; productsRestored or productRestoreFailed removes it.
        	dialog = ProgressDialog.show(m_activity, "", "Restoring purchases...", true);
        	break;
        case USER_ID_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            
            // Shows the server-assigned user key, which is stored only after a restore or a report
            // has succeeded.
            builder.setTitle("Purchase Identifer")
                   .setMessage(String.format("This is your unique identifier: \n\n%s", m_store.readString(USER_KEY_KEY)))
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // removeDialog, rather than dismiss, makes the activity rebuild the
                           // dialog next time, so it shows the current key.
                           m_activity.removeDialog(USER_ID_DIALOG);
                       }
                   });
            dialog = builder.create();
            break;
        case RESTORE_SUCCESS:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(m_activity);
            
            // The count shown is the number of units gained by the last restore, not the total
            // owned.
            builder2.setTitle("Purchases Restored")
                   .setMessage(String.format("Restored %d purchases.\n\nID: %s", m_lastRestoreCount, m_store.readString(USER_KEY_KEY)))
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           m_activity.removeDialog(RESTORE_SUCCESS);
                       }
                   });
            dialog = builder2.create();
        	break;
        case RESTORE_FAILED:
            AlertDialog.Builder builder3 = new AlertDialog.Builder(m_activity);
            
            builder3.setTitle("Restore Error")
                   .setMessage("Unable to restore purchases. Please try again later.")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           m_activity.removeDialog(RESTORE_FAILED);
                       }
                   });
            dialog = builder3.create();
        	break;
        case PURCHASE_UNAVAILABLE:
            AlertDialog.Builder builderUnavailable = new AlertDialog.Builder(m_activity);
            
            builderUnavailable.setTitle("Purchasing Unavailable")
                   .setMessage("Purchasing is currently unavailable. Please try again later.")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           m_activity.removeDialog(RESTORE_FAILED);
                       }
                   });
            dialog = builderUnavailable.create();
        	break;
        case PURCHASE_FAILED:
            AlertDialog.Builder builderFailed = new AlertDialog.Builder(m_activity);
            
            builderFailed.setTitle("Purchase Error")
                   .setMessage("Purchase failed. Please try again later.")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           m_activity.removeDialog(RESTORE_FAILED);
                       }
                   });
            dialog = builderFailed.create();
        	break;
        }

        // Ids not handled in this switch give null.
        return dialog;
    }
    
    public abstract boolean canPurchase();
    
    public void showPurchaseFailedErrorDialog()
    {
    	m_activity.showDialog(PURCHASE_FAILED);
    }
    
    public void showPurchasingUnavailableErrorDialog()
    {
    	m_activity.showDialog(PURCHASE_UNAVAILABLE);
    }
	
	public abstract boolean purchaseProductWithId(String productId, boolean forceReport, PurchaseListener listener);
    
    public void showUserIdentifier()
    {
    	m_activity.showDialog(USER_ID_DIALOG);
    }
    
    /**
     * Returns false and does nothing while an earlier restore listener is still set. Otherwise it
     * shows the progress dialog and sends gameid and userid from a new thread. The result arrives
     * later through productsRestored or productRestoreFailed on the main handler.
     */
    public boolean restoreProducts(RestoreListener listener)
    {
    	BFSDebug.d("jengine", "BFSInAppPurchaseActivityAddon: Restoring prodcuts.");
    	boolean retVal = false;
    	
    	if (setRestoreListener(listener))
    	{
	    	retVal = true;
	    	m_activity.showDialog(RESTORING_DIALOG);
	    	
	    	HashMap<String, String> params = new HashMap<String, String>();
	    	params.put("gameid", m_gameid);
	    	params.put("userid", m_userid);
	    	
	    	new Thread(new RestoreOperation(params)).start();
    	}
    	
    	return retVal;
    }
    
    /**
     * Reads under m_store's lock, the same lock the background operations take.
     */
    protected Integer getIntProperty(String key)
    {
    	Integer retVal = null;
    	
    	synchronized (m_store) {
			 retVal = m_store.readInt(key);
    	}
		
    	return retVal;
    }
    
    /**
     * Flushes at once, so the value is persisted even if no later write flushes.
     */
    protected void setIntProperty(String key, Integer value)
    {
    	synchronized(m_store) {
    		m_store.writeInt(key, value);
    		m_store.flush();
    	}
    }
    
    /**
     * Returns the total units recorded for the product in the history list. Returns 0 when there
     * is no list or no entry for the product.
     */
    protected int getPurchaseCountForProduct(String productId)
	{
		@SuppressWarnings("unchecked")
		ArrayList<Product> purchases = (ArrayList<Product>)m_store.readObject(PURCHASES_KEY);
		
		if (purchases != null)
		{
			for (Product product : purchases)
			{
				if (product.m_id.equals(productId))
				{
					return product.m_count;
				}
			}
		}
		
		return 0;
	}
    
    /**
     * Returns false and keeps the existing listener if the product already has one pending. This
     * allows at most one unresolved purchase per product id.
     */
    protected boolean setPurchaseListenerForProduct(String productId, PurchaseListener listener)
    {
    	boolean retVal = true;
    	
    	if (m_purchaseListeners.containsKey(productId))
    	{
    		retVal = false;
    	}
    	else
    	{
    		m_purchaseListeners.put(productId, listener);
    	}
    	
    	return retVal;
    }
    
    /**
     * The callback runs on the main handler, and the listener is removed afterwards, which frees
     * the product id for another purchase. The map is checked on the calling thread and read again
     * inside the runnable.
     */
    protected void purchaseFailedForProduct(final String productId)
    {
    	if (m_purchaseListeners.containsKey(productId))
    	{
    		BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				public void run() {
					PurchaseListener listener = m_purchaseListeners.get(productId);
					listener.purchaseFailed(productId);
					m_purchaseListeners.remove(productId);
				}
        	});
    	}
    }
    
    protected void purchaseUnavailableForProduct(final String productId)
    {
    	if (m_purchaseListeners.containsKey(productId))
    	{
    		BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				public void run() {
					PurchaseListener listener = m_purchaseListeners.get(productId);
					listener.purchaseUnavailable(productId);
					m_purchaseListeners.remove(productId);
				}
        	});
    	}
    }
    
    protected void purchaseSuccessfulForProduct(final String productId)
    {
    	if (m_purchaseListeners.containsKey(productId))
    	{
    		BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				public void run() {
					PurchaseListener listener = m_purchaseListeners.get(productId);
					listener.purchaseSuccessful(productId);
					m_purchaseListeners.remove(productId);
				}
        	});
    	}
    }
    
    /**
     * Fails every pending purchase at once: it calls purchaseFailed for each product id, then
     * clears the map.
     */
    protected void allPurchasesFailed()
    {
    	if (m_purchaseListeners.size() > 0)
    	{
    		BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				public void run() {
					Set<String> keys = m_purchaseListeners.keySet();
					
				    for (String key : keys)
				    {
				    	PurchaseListener listener = m_purchaseListeners.get(key);
				    	listener.purchaseFailed(key);
				    }
				    
				    m_purchaseListeners.clear();
				}
        	});
    	}
    }
    
    /**
     * Uses the same single-slot rule as the purchase listeners: returns false while a restore
     * listener is still set.
     */
    protected boolean setRestoreListener(RestoreListener listener)
    {
    	boolean retVal = true;
    	
    	if (m_restoreListener != null)
    	{
    		retVal = false;
    	}
    	else
    	{
    		m_restoreListener = listener;
    	}
    	
    	return retVal;
    }
    
    protected void productsRestored(final ArrayList<String> productIds)
    {
    	// Set before posting, so the success dialog built in the runnable shows this restore's
    	// count.
    	m_lastRestoreCount = productIds.size();
    	
    	BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
			public void run() {
		    	// Clearing the listener after use is what lets restoreProducts accept the next
		    	// restore.
		    	if (m_restoreListener != null)
		    	{
		    		m_restoreListener.restoredProducts(productIds);
		    		m_restoreListener = null;
		    	}
		    	
		    	// The progress dialog is removed before the result dialog is shown.
		    	m_activity.removeDialog(RESTORING_DIALOG);
		    	m_activity.showDialog(RESTORE_SUCCESS);
			}
    	});
    }
    
    protected void productRestoreFailed()
    {
    	BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
			public void run() {
		    	if (m_restoreListener != null)
		    	{
		    		m_restoreListener.restoreFailed();
		    		m_restoreListener = null;
		    	}
		    	
		    	m_activity.removeDialog(RESTORING_DIALOG);
		    	m_activity.showDialog(RESTORE_FAILED);
			}
    	});
    }
    
    /**
     * Records one unit bought. Under the store lock it raises the product's count in both the
     * history list and the pending list, adding an entry with count 1 where none exists, then
     * flushes once and starts a report. For example, buying "gems" twice before any report
     * succeeds leaves a pending entry gems=2.
     */
    protected void recordPurchase(String productId)
    {
    	synchronized(m_store)
    	{
    		// First update the set of purchases for the restore functionality.
    		{
    			boolean found = false;
    			
    			@SuppressWarnings("unchecked")
    			ArrayList<Product> purchases = (ArrayList<Product>)m_store.readObject(PURCHASES_KEY);
    			
    			if (purchases == null)
    			{
    				purchases = new ArrayList<Product>();
    			}
    			
    			for (Product product : purchases)
    			{
    				if (product.m_id.equals(productId))
    				{
    					++product.m_count;
    					found = true;
    					break;
    				}
    			}
    			
    			if (!found)
    			{
    				purchases.add(new Product(productId, 1));
    			}
    			
    			m_store.writeObject(PURCHASES_KEY, purchases);
    		}
    		
    		// Next update the set of products that need to be reported.
    		{
    			boolean found = false;
    			
    			@SuppressWarnings("unchecked")
    			ArrayList<Product> to_report = (ArrayList<Product>)m_store.readObject(PURCHASES_TO_REPORT_KEY);
    			
    			if (to_report == null)
    			{
    				to_report = new ArrayList<Product>();
    			}
    			
    			for (Product product : to_report)
    			{
    				if (product.m_id.equals(productId))
    				{
    					++product.m_count;
    					found = true;
    					break;
    				}
    			}
    			
    			if (!found)
    			{
    				to_report.add(new Product(productId, 1));
    			}
    			
    			m_store.writeObject(PURCHASES_TO_REPORT_KEY, to_report);
    		}
    		
    		m_store.flush();
    	}
    	
    	// Called outside the lock; reportPurchases reads the pending list that was just written.
    	reportPurchases();
    }
    
    /**
     * Builds one parameter map per pending entry and starts a RecordOperation thread only when
     * there is at least one. Entries are never removed from the pending list, only lowered, so an
     * entry whose count has reached 0 is still sent with productcount 0.
     */
    protected void reportPurchases()
    {
		ArrayList<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
    	
		@SuppressWarnings("unchecked")
		ArrayList<Product> to_report = (ArrayList<Product>)m_store.readObject(PURCHASES_TO_REPORT_KEY);
		
		if (to_report != null)
		{
			for (Product product : to_report)
			{
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put("productid", product.m_id);
				// Sends the pending count as it stood when the list was read.
				params.put("productcount", Integer.toString(product.m_count));
				params.put("userid", m_userid);
				params.put("gameid", m_gameid);
				
				paramList.add(params);
			}
		}

		if (paramList.size() > 0)
		{
			new Thread(new RecordOperation(paramList)).start();
		}
    }
    
	/**
	 * Serializable so that lists of it can be stored with writeObject. Equality compares product
	 * ids only.
	 */
	private static class Product implements Serializable {
		/**
		 * A fixed serialVersionUID keeps lists stored earlier readable; changing it would make the
		 * stored lists fail to deserialize.
		 */
		private static final long serialVersionUID = 6760317483737861076L;
		
		public String m_id = null;
		public int m_count = 0;
		
		public Product(String id, int count)
		{
			m_id = id;
			m_count = count;
		}
		
		public boolean equals(Object object)
		{
			return (object instanceof Product) ? ((Product)object).m_id.equals(m_id) : false;
		}
	}
	
    /**
     * Runs on its own thread, started by restoreProducts.
     */
    private class RestoreOperation implements Runnable {
    	private Map<String, String> m_params = null;
    	
    	public RestoreOperation(Map<String, String> params)
    	{
    		m_params = params;
    	}

		public void run() {
			BFSOvermindSimpleRequest req = new BFSOvermindSimpleRequest("/purchases/restore");
			
			req.setParameters(m_params);
			
			try {
				BFSDebug.i("jengine", "BFSInAppPurchaseActivityAddon: Restoring purchases");
				JSONObject response = req.synchronousRequest();
				
				if (response != null)
				{
					ArrayList<String> restored = new ArrayList<String>();
					
					synchronized(m_store)
			    	{
		    			@SuppressWarnings("unchecked")
		    			ArrayList<Product> purchases = (ArrayList<Product>)m_store.readObject(PURCHASES_KEY);
		    			
		    			if (purchases == null)
		    			{
		    				purchases = new ArrayList<Product>();
		    			}
		    			
						JSONArray array = response.optJSONArray("products");
						
						if (array != null)
						{
							int length = array.length();
							
							for (int i = 0; i < length; ++i)
							{
								JSONObject object = array.optJSONObject(i);
								
								if (object != null)
								{
									boolean found = false;
									int difference = 0;
									String productid = object.optString("product");
									String countStr = object.optString("count");
									int count = 0;
									
									// A missing count counts as 0. A non-numeric count throws, and
									// the catch below turns that into a failed restore.
									if (countStr.length() > 0)
									{
										count = Integer.parseInt(countStr);
									}
									
									for (Product product : purchases)
			    					{
			    						if (product.m_id.equals(productid))
			    						{
			    							// The server count replaces the local count, and only
			    							// an increase counts as restored. For example, local 2
			    							// and server 5 gives difference 3 and count 5. Local 5
			    							// and server 3 gives difference 0, and the local count
			    							// drops to 3.
			    							difference = Math.max(0, count - product.m_count);
			    							product.m_count = count;
			    	    					found = true;
			    							break;
			    						}
			    					}
									
									if (!found)
									{
										// A product not yet known locally is added with the server
										// count, and all of that count counts as restored.
										purchases.add(new Product(productid, count));
										difference = count;
									}

									// Adds the product id once per gained unit, so the size of the
									// list is the number of units restored, not the number of
									// products.
									for (int j = 0; j < difference; ++j)
									{
										restored.add(productid);
									}
								}
							}
						}
						
		    			m_store.writeObject(PURCHASES_KEY, purchases);
						
						// Set the user identifier
						String userkey = response.optString("userkey");
						
						// Only a non-empty user key replaces the stored one.
						if ((userkey != null) && (userkey.length() > 0))
						{
							m_store.writeString(USER_KEY_KEY, userkey);
						}
						
	    		    	m_store.flush();
			    	}
					
					// Called outside the lock; it posts the listener callback and the dialogs to
					// the main thread.
					productsRestored(restored);
				}
			} catch (BFSOvermindNetworkException e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			} catch (BFSOvermindServerException e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			} catch (BFSOvermindSecurityException e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			} catch (Exception e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			}
		}
    }
		
    /**
     * Sends each pending entry as its own request, in list order, on this thread. A failure on one
     * entry is logged and flagged, and the loop goes on with the rest.
     */
    private class RecordOperation implements Runnable {
    	private ArrayList<Map<String, String>> m_paramList = null;
    	
    	public RecordOperation(ArrayList<Map<String, String>> paramList)
    	{
    		m_paramList = paramList;
    	}

		public void run() {
			for (Map<String, String> params : m_paramList)
			{
				BFSOvermindSimpleRequest req = new BFSOvermindSimpleRequest("/purchases/record");
				
				req.setParameters(params);
				
				try {
					String productid = params.get("productid");
					// The count that was sent is subtracted below on success, so purchases
					// recorded while the request was in flight stay pending. For example, 3 are
					// sent, a new purchase raises the entry to 4, and success leaves 1.
					int productcount = Integer.parseInt(params.get("productcount"));
					
					BFSDebug.i("jengine", String.format("BFSInAppPurchaseActivityAddon: Recording purchase: %s (%d)", productid, productcount));
					JSONObject response = req.synchronousRequest();
					
					if (response != null)
					{
						BFSDebug.i("jengine", String.format("BFSInAppPurchaseActivityAddon: Successfully recorded purchase (%s)", productid));
						
						synchronized (m_store) {
							@SuppressWarnings("unchecked")
			    			ArrayList<Product> to_report = (ArrayList<Product>)m_store.readObject(PURCHASES_TO_REPORT_KEY);
			    			
			    			if (to_report != null)
			    			{
			    				for (Product product : to_report)
			    				{
			    					if (product.m_id.equals(productid))
			    					{
			    						// Floored at 0, so the count never goes negative.
			    						product.m_count = Math.max(0, product.m_count - productcount);
			    						break;
			    					}
			    				}
			    				
			    				m_store.writeObject(PURCHASES_TO_REPORT_KEY, to_report);
			    			}
			    			
							// Set the user identifier
							String userkey = response.optString("userkey");
							
							if ((userkey != null) && (userkey.length() > 0))
							{
								m_store.writeString(USER_KEY_KEY, userkey);
							}
			    			
		    		    	m_store.flush();
						}
					}
				} catch (BFSOvermindNetworkException e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					// onResume reads this flag and starts another full report.
					m_lastReportFailed = true;
				} catch (BFSOvermindServerException e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					m_lastReportFailed = true;
				} catch (BFSOvermindSecurityException e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					m_lastReportFailed = true;
				} catch (Exception e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					m_lastReportFailed = true;
				}
			}
		}
    }
    
    /**
     * restoredProducts receives one id per restored unit, so an id repeats when several units of
     * it were restored.
     */
    public interface RestoreListener {
    	public void restoredProducts(ArrayList<String> productIds);
    	public void restoreFailed();
    }
    
    /**
     * Each accepted purchase gets exactly one of these callbacks, posted to the main handler.
     */
    public interface PurchaseListener {
    	public void purchaseSuccessful(String productId);
    	public void purchaseFailed(String productId);
    	public void purchaseUnavailable(String productId);
    }
}
