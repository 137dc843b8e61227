/*
 * Exposes one shared bridge object that a Unity script calls to drive a MIGSClient, and that also
 * receives the client's delegate callbacks. init() picks a server environment from a number and
 * starts a LooperThread that builds the client on its own Android Looper. It then spins until that
 * thread reports the outcome through returnValue. Synchronous wrappers return an int status (0
 * success, 1 exception) or a string prefixed "0::" or "1::". Asynchronous wrappers first store a
 * Unity method name, and the matching callback sends "ordinal::value" to the game object given to
 * setObjectName, so setObjectName and init come first.
 */
package com.jaldatra.MIGSBridge;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.evtetec.migs.MIGSClient;
import com.evtetec.migs.MIGSClientDelegateProtocol;
import com.unity3d.player.UnityPlayer;

public class MIGSBridgeForUnity implements MIGSClientDelegateProtocol {

	/**
	 * The delegate callbacks forward through this shared instance rather than through this, so
	 * callback method names must be stored on it.
	 */
	public static MIGSBridgeForUnity instance = new MIGSBridgeForUnity();
	/**
	 * Thread whose Looper serves the current client; init keeps one thread and quits the other.
	 */
	LooperThread looperThread;
	protected Activity activity;
	/**
	 * Receiver of every UnitySendMessage in this class; null until setObjectName runs.
	 */
	protected String  unityCallbackGameObjectName;
	protected String  initCallbackMethodName;
	protected String getProfileCallbackMethodName;
	protected String updateProfileCallbackMethodName;
	protected String getLeaderboardCallbackMethodName;
	protected String getChallengesCallbackMethodName;
	/**
	 * Set by getRewardsBalance, consumeReward and consumeGift before their client call, so the
	 * later reply can find its target method.
	 */
	protected String getRewardCallbackMethodName;
	protected String consumeRewardCallbackMethodName;
	protected String consumeGiftCallbackMethodName;
	protected String getStoreCallbackMethodName;
	/**
	 * Assigned on the looper thread; it keeps its earlier value, null at first, when the
	 * constructor throws.
	 */
	protected MIGSClient client;
	// Written by the looper thread while init() spins on it
	public volatile int returnValue;
	
	/**
	 * The activity is later passed to emailCustomerSupport.
	 */
	public void setObjectName(Activity activity, String name) {
		this.activity = activity;
		unityCallbackGameObjectName = name;
	}

	
	/**
	 * env 3 selects Staging and 4 Production; 1 and every other value keep Development, e.g. env 2
	 * matches no case. Returns 0 when the client was built and 1 when its constructor threw.
	 */
	public int init(String appID, String rootFolder, int env, String appKey, String appVersion) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling init");
		MIGSClient.ServerEnvironment environment = MIGSClient.ServerEnvironment.Development;
		switch (env) {
		case 1:
			environment = MIGSClient.ServerEnvironment.Development;
			break;
		case 3:
			environment = MIGSClient.ServerEnvironment.Staging;
			break;
		case 4:
			environment = MIGSClient.ServerEnvironment.Production;
			break;
		}
		
		// -1 means no outcome yet; only the looper thread writes 0 or 1, which ends the wait
		// below.
		returnValue = -1;
		
		// Kept so that whichever thread is not used can have its looper quit once the outcome is
		// known.
		LooperThread earlierThread = looperThread;
		looperThread = new LooperThread(this, appID, rootFolder, environment, appKey, appVersion);
		looperThread.start();
		
		// Wait until the looper thread has created the client
		while (returnValue == -1) {
			   
		}
		
		// Only the thread of the client in use keeps looping, so that threads don't pile up.
		if (returnValue == 1) {
			// On failure the new thread stops and the earlier thread, possibly null, stays
			// current, since client was not reassigned.
			looperThread.looper.quit();
			looperThread = earlierThread;
		} else if (earlierThread != null) {
			// On success the new thread serves client, so the earlier thread's loop is ended.
			earlierThread.looper.quit();
		}
		
		return returnValue;
	}
	
	/**
	 * Exceptions, including a null client, are only printed; the caller gets no status.
	 */
	public void setLanguageCode(String code) {
		try {
			client.setLanguageCode(code);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFacebook(String id, String token) {
		try {
			client.setFacebookId(id, token);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * No try block here, so any exception reaches the caller.
	 */
	public String getCurrentUsersDMOId() {
		return client.getCurrentUsersDMOId();
	}

	public void fabricateDMOId(String val) {
		client.fabricateDMOId(val);
	}

	/**
	 * Success with payload P returns "0::P"; any exception returns "1::" with the empty payload.
	 */
	public String getProfile(String[] fields) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get profile");
		String result;
		String val = "";
		
		try {
			val = client.getProfile(fields);
			result = "0::";
		} catch (Exception e) {
			e.printStackTrace();
			result = "1::";
		}
		return result + val;
	}

	/**
	 * Returns 0 when the call returned and 1 when it threw.
	 */
	public int updateProfile(String fields) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling update profile");
		int result;
		
		try {
			client.updateProfile(fields);
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}
	
	public int resetProfile() {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling reset profile");
		int result;
		
		try {
			client.resetProfile();
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}

	public int flushProfile() {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling flush profile");
		int result;
	
		try {
			client.flushProfile();
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}
	
	/**
	 * ascending true maps to SortOrder.Ascending and false to Descending; the other arguments pass
	 * through unchanged.
	 */
	public String getLeaderboard(String[] fields, String sortField, boolean ascending, int entriesToReturn, int surroundingCount) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get leaderboard");
		String result;
		String val = "";
		
		try {
			val = client.getLeaderboard(fields, sortField, ascending ? MIGSClient.SortOrder.Ascending : MIGSClient.SortOrder.Descending, entriesToReturn, surroundingCount);
			result = "0::";
		} catch (Exception e) {
			e.printStackTrace();
			result = "1::";
		}
		return result + val;
	}

	public int emailSupport(String body) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling email customer support");
		int result;
		
		try {
			client.emailCustomerSupport(activity, body);
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}
	
	/**
	 * 0 only means the request did not throw; the balance arrives later through
	 * onGetRewardsBalance as "code::amount".
	 */
	public int getRewardsBalance(String callback) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get reward balance");
		getRewardCallbackMethodName = callback;
		int result;
		
		try {
			client.getRewardsBalance();
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}
	
	/**
	 * As with the balance, the result arrives later through onConsumeRewards.
	 */
	public int consumeReward(int amount, String callback) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling consume reward");
		consumeRewardCallbackMethodName = callback;
		int result;
		
		try {
			client.consumeRewards(amount);
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}
	
	public String getStoreItems(String category, boolean applyIncentives) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get store items");
		String result;
		String val = "";
		
		try {
			val = client.getStoreItems(category, applyIncentives);
			result = "0::";
		} catch (Exception e) {
			e.printStackTrace();
			result = "1::";
		}
		
		return result + val;
	}

	/**
	 * Same "0::" or "1::" prefix format as getStoreItems.
	 */
	public String getStoreItemsWithInternalID(String internalId) {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get store items with internal id");
		String result;
		String val = "";
		
		try {
			val = client.getStoreItem(internalId);
			result = "0::";
		} catch (Exception e) {
			e.printStackTrace();
			result = "1::";
		}
		
		return result + val;
	}
	
	public String getNews() {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get news");
		String result;
		String val = "";
		
		try {
			val = client.getNews();
			result = "0::";
		} catch (Exception e) {
			e.printStackTrace();
			result = "1::";
		}
		return result + val;
	}

	/**
	 * Starts as "1::", so an exception yields "1::" with no payload and no stack trace.
	 */
	public String getGifts() {
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling get gifts");
		String result = "1::";
		String val = "";
		try {
			val = client.getGifts();
			result = "0::";
		} catch (Exception e) {}
		return result + val;
	}
	
	/**
	 * Unlike the other asynchronous calls, the reply is sent here with NoError once
	 * client.consumeGift returns, e.g. index 2 sends "0::2"; on an exception nothing is sent and 1
	 * is returned.
	 */
	public int consumeGift(int index, String callback) {
		consumeGiftCallbackMethodName = callback;
		if (BuildConfig.DEBUG) Log.d("BHVRLib", "Calling consume gift");
		int result;

		try {
			client.consumeGift(index);
			
			onConsumeGift(MIGSErrorCode.NoError, index);
			
			result = 0;
		} catch (Exception e) {
			result = 1;
		}
		return result;
	}

	
	/**
	 * Ordinals act as the numeric codes: delegate callbacks index values() with the client's
	 * errorCode and replies send ordinal(), so NoError is 0 and the order must stay as it is.
	 */
	public enum MIGSErrorCode
	{
		NoError,
		InvalidFunctionParameters,	// Invalid function parameters
		MIGSSubDirError,			// MIGS sub-directory couldn't be created on the device's file system
		DeviceIDNotFound,			// Couldn't get the device's unique identifier
		NoDisneyMobileID,			// No Disney Mobile ID yet (needed in order to email customer support)
		MailComposerNotAvailable,	// Mail Composer is not available on this device (iOS)
		SendMailFail,				// Send mail failed
		NoCachedData,				// No cached data was available (informative error only. Non-fatal)
		InternalError,				// Internal error
		ConnectionError,			// Connection error (sent when attempting to get rewards or verify store receipts)
		DiskError,					// Disk error (couldn't read from or write to the local cache)
		InvalidJSON;				// Invalid JSON

		/**
		 * NoError matches no case and returns an empty string.
		 */
		public String toString() {
			String retVal = "";
			switch (this) {
			case InvalidFunctionParameters:
				retVal = "Invalid function parameters";
				break;
			case MIGSSubDirError:
				retVal = "MIGS sub-directory couldn't be created on the device's file system";
				break;
			case DeviceIDNotFound:
				retVal = "Couldn't get the device's unique identifier";
				break;
			case NoDisneyMobileID:
				retVal = "No Disney Mobile ID yet (needed in order to email customer support)";
				break;
			case MailComposerNotAvailable:
				retVal = "Mail Composer is not available on this device (iOS)";
				break;
			case SendMailFail:
				retVal = "Send mail failed";
				break;
			case NoCachedData:
				retVal = "No cached data was available (informative error only. Non-fatal)";
				break;
			case InternalError:
				retVal = "Internal error (please send the details to support@mail.example)";
				break;
			case ConnectionError:
				retVal = "Connection error (sent when attempting to get rewards or verify store receipts)";
				break;
			case DiskError:
				retVal = "Disk error (couldn't read from or write to the local cache)";
				break;
			case InvalidJSON:
				retVal = "Invalid JSON";
				break;
			}
			return retVal;
		}
	}

	/**
	 * Builds the client and then runs a message loop that keeps this thread alive until init quits
	 * it.
	 */
	class LooperThread extends Thread {
		  MIGSBridgeForUnity migsBridgeForUnity;
		  String gameID; 
		  String migsDirectoryPath;
		  MIGSClient.ServerEnvironment serverEnvironment;
		  String appKey; 
		  String appVersion;
		  Looper looper;

		  public LooperThread(MIGSBridgeForUnity migsBridgeForUnity, String gameID, String migsDirectoryPath, MIGSClient.ServerEnvironment serverEnvironment, String appKey, String appVersion){
		    this.migsBridgeForUnity = migsBridgeForUnity;
		    this.gameID = gameID;
		    this.migsDirectoryPath = migsDirectoryPath;
		    this.serverEnvironment = serverEnvironment;
		    this.appKey = appKey;
		    this.appVersion = appVersion;
		  }

		  public void run() {
		    // prepare must run before myLooper; looper is written before the volatile returnValue
		    // write, so init sees it once the wait ends.
		    Looper.prepare();
		    looper = Looper.myLooper();

		    try {
		    	 // Passes the bridge as the delegate and assigns the outer client field from this
		    	 // thread.
		    	 client = new MIGSClient(migsBridgeForUnity, migsDirectoryPath, gameID, serverEnvironment, appKey, appVersion, null);
		    	 migsBridgeForUnity.returnValue = 0;
		    }catch (Exception e) {
		    	e.printStackTrace();
		    	migsBridgeForUnity.returnValue = 1;
		    }

		    // Blocks here until looper.quit() is called from init.
		    Looper.loop();
		  }
		}
	
	/**
	 * For example, NoError with amount 50 sends "0::50" to the method stored by getRewardsBalance.
	 */
	void onGetRewardsBalance(MIGSErrorCode e, int amount) {
		UnityPlayer.UnitySendMessage(unityCallbackGameObjectName, getRewardCallbackMethodName, e.ordinal()+ "::" + amount);
	}
	
	void onConsumeRewards(MIGSErrorCode e,int amount) {
		UnityPlayer.UnitySendMessage(unityCallbackGameObjectName, consumeRewardCallbackMethodName, e.ordinal()+ "::" + amount);
	}
	
	void onConsumeGift(MIGSErrorCode e, int received) {
		UnityPlayer.UnitySendMessage(unityCallbackGameObjectName, consumeGiftCallbackMethodName, e.ordinal()+ "::" + received);
	}
	
	/**
	 * These delegate callbacks do nothing, so their results are not forwarded.
	 */
	public void onSetDisneyMobileId(String val) {}
	public void onPurchaseStoreProduct(String val, int errorCode) {}
	public void onRestoreStoreProduct(String val, int errorCode) {}
	public void onGetLeaderboard(String val, int errorCode) {}
	@Override
	public void onGetRewardsBalance(int val, int errorCode) {
		// errorCode indexes values(), so 0 means NoError; a code outside 0 to 11 throws
		// ArrayIndexOutOfBoundsException.
		MIGSErrorCode enumCode = MIGSErrorCode.values()[errorCode];
		MIGSBridgeForUnity.instance.onGetRewardsBalance(enumCode, val);
	}
	@Override
	public void onSetFacebookId(int errorCode) {}
	@Override
	public void onConsumeGift(int val, int errorCode) {}
	@Override
	public void onConsumeRewards(int val, int errorCode) {
		MIGSErrorCode enumCode = MIGSErrorCode.values()[errorCode];
		MIGSBridgeForUnity.instance.onConsumeRewards(enumCode, val);
	}
	 @Override
	 public String selectProfile(String localProfile, String remoteProfile) {
		 return remoteProfile;
	 }

}
