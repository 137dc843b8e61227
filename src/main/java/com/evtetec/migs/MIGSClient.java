package com.evtetec.migs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Html;

import com.evtetec.migs.purchasing.I_GlobalPurchaseHandler;
import com.evtetec.migs.purchasing.PurchaseHandler_Google;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the MIGS server. Public calls mostly return cached JSON from files in the MIGS
 * directory at once. They also start a server request whose response rewrites that cache and, for
 * some calls, reaches the delegate later. Errors are thrown as an Exception whose message is
 * "errorCode=N", with N one of the kErrorCode constants, or they are passed as a code to a
 * delegate callback.
 */
public class MIGSClient implements MIGSClientPurchaseDelegateProtocol {
  
  ///////////////////////////////////////////////////////////////////////////
  // Constants
  
  /**
   * Version of this SDK.
   */
  private static final String kVersionNumber = "0.9.10";
  
  /**
   * Date that this SDK version was produced.
   */
  private static final String kVersionDate = "(2013-07-18)";
  
  /**
   * A tag that is added to all log messages from the MIGS Android SDK.
   */
  public static final String kLogTag = "[MIGSClient "+kVersionNumber+"]";
  
  /**
   * The URL for the Development server.
   */
  private final String kDevelopmentServerUrl = "https://int.api.acme.example/dev/mobile/migs";
  
  /**
   * The authorization HTTP header for the Development server.
   */
  private final String kDevelopmentServerAuthHeader = "FD DEVELOPMENT_API_KEY:DEVELOPMENT_API_SECRET";
  
  /**
   * The URL for the QALoad server.
   */
  private final String kQALoadServerUrl = "https://int.api.acme.example/qa/mobile/migs";
  
  /**
   * The authorization HTTP header for the QALoad server.
   */
  private final String kQALoadServerAuthHeader = "FD QALOAD_API_KEY:QALOAD_API_SECRET";

  /**
   * The URL for the QAFunctional server.
   */
  private final String kQAFunctionalServerUrl = "https://int.api.acme.example/qafunc/mobile/migs/v1";
  
  /**
   * The authorization HTTP header for the QAFunctional server.
   */
  private final String kQAFunctionalServerAuthHeader = "FD QAFUNCTIONAL_API_KEY:QAFUNCTIONAL_API_SECRET";
  
  /**
   * The URL for the Staging server.
   */
  private final String kStagingServerUrl = "https://stage.api.acme.example/stage/mobile/migs";
  
  /**
   * The authorization HTTP header for the Staging server.
   */
  private final String kStagingServerAuthHeader = "FD STAGING_API_KEY:STAGING_API_SECRET";
  
  /**
   * The URL for the Production server.
   */
  private final String kProductionServerUrl = "https://api.acme.example/mobile/migs/v1";
  
  /**
   * The authorization HTTP header for the Production server.
   */
  private final String kProductionServerAuthHeader = "FD PRODUCTION_API_KEY:PRODUCTION_API_SECRET";
  
  /**
   * All URL's include the server version.
   */
  private final String kServerVersion = "v1";
  
  /**
   * Milliseconds in a second
   */
  private final int kMillisecondsPerSecond = 1000;
  
  /**
   * The number of seconds between profile syncs.
   */
  private final int kProfileSyncIntervalSeconds = 60;
  
  /**
   * How frequently we should sync with the App Store, in minutes.
   */
  private final int kAppStoreSyncIntervalMinutes = 60 * 12;
  
  /**
   * Seconds per minute
   */
  private final int kSecondsPerMinute = 60;
  
  /**
   * The timestamp format used on the server.
   */
  private final String kTimestampFormat = "yyyy-MM-dd HH:mm:ss";
  
  /**
   * The identifier of a Facebook-supplied ID, as used by the server.
   */
  private final String kExternalIdTypeFacebook = "facebook";
  
  /**
   * Possible server environments.
   */
  public static enum ServerEnvironment {
    /**
     * For development and bug fixing.
     */
    Development,
    
    /**
     * For QA testing of server performance.
     */
    QALoad,
    
    /**
     * For QA testing of client-server interactions.
     */
    QAFunctional,

    /**
     * For validating content updates and client builds.
     */
    Staging,
    
    /**
     * For the production version of the game.
     */
    Production
  };
  
  /**
   * Possible sort orders for getLeaderboard
   */
  public static enum SortOrder {
    Ascending,
    Descending
  };
  
  /**
   * There was no error.
   */
  public static final int kErrorCodeNoError = 0;
  
  /**
   * One of the parameters was invalid or missing.
   */
  public static final int kErrorCodeInvalidParameters = 1;
  
  /**
   * The directory provided to the MIGSClient constructor was not found on the device's file system.
   */
  public static final int kErrorCodeMIGSDirectoryNotFound = 2;
  
  /**
   * No device ID could be obtained for this device.
   */
  public static final int kErrorCodeNoMACAddress = 3;
  
  /**
   * No DMO ID has been set for the user yet.
   */
  public static final int kErrorCodeNoDisneyMobileId = 4;
  
  /**
   * The current device doesn't have the ability to send e-mail.
   */
  public static final int kErrorCodeMailComposerNotAvailable = 5;
  
  /**
   * There was an unknown error sending the e-mail message.
   */
  public static final int kErrorCodeSendMailFailed = 6;
  
  /**
   * There was no local data stored for a specific request.
   */
  public static final int kErrorCodeNoCachedData = 7;
  
  /**
   * There was some kind of error on the server.
   */
  public static final int kErrorCodeInternalError = 8;
  
  /**
   * The client couldn't reach the server.
   */
  public static final int kErrorCodeConnectionError = 9;
  
  /**
   * The client had an IO error.
   */
  public static final int kErrorCodeDiskError = 10;
  
  /**
   * A JSON string provided to the MIGSClient was invalid.
   */
  public static final int kErrorCodeInvalidJSON = 11;
  
  /**
   * In app purchase is not allowed.
   */
  public static final int kErrorCodeInAppPurchaseNotAllowed = 12;
  
  /**
   * The HTTP "Not Modified" response code.
   */
  private static final int kResponseCodeNotModified = 304;
  
  
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  // Enumerations

  private enum CallMode {
    InitLibrary,
    GetProfile,
    SetFacebookId,
    GetLeaderboard
  };
  
  /**
   * Records which request is waiting for notifyIAPAvailability.
   */
  private enum IAPAvailabilityAction {
    PurchaseAppStoreProduct,
    RestoreAppStorePurchases
  };
  
  
  //////////////////////////////////////////////////////////////////////////////
  // Classes
  
  /**
   * Used for the leaderboard sort.
   */
  public class LeaderboardEntryComparator implements Comparator<JSONObject> {
  
    /** The field in the JSONObject entries to sort on. */
    String mFieldToSortOn;
    
    /** The sort order. */
    SortOrder mSortOrder;
    
    /**
     * Initialize the comparator object.
     */
    public LeaderboardEntryComparator(String fieldToSortOn, SortOrder sortOrder) {
      mFieldToSortOn = fieldToSortOn;
      mSortOrder = sortOrder;
    }
    
    /**
     * The comparator method.
     */
    @Override
    public int compare(JSONObject o1, JSONObject o2) {
      // A value that can't be read as an int stays 0, so such entries sort as if they held 0. The
      // error is logged on every comparison that hits it.
      int value1 = 0;
      int value2 = 0;
      try {
        value1 = o1.getInt(mFieldToSortOn);
        value2 = o2.getInt(mFieldToSortOn);
      } catch (Exception e) {
        mLogger.error(kLogTag+" Leaderboard error: fieldToSortOn is non-numeric");
      }
      // Equal values must compare as equal to keep the comparator consistent.
      if (value1 == value2) return 0;
      // Ascending puts smaller values first. The branch below reverses it, so with Descending 10
      // sorts before 7.
      if (mSortOrder == SortOrder.Ascending) {
        if (value1 > value2) return 1;
        return -1;
      }
      if (value1 < value2) return 1;
      return -1;
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Private instance variables
  
  /**
   * Context used to start the customer support e-mail.
   */
  private Context mContext;

  /**
   * A logger object for internal SDK logging.
   */
  private Logger mLogger;
  
  /**
   * The delegate object allows the MIGSClient object to call functions on
   * the object that uses the SDK.
   */
  private MIGSClientDelegateProtocol mDelegate;
  
  /**
   * The top-level directory where all of the MIGS JSON cache files are stored.
   */
  private String mMIGSDirectory;
  
  /**
   * The DMO ID associated with the current user.
   */
  private String mDisneyMobileId;
  
  /**
   * The active user's Facebook ID
   */
  private String mFacebookId;
  
  /**
   * The Google in-app purchase key.
   */
  private String mGoogleIAPKey;

  /**
   * A String object that holds product ID after a purchase is initiated until
   * the SDK is ready to provide an active Store object to perform the action.
   */
  private String mPendingPurchaseItemId;
  
  /**
   * The ids of the Product Info for which the most recent request
   * for product data from the App Store has been initiated.
   */
  private ArrayList<String> mPendingProductInfoIds;
  
  /**
   * A Date object that specifies the time of the most recent data synchronization between the
   * App Store Billing Service and the MIGS Client SDK.
   */
  private Date mAppStoreSyncDate;
  
  /**
   * A Boolean value that indicates that the SDK requires a sync with the
   * store in order to ensure a complete set of up to date SKU definitions is available.
   */
  private boolean mNeedInitialAppStoreSync;
  
  /**
   * The URL of the MIGS server to use for SDK requests.
   */
  private String mServerUrl;
  
  /**
   * The HTTP authorization header to use for SDK requests.
   */
  private String mAuthHeader;
  
  /**
   * The game ID provided with the call to the MIGSClient constructor.
   */
  private String mGameId;
  
  /**
   * The device's unique ID
   */
  private String mDeviceId;
  
  /**
   * The private key for this game.
   */
  private String mPrivateKey;
  
  /**
   * The current version of the game's data.
   */
  private String mAppVersion;
  
  /**
   * The BCP 47 language code (language and region subtags) to use for server requests.
   */
  private String mLanguageCode;
  
  /**
   * Android timer that will enforce the profile sync interval.
   */
  private Timer mProfileSyncTimer;
  
  /**
   * Will be set to true when the timer elapses, and then set back to false
   * after a call to getProfile is made and the call to flushProfile is initiated.
   */
  private boolean mProfileSyncTimerHasElapsed;
  
  /**
   * Indicates the method currently able to accept purchases.
   */
  private I_GlobalPurchaseHandler mSkuPurchaseHandler;
  
  private IAPAvailabilityAction mIAPAvailabilityAction;
  
  /**
   * Indicates whether or not the MIGSClient can call out to the network.
   * This can be useful if a call needs to be made to the MIGSClient object
   * (for example, to access JSON-cached data), but a network call would be
   * undesirable at that time.  The default is true.
   */
  private boolean mCanUseNetwork;
  
  /**
   * Whether or not the SDK uses the store's sandbox.
   */
  private boolean mUseStoreSandbox;
  
  /**
   * A Handler object created on the constructing thread, passed to the
   * purchase handler.
   */
  private Handler mPurchaseHandler;
  
  /**
   * How frequently we should sync with the App Store, in minutes.
   */
  private int mAppStoreSyncIntervalMinutes;
  
  /**
   * Traffic reducer codes from server requests, stored here,
   * and used in the next request to the same URL.  The key
   * is the endpoint (such as "user/get-friends") and the
   * value is the traffic reducer code.
   */
  private HashMap<String, String> mTrafficReducerCodes;
  
  ///////////////////////////////////////////////////////////////////////////
  // Public methods
  
  /**
   * @param delegate
   *   The object that will receive messages from the MIGSClient object.
   * @param migsDirectoryPath
   *   Top-level directory for cache file storage for the MIGSClient object.
   * @param gameId
   *   The game's ID.
   * @param serverEnvironment
   *   Which environment to contact.
   * @param privateKey
   *   The private key for this game.
   * @param appVersion
   *   The current version of the game's data
   * @param deviceId
   *   An optional device ID.  Provide this object only if you need to use
   *   something besides the default device-supplied ID. 
   * @throws Exception 
   */
  public MIGSClient(MIGSClientDelegateProtocol delegate,
                    String migsDirectoryPath,
                    String gameId,
                    MIGSClient.ServerEnvironment serverEnvironment,
                    String privateKey,
                    String appVersion,
                    String googleIAPKey,
                    String deviceId) throws Exception {
    
    // Parameter checks don't stop at the first failure. Each problem is logged and overwrites
    // errorCode, so the exception carries the code of the last failed check and is thrown only
    // after all checks have run.
    int errorCode = kErrorCodeNoError;
    mLogger = LoggerFactory.getLogger(MIGSClient.class);
    mLogger.info(kLogTag+" Initializing version "+kVersionNumber+" "+kVersionDate);
    
    // Take the delegate parameter.
    if (delegate != null) {
      mDelegate = delegate;
    } else {
      mLogger.error(kLogTag+"  Initialization error: missing delegate parameter");
      errorCode = kErrorCodeInvalidParameters;
    }
    
    // Take the MIGS directory path.
    if (migsDirectoryPath != null) {
      mMIGSDirectory = migsDirectoryPath;
    } else {
      mLogger.error(kLogTag+" Initialization error: missing migsDirectoryPath parameter");      
      errorCode = kErrorCodeInvalidParameters;
    }
    
    // Take the game ID parameter.
    if (gameId != null) {
      mGameId = gameId;
    } else {
      mLogger.error(kLogTag+" Initialization error: missing gameId parameter");      
      errorCode = kErrorCodeInvalidParameters;
    }
    
    // Take the server environment parameter
    switch (serverEnvironment) {
      case Development:
        mServerUrl = kDevelopmentServerUrl+"/"+kServerVersion+"/";
        mAuthHeader = kDevelopmentServerAuthHeader;
        // The three test environments sync with the store every minute. Staging and Production use
        // kAppStoreSyncIntervalMinutes, 60 * 12 = 720 minutes, which is 12 hours. Only Development
        // uses the store sandbox.
        mAppStoreSyncIntervalMinutes = 1;
        mUseStoreSandbox = true;
        break;
      case QALoad:
        mServerUrl = kQALoadServerUrl+"/"+kServerVersion+"/";
        mAuthHeader = kQALoadServerAuthHeader;
        mAppStoreSyncIntervalMinutes = 1;
        mUseStoreSandbox = false;
        break;
      case QAFunctional:
        mServerUrl = kQAFunctionalServerUrl+"/"+kServerVersion+"/";
        mAuthHeader = kQAFunctionalServerAuthHeader;
        mAppStoreSyncIntervalMinutes = 1;
        mUseStoreSandbox = false;
        break;
      case Staging:
        mServerUrl = kStagingServerUrl+"/"+kServerVersion+"/";
        mAuthHeader = kStagingServerAuthHeader;
        mAppStoreSyncIntervalMinutes = kAppStoreSyncIntervalMinutes;
        mUseStoreSandbox = false;
        break;
      case Production:
        mServerUrl = kProductionServerUrl+"/"+kServerVersion+"/";
        mAuthHeader = kProductionServerAuthHeader;
        mAppStoreSyncIntervalMinutes = kAppStoreSyncIntervalMinutes;
        mUseStoreSandbox = false;
        break;
      default:
        mLogger.error(kLogTag+" Initialization error: serverEnvironment parameter is required");
        errorCode = kErrorCodeInvalidParameters;
        break;
    }
    // The migs.serverUrl system property, when set, replaces the environment's server URL.
    mServerUrl = System.getProperty("migs.serverUrl", mServerUrl);
    
    // Take the private key parameter
    if (privateKey != null) {
      mPrivateKey = privateKey;
    } else {
      mLogger.error(kLogTag+"  Initialization error: missing privateKey parameter");
      errorCode = kErrorCodeInvalidParameters;
    }

    // Take the app version parameter.
    if (appVersion != null) {
      // A null appVersion is accepted and left unset. Only a non-null value must pass
      // validateVersionString, for example "1", "1.2" or "1.2.34".
      if (MIGSUtils.validateVersionString(appVersion)) {
        mAppVersion = appVersion;
      } else {
        mLogger.error(kLogTag+" Initialization error: appVersion needs to be numeric (like '1' or '1.2' or '1.2.34')");
        errorCode = kErrorCodeInvalidParameters;
      }
    }
    
    // If there was no error for the parameters that have been checked so
    // far, then check to see that the migsDirectoryPath directory exists.
    if (errorCode == kErrorCodeNoError) {
      // The language defaults to en_US, and callers may change it later with setLanguageCode. This
      // block runs only when every earlier check passed, so mMIGSDirectory is non-null here.
      setLanguageCode("en_US");
      File migsDirectory = new File(mMIGSDirectory);
      // The directory must already exist, since it is never created here. factory_profile.json is
      // only made when the directory is found.
      if (migsDirectory.exists() && migsDirectory.isDirectory()) {
        // Create a file factory_profile.json in the MIGS directory, using
        // the profile.json file in the MIGS directory.
        _createFactoryProfileCacheFile();
      } else {
        mLogger.error(kLogTag+" Initialization error: MIGS directory does not exist");
        errorCode = kErrorCodeMIGSDirectoryNotFound;
      }
    }
    
    // If there was no error so far, initialize.
    if (errorCode == kErrorCodeNoError) {
      mCanUseNetwork = true;
      // new Handler() binds to the Looper of the constructing thread, so the constructor must run
      // on a thread that has one, normally the main thread.
      mPurchaseHandler = new Handler();
      
      // Starts the first 60-second sync period. Until the timer fires, getProfile and
      // updateProfile don't flush.
      _restartProfileSyncTimer();
      mTrafficReducerCodes = new HashMap<String, String>();
      
      // Get the DMO ID from data stored on the local device.
      String dmoIdKey = "DMOId";
      // A DMO ID cached in data.json is reused without a server call, and the delegate is told
      // about it synchronously, inside this constructor.
      String cachedDMOId = _readStringFromDataStorage(dmoIdKey);
      if (cachedDMOId != null) {
        mLogger.debug(kLogTag+" Found the DMOId in the local cache: '"+cachedDMOId+"'");
        boolean writeToLocalCache = false;
        // The ID was just read from data.json, so it isn't written back.
        _setDisneyMobileId(cachedDMOId, writeToLocalCache);
      } else {
        // No DMOId in the local cache, so we need to set one.  First,
        // we have to get a device ID.
        if (deviceId == null) {
          // A caller-supplied deviceId takes precedence. Otherwise the MD5-based ID from
          // _getDeviceId is used.
          deviceId = _getDeviceId();
        }
        if (deviceId != null) {
          mLogger.debug(kLogTag+" Didn't find the DMOId in the local cache, so request one from the server (with device ID '"+deviceId+"')");
          mDeviceId = deviceId;
          MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
          // The DMO ID arrives asynchronously. Until its response is handled, calls that need it
          // either throw with code 4 or skip their request and only log.
          _sendFindOrCreateDMOIdRequest(connection);
        } else {
          // Couldn't get a device ID.
          mLogger.error(kLogTag+" Initialization error: couldn't get the device's MAC address");
          // mDeviceId stays null, and the exception below aborts construction.
          errorCode = kErrorCodeNoMACAddress;
        }
      }
    } // ** end: if (errorCode == kErrorCodeNoError)
        
    if (errorCode != kErrorCodeNoError) {
      // The code is available only in the message text, for example "errorCode=2" when the
      // directory is missing.
      throw new Exception("errorCode="+errorCode);
    }
  } // ** end: MIGSClient
  
  public MIGSClient(MIGSClientDelegateProtocol delegate,
                    String migsDirectoryPath,
                    String gameId,
                    MIGSClient.ServerEnvironment serverEnvironment,
                    String privateKey,
                    String appVersion,
                    String googleIAPKey) throws Exception {
    // Same as the main constructor with deviceId null, so the device ID comes from _getDeviceId.
    this(delegate, migsDirectoryPath, gameId, serverEnvironment, privateKey, appVersion, googleIAPKey, null);
  }
  
  /**
   * The user's current DMO ID
   * @return
   *   Returns a String, or NULL
   */
  public String getCurrentUsersDMOId() {
    return mDisneyMobileId;
  }
  
  /**
   * Set the BCP 47 language code (language and region subtags) to use for server requests.
   * @param languageCode
   * Sets the language code.
   */
  public void setLanguageCode(String languageCode) throws Exception {
    int errorCode = kErrorCodeNoError;
    // Only null is rejected, and the string isn't checked against BCP 47.
    if (languageCode == null) {
      errorCode = kErrorCodeInvalidParameters;
    } else {
      mLanguageCode = languageCode;
    }
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }
  } // ** end: setLanguageCode
  
  /**
   * Start the process to associate a Facebook ID with a DMO ID
   * 
   * @param facebookId
   *   A Facebook ID number
   * @param authToken
   *   A Facebook authorization token
   * @throws Exception 
   */
  public boolean setFacebookId(String facebookId, String authToken) throws Exception {
    mLogger.debug(kLogTag+" setFacebookId");
    int errorCode = kErrorCodeNoError;
    boolean shouldExpectCallback = false;
    // A null ID throws with code 1. An empty ID, or the ID already saved, returns false without a
    // request, and no onSetFacebookId callback follows.
    if (facebookId == null) {
      errorCode = kErrorCodeInvalidParameters;
    } else {
      // If the passed value equals the previously saved value, then we do nothing.
      // However, if this is the first time setFacebookId is called, then we need
      // to trigger the state change logic in order to synchronize the facebookId
      // state with the server.
      if ((mFacebookId == null) || (!mFacebookId.equals(facebookId))) {
        // The Facebook ID has changed, so we need to call the
        // get-profile-with-external-id method to support cross-device
        // user merging.
        if (facebookId.length() > 0) {
          // true tells the caller that onSetFacebookId will be called once the server answers.
          shouldExpectCallback = true;
          
          // Perform the get-profile-with-external-id API request.
          // mFacebookId is only updated in the response handler. Calling again with the same ID
          // before that response arrives starts another request.
          _externalIdChangeDetected(kExternalIdTypeFacebook, facebookId, authToken);
        }
      }
    }
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }
    return shouldExpectCallback;
  } // ** end: setFacebookId

  
  /**
   * Suspends the purchase handler when the app is paused.
   */
  public void onPause() {
    // There is nothing to suspend until a purchase or restore call has created the handler.
    if (mSkuPurchaseHandler != null) {
      mSkuPurchaseHandler.GPH_Suspend_appPause();
    }
  }
  
  /**
   * Reactivates the purchase handler after <code>onPause</code>.
   */
  public void onResume() {
    if (mSkuPurchaseHandler != null) {
      mSkuPurchaseHandler.GPH_Activate_appResume();
    }
  }

  
  /**
   * Return the requested fields of the cached profile.  Throws if there is
   * no cached profile.  If the profile sync interval has elapsed, this also
   * calls flushProfile.
   * 
   * @return
   * @throws Exception
   */
  public String getProfile(String[] fieldNames) throws Exception {
    mLogger.debug(kLogTag+" getProfile");
    int errorCode = kErrorCodeNoError;
    String profileJSON = null;
    
    // fieldNames may be null to return the whole profile. Names absent from the profile are left
    // out of the result.
    String jsonString = _readStringFromFile("profile.json");
    if (jsonString != null) {
      profileJSON = _getFieldsFromJSONString(jsonString, fieldNames);
    } else {
      mLogger.error(kLogTag+" getProfile error: profile.json not found");
      errorCode = kErrorCodeNoCachedData;
    }
    
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }
    
    // The flush happens after the fields were read, so the returned JSON is the cache as it was
    // before this sync.
    if (mProfileSyncTimerHasElapsed == true) {
      // Call flushProfile.
      mLogger.debug(kLogTag+" mProfileSyncTimerHasElapsed == true");
      flushProfile();
    } else {
      mLogger.debug(kLogTag+" mProfileSyncTimerHasElapsed == false");
    }
    
    return profileJSON;
  } // end: getProfile
  
  /**
   * Requests to sync changes to the profile that have been made with a
   * call to updateProfile.
   */
  public void flushProfile() {
    mLogger.debug(kLogTag+" flushProfile");
    int errorCode = kErrorCodeNoError;
    // Without a DMO ID, or with network use disabled, this does nothing and throws nothing.
    // mProfileSyncTimerHasElapsed keeps its value, so the next getProfile or updateProfile tries
    // again.
    if (mDisneyMobileId == null) {
      errorCode = kErrorCodeNoDisneyMobileId;
    }
    
    // If a network call is allowed, and the user is logged in, then call
    // the get-profile API to ask for updates.
    if ((errorCode == kErrorCodeNoError) && (mCanUseNetwork == true)) {
      MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
      // The get-profile response merges server and local data and may start update-profile.
      _sendGetProfileRequest(connection);
      
      // Now that we're here, restart the timer so we don't
      // get called on again.
      _restartProfileSyncTimer();
    }
  } // end: flushProfile
  
  /** 
   * Reset the user profile.
   */
  public void resetProfile() {
    // Order matters. The factory copy replaces profile.json first, and then lastResetDate is
    // merged into it. The reset profile therefore carries a timestamp that _selectProfile prefers
    // over an older or missing one on the server.
    mLogger.debug(kLogTag+" resetProfile");
    
    // Replace profile.json with factory_profile.json, and
    // delete all 'friends_*.json' files in the MIGS directory.
    _restoreFactoryProfileCacheFile();
    
    // Save a reset timestamp into the profile, which the profile selection
    // logic uses to prefer the more recent profile.
    DateFormat df = new SimpleDateFormat(kTimestampFormat);
    // The timestamp is written in GMT with the server's pattern yyyy-MM-dd HH:mm:ss.
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    String dateStr = df.format(new Date());
    String jsonString = "{\"lastResetDate\":\""+dateStr+"\"}";
    
    // Write the profile file, and sync it to the server.
    mProfileSyncTimerHasElapsed = true;
    // The flag set just above makes updateProfile flush at once instead of waiting for the timer.
    // Any exception, such as a missing profile.json, is ignored here.
    try {
      updateProfile(jsonString);
    } catch (Exception e) {
    }
  } // end: resetProfile
  
  /**
   * Accept a JSON string whose top-level fields are merged into the profile
   * file in the local cache, and initiates an attempt to sync the information
   * with the server if the sync interval has elapsed.  Throws if the JSON is
   * invalid or no profile file exists in the local cache.
   */
  public void updateProfile(String newJSONString) throws Exception {
    mLogger.debug(kLogTag+" updateProfile: "+newJSONString);
    int errorCode = kErrorCodeNoError;
    
    // **Make sure that the string is parseable JSON
    JSONObject profileJSONObject = null;
    try {
      // The new JSON is checked before the cache is touched. Invalid input leaves profile.json
      // unchanged and throws with code 11.
      profileJSONObject = new JSONObject(newJSONString);
    } catch (Exception e) {
      mLogger.error(kLogTag+" updateProfile error: couldn't parse JSON string");
      errorCode = kErrorCodeInvalidJSON;
    }
    String cachedJSONString = null;
    
    // **Load the cached profile
    if (errorCode == kErrorCodeNoError) {
      cachedJSONString = _readStringFromFile("profile.json");
      if (cachedJSONString == null || profileJSONObject == null) {
        mLogger.error(kLogTag+" _parseGetProfileResponse error: couldn't find profile.json");
        errorCode = kErrorCodeNoCachedData;
      }
    }
    
    // **Merge the cached profile with the data we were passed.
    if (errorCode == kErrorCodeNoError) {
      // Merge the JSON with the values stored in the local file.
      cachedJSONString = _updateJSONWithJSON(cachedJSONString, newJSONString);
      // *Save the object to the local file.
      if (!_writeStringToFile("profile.json", cachedJSONString)) {
        // A failed write is only logged, and the method still returns normally.
        mLogger.error(kLogTag+" _parseGetProfileResponse error: couldn't write to profile.json");
      }
    }
    
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }
    
    if (mProfileSyncTimerHasElapsed == true) {
      // Call flushProfile.
      flushProfile();
    }
  } // end: updateProfile
  
  /**
   * Builds a leaderboard from the cached friends list and the user's cached
   * profile, sorted on the given field, and requests an updated friends list
   * from the server.
   */
  public String getLeaderboard(String[] fieldNames,
                               String fieldToSortOn,
                               SortOrder sortOrder,
                               int numEntriesToReturn,
                               int numEntriesAfterUser) throws Exception {
    mLogger.debug(kLogTag+" getLeaderboardWithFieldNames");
    int errorCode = kErrorCodeNoError;
    String fieldNamesStr = null;
    String leaderboardJSONString = null;
    JSONArray friendsArray = null;
    JSONObject userEntry = null;
    
    if (fieldToSortOn == null) {
      mLogger.error(kLogTag+" getLeaderboardWithFieldName error: fieldName parameter is missing");
      errorCode = kErrorCodeInvalidParameters;
    }
    // This also rejects a null sortOrder.
    if ((sortOrder != SortOrder.Ascending) && (sortOrder != SortOrder.Descending)) {
      mLogger.error(kLogTag+" getLeaderboardWithFieldName error: sortOrder parameter is missing");
      errorCode = kErrorCodeInvalidParameters;
    }
    // numEntriesToReturn must be at least 1. numEntriesAfterUser isn't checked here.
    if (numEntriesToReturn <= 0) {
      mLogger.error(kLogTag+" getLeaderboardWithFieldName error: numEntriesToReturn is missing");
      errorCode = kErrorCodeInvalidParameters;
    }
    if (mDisneyMobileId == null) {
      mLogger.error(kLogTag+" getLeaderboardWithFieldName error: No DMOId has been set");
      errorCode = kErrorCodeNoDisneyMobileId;
    }
    
    // ** Get the full collection of entries for the specified leaderboard.
    String profileJSONString = null;
    if (errorCode == kErrorCodeNoError) {
      // Convert the array of field names to a comma-separated string.
      fieldNamesStr = "";
      // fieldNames must not be null. The names are joined with commas and no spaces, so
      // {"score","name"} gives "score,name". That exact string, with fieldToSortOn, selects the
      // friends cache file and the ETag key, so the same names in another order use a separate
      // cache.
      for (int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex++) {
        fieldNamesStr += fieldNames[fieldIndex];
        if (fieldIndex < fieldNames.length-1) {
          fieldNamesStr += ",";
        }
      }
      
      // Load the friends cache file.
      friendsArray = _getFriendsArrayFromCache(fieldNamesStr, fieldToSortOn);
      // A missing friends cache isn't an error here. _getLeaderboard then returns null, so this
      // call returns null and the fresh result arrives only through onGetLeaderboard.
      if (friendsArray == null) {
        mLogger.debug(kLogTag+" getLeaderboardWithFieldName: couldn't load friends_*.json (OK)");
      }
    }
    
    // ** Load the current user's entry.
    if (errorCode == kErrorCodeNoError) {
      profileJSONString = _readStringFromFile("profile.json");
      if (profileJSONString == null) {
        mLogger.error(kLogTag+" getLeaderboardWithFieldName: couldn't load profile.json");
        errorCode = kErrorCodeNoCachedData;
      }
    }
    if (errorCode == kErrorCodeNoError) {
      userEntry = new JSONObject(profileJSONString);
      if (userEntry == null) {
        mLogger.error(kLogTag+" getLeaderboardWithFieldName: couldn't parse profile.json");
        errorCode = kErrorCodeInvalidJSON;
      }
    }
    
    if (errorCode == kErrorCodeNoError) {
      // ** Create and return the leaderboard array.
      leaderboardJSONString = _getLeaderboard(friendsArray, userEntry, fieldToSortOn, sortOrder, numEntriesToReturn, numEntriesAfterUser);
      
      // ** Call out to the server to request an updated version of the leaderboard.
      if (mCanUseNetwork == true) {
        MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
        HashMap<String, Object> attachedData = new HashMap<String, Object>();
        attachedData.put("leaderboardFieldsToReturn", fieldNamesStr);
        attachedData.put("leaderboardFieldToSortOn", fieldToSortOn);
        // These values travel with the connection so the response handler can rebuild the same
        // leaderboard and find the same cache file.
        attachedData.put("leaderboardSortOrder", sortOrder);
        attachedData.put("leaderboardNumEntriesToReturn", new Integer(numEntriesToReturn));
        attachedData.put("leaderboardNumEntriesAfterUser", new Integer(numEntriesAfterUser));
        connection.setAttachedData(attachedData);
        _sendGetFriendsRequest(connection);
      }
    } // ** end: if (errorCode == kErrorCodeNoError)
    
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }
    return leaderboardJSONString;
  } // end: getLeaderboard
  
  /**
   * Get an array of all store items for the requested category.  This
   * function also calls the server to update the local cache.
   */
  public String getStoreItems(String category, boolean applyIncentives) {
    mLogger.debug(kLogTag+" getStoreItemsInCategory");
    
    String storeItemsJSON = null;
    String jsonString = _readStringFromFile("store.json");
    if (jsonString != null) {
      // A null category returns the whole cached store.json unchanged. Otherwise only items whose
      // category matches exactly are returned. With no cache yet the result is null, and the
      // request below fills the cache for a later call.
      storeItemsJSON = _getStoreItemsFromJSONString(jsonString, category);
    } else {
      mLogger.debug(kLogTag+" getStoreItemsInCategory: no cache file (OK)");
    }
    
    if (mCanUseNetwork == true) {
      // Call the server for the full `store.json` file.
      MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
      // Without a DMO ID the store request is skipped and only logged.
      _sendGetStoreRequest(connection, applyIncentives);
    }
    
    return storeItemsJSON;
  } // end: getStoreItems
  
  /**
   * Like getStoreItems, but just uses the internalId of the item.
   * @param internalId
   * @return
   * @throws Exception 
   */
  public String getStoreItem(String internalId) throws Exception {
    mLogger.debug(kLogTag+" getStoreItemWithInternalId");
    
    String storeItemsJSON = null;
    int errorCode = kErrorCodeNoError;
    
    if (internalId == null) {
      errorCode = kErrorCodeInvalidParameters;
    }
    
    if (errorCode == kErrorCodeNoError) {
      String jsonString = _readStringFromFile("store.json");
      if (jsonString != null) {
        // Returns the first item whose internalId matches, or null.
        storeItemsJSON = _getStoreItemFromJSONString(jsonString, "internalId", internalId);
      } else {
        mLogger.debug(kLogTag+" getStoreItemWithInternalId: no cache file (OK)");
      }
      
      if (mCanUseNetwork == true) {
        // Call the server for the full `store.json` file.
        MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
        _sendGetStoreRequest(connection, true);
      }
    } // ** end: if (errorCode == kErrorCodeNoError)
    
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }
    
    return storeItemsJSON;
  } // end: getStoreItem
  
  /**
   * Requests the customer support e-mail address from the server, then
   * starts an e-mail to it with the given body and the user's DMO ID.
   * @throws Exception 
   */
  public void emailCustomerSupport(Context context, String additionalBodyHtml) throws Exception {
    int errorCode = kErrorCodeNoError;
    
    // If there's no MIGS ID set, set an error
    if (mDisneyMobileId == null) {
      mLogger.error(kLogTag+" emailCustomerSupport error: no DMOId has been set");
      errorCode = kErrorCodeNoDisneyMobileId;
    }
    
    // Take the parameter
    if (context != null) {
      // The context is kept in a field because the e-mail intent is started later, from the
      // response handler.
      mContext = context;
    } else {
      mLogger.error(kLogTag+" emailCustomerSupport error: missing context");
      errorCode = kErrorCodeInvalidParameters;
    }
    
    // Both checks run before throwing, so a missing context overrides the no-DMO-ID code.
    if (errorCode != kErrorCodeNoError) {
      throw new Exception("errorCode="+errorCode);
    }

    // ** Call out to the server to get the support E-Mail address.
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    HashMap<String, Object> attachedData = new HashMap<String, Object>();
    // The body may be null. The response handler then sends only the separator and the DMO ID.
    attachedData.put("bodyText", additionalBodyHtml);
    connection.setAttachedData(attachedData);
    _sendGetMiscConfigurationRequest(connection);
  } // end: emailCustomerSupport
  
  /**
   * Return the latest cached version of the news file.
   * @return
   * String object
   * @throws Exception 
   */
  public String getNews() throws Exception {
    mLogger.debug(kLogTag+" getNews");
    
    String newsJSON = null;
    // news.json is returned as stored, with no filtering. Unlike the store and gifts requests, the
    // news request doesn't need a DMO ID.
    String jsonString = _readStringFromFile("news.json");
    if (jsonString != null) {
      newsJSON = jsonString;
    } else {
      mLogger.debug(kLogTag+" getNews: no cache file (OK)");
    }
    
    if (mCanUseNetwork == true) {
      // Call the server for the full `news.json` file.
      MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
      _sendGetNewsRequest(connection);
    }

    return newsJSON;
  } // end: getNews

  /**
   * Return the latest cached version of the gifts file.
   * @return
   *   String object
   */
  public String getGifts() {
    mLogger.debug(kLogTag+" getGifts");
    
    String giftsJSON = null;
    String jsonString = _readStringFromFile("gifts.json");
    if (jsonString != null) {
      giftsJSON = jsonString;
    } else {
      mLogger.debug(kLogTag+" getGifts: no cache file (OK)");
    }
    
    if (mCanUseNetwork == true) {
      // ** Call the server for the full `gifts.json` file.
      MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
      _sendGetGiftsRequest(connection);
    }
    
    return giftsJSON;
  } // end: getGifts

  /**
   * Removes the requested gift from the player's account.  This call requires
   * a network connection.  The result is reported through the delegate's
   * <code>onConsumeGift</code>.
   * @param giftId
   * @throws Exception 
   */
  public void consumeGift(int giftId) throws Exception {
    mLogger.debug(kLogTag+" consumeGift");
    // Gift IDs must be positive, and 0 or less throws with code 1. This call, like the rewards
    // calls and emailCustomerSupport, ignores mCanUseNetwork.
    if (giftId <= 0) {
      throw new Exception("errorCode="+kErrorCodeInvalidParameters);
    }
    // ** Send the request
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    HashMap<String, Object> attachedData = new HashMap<String, Object>();
    attachedData.put("giftId", new Integer(giftId));
    connection.setAttachedData(attachedData);
    _sendConsumeGiftRequest(connection);
  } // end: consumeGift
  
  /**
   * Queries the server for the latest value of the user's reward balance.
   * The result is reported through the delegate's
   * <code>onGetRewardsBalance</code>.
   */
  public void getRewardsBalance() {
    // Without a DMO ID the request is skipped and only logged, and no onGetRewardsBalance callback
    // follows.
    mLogger.debug(kLogTag+" getRewardsBalance");
    // ** Send the request
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    _sendGetRewardRequest(connection);
  } // end: getRewardsBalance
  
  /**
   * Reduces the user's balance of reward currency by the amount provided.
   * This call requires a network connection.  The result is reported through
   * the delegate's <code>onConsumeRewards</code>.
   * @param amount
   */
  public void consumeRewards(int amount) {
    mLogger.debug(kLogTag+" consumeRewards");
    
    // ** Send the request
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    HashMap<String, Object> attachedData = new HashMap<String, Object>();
    // amount isn't validated here. It is sent as the server's "currency" parameter.
    attachedData.put("amount", new Integer(amount));
    connection.setAttachedData(attachedData);
    _sendConsumeRewardRequest(connection);
    
  } // end: consumeRewards
  
  /**
   * Requests in-app purchase availability, and purchases the store item
   * with the given internal ID once it is available.
   * @param activity
   * The Activity used to create the purchase handler.
   * @param internalId
   */
  public void purchaseAppStoreProduct(Activity activity, String internalId) {
    // Only the latest internalId is kept. A second call before availability is reported replaces
    // the first.
    mLogger.debug(kLogTag+" purchaseAppStoreProduct");
    
    // Record the passed parameter
    mPendingPurchaseItemId = internalId;
    // If we haven't created a purchase handler yet, do it.
    if (mSkuPurchaseHandler == null)
      mSkuPurchaseHandler = new PurchaseHandler_Google(activity, mPurchaseHandler, this);
    // The purchase handler is created once, with the first Activity passed in, and later Activity
    // arguments are not used. The action is recorded before asking for availability because
    // notifyIAPAvailability reads it to choose between purchase and restore.
    mIAPAvailabilityAction = IAPAvailabilityAction.PurchaseAppStoreProduct;
    mSkuPurchaseHandler.GPH_RequestAvailability();
    
    
  } // end: purchaseAppStoreProduct
  
  /**
   * Requests in-app purchase availability in order to restore previous
   * purchases.
   * @param activity
   * The Activity used to create the purchase handler.
   */
  public void restoreAppStorePurchases(Activity activity) {
    mLogger.debug(kLogTag+" restoreAppStorePurchases");
    
    // If we haven't created a purchase handler yet, do it.
    if (mSkuPurchaseHandler == null)
      mSkuPurchaseHandler = new PurchaseHandler_Google(activity, mPurchaseHandler, this);
    // Same availability flow as purchaseAppStoreProduct, with the restore action recorded instead.
    mIAPAvailabilityAction = IAPAvailabilityAction.RestoreAppStorePurchases;
    mSkuPurchaseHandler.GPH_RequestAvailability();
  } // end: restoreAppStorePurchases
  
  // Properties
  
  public boolean getCanUseNetwork() {
    return mCanUseNetwork;
  }
  
  /**
   * Determines whether or not the SDK is allowed to make network calls.
   * Change this value to true when it wouldn't be a problem to have network
   * traffic in the background, such as before a level loads.  This setting
   * defaults to true when the SDK initializes.
   * Also, setting canUseNetwork to true makes the next getProfile or
   * updateProfile call flush the profile.
   */
  public void setCanUseNetwork(boolean canUseNetwork) {
    mCanUseNetwork = canUseNetwork;
    
    // If we're turning network use on, then mark the sync interval as elapsed.
    if (mCanUseNetwork == true) {
      mProfileSyncTimerHasElapsed = true;
    }
  }
  
  /**
   * Resets the local profile and data storage, and requests a DMOId from the
   * server for a device ID derived from the given string.  Accepts the
   * following special values:
   *    random: use a random string
   *    deviceId: use the device-supplied ID
   * Any other value is used as-is.
   * @param profileNickname
   */
  public void fabricateDMOId(String profileNickname) {
    mLogger.debug(kLogTag+" fabricateDMOId");
    // The profile is reset and data.json, which holds the cached DMO ID, is deleted before the
    // request, so the old ID isn't picked up on the next launch.
    _restoreFactoryProfileCacheFile();
    _deleteDataStorageFile();
    // profileNickname must not be null. It is lower-cased first, so "Bob" and "bob" fabricate the
    // same ID, and "Random" or "DEVICEID" also select the special cases.
    String lowerNickname = profileNickname.toLowerCase();
    if (lowerNickname.equals("random")) {
      lowerNickname = MIGSUtils.getUUID();
    } else if (lowerNickname.equals("deviceid")) {
      lowerNickname = _getDeviceId();
    }
    
    // Fabricate a DMOId to associate with this string.
    mDeviceId = MIGSUtils.getMD5String(lowerNickname);
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    // The new DMO ID replaces the current one only when the response arrives. Until then the
    // previous ID stays in memory.
    _sendFindOrCreateDMOIdRequest(connection);
  } // end: fabricateDMOId
  
  ///////////////////////////////////////////////////////////////////////////
  // Private methods
  
  private void _purchaseAppStoreProduct(){

    // internalId is mapped to googleStoreId through the cached store.json. The store must have
    // been fetched with getStoreItems or getStoreItem before a purchase can start.
    String googleId = _getStoreItemGoogleIdFromInternalId(mPendingPurchaseItemId);
    
    if (googleId == null)
      mLogger.error(kLogTag+" _purchaseAppStoreProduct error: Couldn't get a Google product ID");
    else 
    {
      mLogger.error(kLogTag+" _purchaseAppStoreProduct:" + googleId);
      mSkuPurchaseHandler.GPH_RequestPurchase(googleId);
    }
  }
  
  private void _restoreAppStoreProducts(){
    mSkuPurchaseHandler.GPH_RequestPurchaseUpdate();
  }
  
  private String _getStoreItemGoogleIdFromInternalId(String internalId) {
    String returnValue = null;
    
    String jsonString = _readStringFromFile("store.json");
    if (jsonString != null) {
      String uniqueMapping = _getStoreItemFromJSONString(jsonString, "internalId", internalId);
      if (uniqueMapping != null) {
        try {
          JSONObject entry = new JSONObject(uniqueMapping);
          returnValue = entry.getString("googleStoreId");
        } catch (Exception e) {
          mLogger.error(kLogTag+" _getStoreItemGoogleIdFromInternalId error: couldn't parse local profile");
        }
      }
    } else {
      mLogger.debug(kLogTag+" getStoreItemsInCategory: no cache file");
    }
    return returnValue;
  } // _getStoreItemGoogleIdFromInternalId
  
  /**
   * Accept two JSON strings, and determine which to use.
   * @param localJSONString
   * @param serverJSONString
   * @return
   */
  private String _selectProfile(String localJSONString, String serverJSONString) {
    int errorCode = kErrorCodeNoError;
    JSONObject localJSONObject;
    JSONObject serverJSONObject;
    String localLastResetDateStr = null;
    String serverLastResetDateStr = null;
    
    // Make sure that both objects can be parsed.
    try {
      localJSONObject = new JSONObject(localJSONString);
      // Returns null when either string isn't valid JSON. Otherwise it picks by lastResetDate. A
      // side that has the date wins over a side that doesn't, and when both dates differ the later
      // one wins. In every other case the delegate's selectProfile decides: equal strings, neither
      // date set, or a date that doesn't parse.
      localLastResetDateStr = localJSONObject.optString("lastResetDate", null);
    } catch (Exception e) {
      mLogger.error(kLogTag+" _selectProfile error: couldn't parse local profile");
      errorCode = kErrorCodeInvalidJSON;
    }
    if (errorCode == kErrorCodeNoError) {
      try {
        serverJSONObject = new JSONObject(serverJSONString);
        serverLastResetDateStr = serverJSONObject.optString("lastResetDate", null);
      } catch (Exception e) {
        mLogger.error(kLogTag+" _selectProfile error: couldn't parse server profile");
        errorCode = kErrorCodeInvalidJSON;
      }
    }
    String profileToUse = null;
    if (errorCode == kErrorCodeNoError) {
      // If both `lastResetDate` values are defined and differ, use the more recent one.
      if ((localLastResetDateStr != null) && (serverLastResetDateStr != null)) {
        
        if (localLastResetDateStr.equals(serverLastResetDateStr) != true) {
          // The strings are unequal, so let's parse them as dates and choose the more recent one.
          try {
            DateFormat df = new SimpleDateFormat(kTimestampFormat);
            Date localDate = df.parse(localLastResetDateStr);
            Date serverDate = df.parse(serverLastResetDateStr);
            // compareTo is above 0 only when the local date is strictly later. Different strings
            // that parse to the same instant go to the server profile.
            if (localDate.compareTo(serverDate) > 0) {
              // Local date is later, so use it.
              profileToUse = localJSONString;
            } else {
              // Server date is later, so use it.
              profileToUse = serverJSONString;
            }
          } catch (Exception e) {
          }
        }
      } else if ((localLastResetDateStr != null) && (serverLastResetDateStr == null)) {
        // If the local value is defined and the server value is not,
        // then return the local JSON.
        profileToUse = localJSONString;
      } else if ((serverLastResetDateStr != null) && (localLastResetDateStr == null)) {
        // If the server value is defined and the local value is not,
        // then return the server JSON.
        profileToUse = serverJSONString;
      }
      
      // If neither condition matched, use the user-provided delegate to
      // resolve the conflict.
      if (profileToUse == null) {
        profileToUse = mDelegate.selectProfile(localJSONString, serverJSONString);
      }
    }
    
    return profileToUse;
  } // ** end: _selectProfile
  
  /**
   * Not implemented.
   */
  private void _sendAppStoreGetProductsRequest() {
    
  }
  

  /**
   * Looks through the entries in a JSON string and gets all the available items for the requested category.
   * @param jsonString
   * @param category
   * @return
   */
  private String _getStoreItemsFromJSONString(String jsonString, String category) {
    mLogger.debug(kLogTag+" _getStoreItemsFromJSONString");
    String storeItemsJSON = null;
    // With a category, the result is a new {"storeItems":[...]} holding only the matches, which is
    // {"storeItems":[]} when none match. The result is null when the file isn't valid JSON or has
    // no storeItems array.
    if (category != null) {
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(jsonString);
      } catch (Exception ex) {
      }
      if (jsonObject != null) {
        JSONArray storeItems = null;
        try {
          storeItems = jsonObject.getJSONArray("storeItems");
        } catch (Exception ex) {
          
        }
        if (storeItems != null) {
          // Filter the `storeItems` array for items that match the requested category.
          ArrayList<JSONObject> finalStoreItems = new ArrayList<JSONObject>();
          for (int storeItemIndex = 0; storeItemIndex < storeItems.length(); storeItemIndex++) {
            JSONObject storeItem = null;
            try {
              // An entry that isn't a JSON object fails the cast and is skipped.
              storeItem = (JSONObject)storeItems.get(storeItemIndex);
            } catch (Exception ex) {
            }
            if (storeItem != null) {
              String itemCategory = null;
              try {
                itemCategory = storeItem.getString("category");
              } catch (Exception ex) {
              }
              if (itemCategory != null) {
                if (itemCategory.equals(category) == true) {
                  finalStoreItems.add(storeItem);
                }
              }
            }
          } // end: for (int storeItemIndex = 0
          
          JSONObject finalJSONObject = new JSONObject();
          try {
            finalJSONObject.put("storeItems", new JSONArray(finalStoreItems));
          } catch (Exception ex) {
          }
          storeItemsJSON = finalJSONObject.toString();
        }
      }
    } else {
      storeItemsJSON = jsonString;
    }
    return storeItemsJSON;
  } // end: _getStoreItemsFromJSONString
  
  /**
   * Search through a JSON data string to find a store item.
   * @param jsonString
   * @param key
   * @param stringValue
   * @return
   */
  private String _getStoreItemFromJSONString(String jsonString, String key, String stringValue) {
    mLogger.debug(kLogTag+" _getStoreItemFromJSONString");
    String storeItemJSON = null;
    if ((key != null) && (stringValue != null)) {
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(jsonString);
      } catch (Exception ex) {
      }
      if (jsonObject != null) {
        JSONArray storeItems = null;
        try {
          storeItems = jsonObject.getJSONArray("storeItems");
        } catch (Exception ex) {
          
        }
        if (storeItems != null) {
          // Search through the `storeItems` array for the requested `key`/`stringValue` pair.
          for (int storeItemIndex = 0; storeItemIndex < storeItems.length(); storeItemIndex++) {
            JSONObject storeItem = null;
            try {
              storeItem = (JSONObject)storeItems.get(storeItemIndex);
            } catch (Exception ex) {
            }
            
            String itemStringValue = null;
            try {
              // A null storeItem from a failed cast throws here and is caught, so non-object
              // entries and items without the key are both skipped.
              itemStringValue = storeItem.getString(key);
            } catch (Exception ex) {
            }
            if (itemStringValue != null) {
              if (itemStringValue.equals(stringValue) == true) {
                storeItemJSON = storeItem.toString();
                break;
              }
            }
          } // end: for (int storeItemIndex = 0
        }
      }
    }
    return storeItemJSON;
  } // end: _getStoreItemFromJSONString
  
  private JSONArray _getFriendsArrayFromCache(String fieldNamesStr, String fieldToSortOn) {
    JSONArray friendsArray = null;
    int errorCode = kErrorCodeNoError;
    
    // Returns null both when the cache file is missing and when it doesn't parse.
    String friendsCacheFilename = _getFriendsCacheFilename(fieldNamesStr, fieldToSortOn);
    String friendsJSONString = _readStringFromFile(friendsCacheFilename);
    if (friendsJSONString == null) {
      mLogger.debug(kLogTag+" _getFriendsArrayFromCache: No friends cache file found (OK)");
      errorCode = kErrorCodeNoCachedData;
    }
    if (errorCode == kErrorCodeNoError) {
      try {
        friendsArray = new JSONArray(friendsJSONString);
      } catch (Exception e) {
        mLogger.error(kLogTag+" _getFriendsArrayFromCache error: couldn't parse friends cache file");
      }
    }
    
    return friendsArray;
  } // end: _getFriendsArrayFromCache
  
  private String _getFriendsParametersHash(String fieldNames, String fieldToSortOn) {
    // The key is the MD5 of the joined field names followed directly by the sort field, so
    // "score,name" and "score" hash "score,namescore". The same hash names the cache file
    // friends_<hash>.json and the ETag key user/get-friends_<hash>.
    String hashedValue = MIGSUtils.getMD5String(fieldNames+fieldToSortOn);
    return hashedValue;
  }
  
  private String _getFriendsCacheFilename(String fieldNames, String fieldToSortOn) {
    String hashedValue = _getFriendsParametersHash(fieldNames, fieldToSortOn);
    return "friends_"+hashedValue+".json";
  }

  
  /**
   * Send a query to the server to associate a Facebook ID with a DMO ID.
   * @param facebookId
   * @param authToken
   */
  private void _setFacebookId(String facebookId, String authToken) {
    mLogger.debug(kLogTag+" _setFacebookId ==> SERVER");
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    HashMap<String, Object> attachedData = new HashMap<String, Object>();
    attachedData.put("externalIdType", kExternalIdTypeFacebook);
    attachedData.put("externalId", facebookId);
    attachedData.put("extraData", authToken);
    connection.setAttachedData(attachedData);
    // extraData, the auth token, stays in attachedData but isn't sent. The assign-external-id
    // response handler passes it on to update-friends.
    _sendAssignExternalIdRequest(connection);
  } // * end: _setFacebookId
  

  /**
   * Restore the factory profile.json file and delete friends_*.json files.
   */
  private void _restoreFactoryProfileCacheFile() {
    String factoryProfilePath = mMIGSDirectory+"/factory_profile.json";
    String profilePath = mMIGSDirectory+"/profile.json";
    // factory_profile.json exists only if profile.json was present at some initialisation. The
    // copy overwrites profile.json.
    _copyFile(factoryProfilePath, profilePath);  
    
    File migsDirectory = new File(mMIGSDirectory);
    // Every friends_*.json cache is deleted, matching the names built by _getFriendsCacheFilename.
    for (File cacheFile : migsDirectory.listFiles()) {
      if (cacheFile.getName().startsWith("friends_")) {
        cacheFile.delete();
      }
    }
  } // ** END: _restoreFactoryProfileCacheFile
  
  /**
   * Delete the current list of key-value pairs that SDK persists to local storage.
   */
  private void _deleteDataStorageFile() {
    // data.json holds the key/value pairs written by _writeStringToDataStorage, including the
    // cached DMO ID.
    String dataFilePath = mMIGSDirectory+"/data.json";
    File dataFile = new File(dataFilePath);
    if (dataFile != null) {
      dataFile.delete();
    }
  } // ** end: _deleteDataStorageFile

  
  private boolean _requestSucceeded(JSONObject jsonObject) {
    boolean querySuccess = false;
    try {
      
      // querySuccess is read first. If a later field is missing, the exception is logged but the
      // querySuccess already read is still returned; only a missing querySuccess gives false. A
      // 304 answer still counts as a success.
      querySuccess = jsonObject.getBoolean("querySuccess");
      int responseCode = jsonObject.getInt("responseCode");
      boolean dataPresent = jsonObject.getBoolean("dataPresent");
      String message = jsonObject.getString("message");
      
      mLogger.debug(kLogTag+" \nquerySuccess="+querySuccess+"\nresponseCode="+responseCode+"\ndataPresent="+dataPresent+"\nmessage="+message);
      
    } catch (Exception ex) {
      mLogger.error(kLogTag+" _requestSucceeded exception "+ex);
    }
    return querySuccess;
  }
  
  private int _getResponseCode(JSONObject jsonObject) {
    int responseCode = 0;
    try {
      // Gives 0 when responseCode is absent. Callers compare it with 304
      // (kResponseCodeNotModified), read from the JSON body and not from the connection.
      responseCode = jsonObject.getInt("responseCode");
    } catch (Exception ignore) {
    }
    return responseCode;
  }
  
  private void _externalIdChangeDetected(String externalIdType, String externalId, String extraData) {
    // ** Perform the get-profile-with-external-id API and the callback
    // attachedData: externalIdType, externalId, extraData
    MIGSServerConnection connection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
    HashMap<String, Object> attachedData = new HashMap<String, Object>();
    attachedData.put("externalIdType", externalIdType);
    attachedData.put("externalId", externalId);
    attachedData.put("extraData", extraData);
    connection.setAttachedData(attachedData);
    // The auth token travels only in attachedData. The request itself sends the ID type and the
    // ID.
    _sendGetProfileWithExternalIdRequest(connection);
  } // _externalIdChangeDetected
  
  /**
   * Given the root JSONObject from a profile or get-profile-with-external-id
   * API response, grab the game-specific data.
   * @param jsonObject
   * @return
   */
  private JSONObject _getGameObjectFromJSON(JSONObject jsonObject) {
    JSONObject gameObject = null;
    try {
      JSONObject accountObject = jsonObject.getJSONObject("account");
      if (accountObject != null) {
        // Each game's profile lives under account.game_<gameId>, so gameId "42" gives "game_42".
        // Returns null when account or that key is missing.
        String gameKey = "game_"+mGameId;
        gameObject = accountObject.getJSONObject(gameKey);
      }
    } catch (Exception e) {
      mLogger.error(kLogTag+" _getGameObjectFromJSON error: Couldn't parse the 'account' object");
    }
    return gameObject;
  } // end: _getGameObjectFromJSON
  

  
  /**
   * Reads a value from a named key in the Data Storage file.
   * @param key
   */
  private String _readStringFromDataStorage(String key) {
    String value = null;
    String jsonString = _readStringFromFile("data.json");
    if (jsonString != null) {
      try {
        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing key makes getString throw. It is logged as a parse error and null is returned,
        // the same as when data.json is absent.
        value = jsonObject.getString(key);
      } catch (Exception ex) {
        mLogger.error(kLogTag+" _readStringFromDataStorage error: Couldn't parse data.json");
      }
    } else {
      mLogger.debug(kLogTag+" _readStringFromDataStorage: Couldn't read data.json (OK)");
    }
    return value;
  } // end: _readStringFromDataStorage
  

  /**
   * Writes a value to the local data storage file.
   * @param str
   * @param key
   */
  private void _writeStringToDataStorage(String str, String key) {
    String jsonString = _readStringFromFile("data.json");
    if (jsonString != null) {
      try {
        // Read-modify-write keeps the other keys in data.json. If the existing file doesn't parse,
        // nothing is written and the new value is lost.
        JSONObject updatedJSONObject = new JSONObject(jsonString);
        updatedJSONObject.put(key, str);
        _writeStringToFile("data.json", updatedJSONObject.toString());
      } catch (Exception ex) {
        mLogger.error(kLogTag+" _writeStringToDataStorage error: Couldn't parse data.json");
      }
    } else {
      // data.json does not exist, so let's create it.
      JSONObject jsonObject;
      try {
        jsonObject = new JSONObject();
        jsonObject.put(key, str);
        _writeStringToFile("data.json", jsonObject.toString());
      } catch (Exception ex) {
        mLogger.error(kLogTag+" _writeStringToDataStorage error: Couldn't parse JSON");
      }
    }
  } // * end: _writeStringToDataStorage
  
  /**
   * Sets the user's primary DMO ID and notifies the delegate.
   * @param newDisneyMobileId
   *  The DMOId
   * @param writeToLocalCache
   *  Whether to store the passed DMO ID value to the local cache.
   */
  private void _setDisneyMobileId(String newDisneyMobileId, boolean writeToLocalCache) {
    // The delegate is notified on every set, including from the constructor and from response
    // handlers.
    mDisneyMobileId = newDisneyMobileId;
    if (writeToLocalCache) {
      String dmoIdKey = "DMOId";
      _writeStringToDataStorage(mDisneyMobileId, dmoIdKey);
    }
    mDelegate.onSetDisneyMobileId(mDisneyMobileId);
  } // end: _setDisneyMobileId
  

  /**
   * Copies profile.json to factory_profile.json if the latter doesn't exist
   * yet, so the profile can later be reset.
   */
  private void _createFactoryProfileCacheFile() {
    String profilePath = mMIGSDirectory+"/profile.json";
    File profileFile = new File(profilePath);
    if (profileFile.exists()) {
      String factoryProfilePath = mMIGSDirectory+"/factory_profile.json";
      File factoryProfileFile = new File(factoryProfilePath);
      // An existing factory_profile.json is never overwritten. A reset therefore always returns to
      // the profile.json seen at the first initialisation where it existed.
      if (factoryProfileFile.exists() == false) {
        _copyFile(profilePath, factoryProfilePath);
      }
    } else {
      mLogger.error(kLogTag+" Initialization error: Couldn't create factory_profile.json because '"+profilePath+"' doesn't exist");
    }
  } // end: _createFactoryProfileCacheFile
  
  private void _copyFile(String sourcePath, String destPath) {
    try {
      File sourceFile = new File(sourcePath);
      File destFile = new File(destPath);

      // FileOutputStream truncates destPath before copying. Errors are only printed, so a missing
      // source leaves the destination unchanged and the caller isn't told.
      InputStream inStream = new FileInputStream(sourceFile);
      OutputStream outStream = new FileOutputStream(destFile);

      byte[] buffer = new byte[1024];

      int length;
      // copy the file content in bytes
      while ((length = inStream.read(buffer)) > 0) {
        outStream.write(buffer, 0, length);
      }
      inStream.close();
      outStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the mProfileSyncTimerHasElapsed to false and starts the timer.
   */
  private void _restartProfileSyncTimer() {
    // The flag is cleared before scheduling so another flush waits for the next fire, 1000 * 60 =
    // 60000 ms later. The Timer runs the task once, on its own background thread.
    mProfileSyncTimerHasElapsed = false;
    mProfileSyncTimer = new Timer();
    mProfileSyncTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        _handleProfileSyncTimer();
      }
    }, kMillisecondsPerSecond * kProfileSyncIntervalSeconds);
  } // end: _restartProfileSyncTimer
  
  /**
   * Handles the timer elapse event.
   */
  private void _handleProfileSyncTimer() {
    mLogger.debug(kLogTag+" Profile sync timer has fired");
    // This only sets the flag. The flush itself happens on the next getProfile or updateProfile
    // call.
    mProfileSyncTimerHasElapsed = true;
  } // end: _handleProfileSyncTimer
  
  /**
   * Combines and sorts all of the entries into a leaderboard object, then pulls
   * out the subset requested by the caller of getLeaderboard.
   * @param friendsArray
   * @param userEntry
   * @param fieldToSortOn
   * @param sortOrder
   * @param numEntriesToReturn
   * @param numEntriesAfterUser
   * @return
   */
  private String _getLeaderboard(JSONArray friendsArray,
                                 JSONObject userEntry,
                                 String fieldToSortOn,
                                 SortOrder sortOrder,
                                 int numEntriesToReturn,
                                 int numEntriesAfterUser) {
    mLogger.debug(kLogTag+" _getLeaderboard");
    String leaderboardJSONString = null;
    
    // Returns null when there is no friends array, even though the user's own entry is available.
    if (friendsArray != null) {
      // ** For each entry in the leaderboard, ensure that the leaderboardRank and leaderboardIsUser fields are set properly.
      ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
      try {
        for (int friendIndex = 0; friendIndex < friendsArray.length(); friendIndex++) {
          entries.add(friendsArray.getJSONObject(friendIndex));
        }
      } catch (Exception e) {
        
      }
      
      // userEntry joins the list by reference. The identity check entry == userEntry below depends
      // on that, so the user entry must stay the same object through the sort.
      entries.add(userEntry);
      try {
        // These fields are written into userEntry itself, so the caller's JSONObject changes as
        // well.
        userEntry.put("migsLeaderboardIsUser", 1);
      } catch (Exception e) {
        
      }
      
      if (mFacebookId != null) {
        try {
          userEntry.put("fbId", mFacebookId);
        } catch (Exception e) {
        }
      }
      
      // ** Sort the entire list by the requested value and requested sort order.
      Collections.sort(entries, new LeaderboardEntryComparator(fieldToSortOn, sortOrder));
      
      // ** Give each entry its rank
      int userRank = 0;
      // Ranks run from 1 to n in sorted order, and equal values never share a rank.
      // Collections.sort is stable, so ties keep list order, and friends stay ahead of the user,
      // who was added last. For example, descending scores 50 (friend), 50 (user), 40 rank 1, 2,
      // 3.
      for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
        
        // Determine the entry's rank.
        int rank = entryIndex+1;
        
        // Store the rank in migsLeaderboardRank
        JSONObject entry = entries.get(entryIndex);
        try {
          entry.put("migsLeaderboardRank", rank);
        } catch (Exception e) {
          
        }
        
        // Determine whether or not this entry is the user.
        if (entry == userEntry) {
          // This is the user, so save its rank and do not set migsLeaderboardIsUser.
          userRank = rank;
        } else {
          // This is not the user, so set migsLeaderboardIsUser to 'false'
          try {
            entry.put("migsLeaderboardIsUser", 0);
          } catch (Exception e) {
            
          }
        }
      } // end: for (int entryIndex = 0
      
      
      // ** Determine which range of entries to return.
      int startIndex = 0;
      int endIndex = 0;
      // When all entries fit within numEntriesToReturn, the whole sorted list is returned starting
      // at index 0.
      int finalCount = entries.size();
      if (finalCount > numEntriesToReturn) {
        finalCount = numEntriesToReturn;
        endIndex = userRank+numEntriesAfterUser;
        if (endIndex > entries.size()) {
          endIndex = entries.size();
        }
        startIndex = endIndex-numEntriesToReturn;
        if (startIndex < 0) {
          startIndex = 0;
        }
      }
      
      // ** Write out finalCount entries starting at startIndex
      JSONArray leaderboard = new JSONArray();
      int sourceEntryIndex = startIndex;
      for (int entryIndex = 0; entryIndex < finalCount; entryIndex++) {
        leaderboard.put(entries.get(sourceEntryIndex));
        sourceEntryIndex++;
      }
      JSONObject leaderboardJSON = new JSONObject();
      try {
        leaderboardJSON.put("leaderboard", leaderboard);
      } catch (Exception e) {
      }
      leaderboardJSONString = leaderboardJSON.toString();
    } else {
      mLogger.error(kLogTag+" ERROR: friendsArray is nil");
    }
    
    return leaderboardJSONString;
  } // ** end: _getLeaderboard
  
  /**
   * Accepts two JSON strings, and updates the root, top-level fields of
   * the first with the ones in the second.
   * @param jsonString
   * A String describing a JSON object
   * @param newDataStr
   * The new data, as a JSON string
   * @return
   * Returns a String or NULL
   */
  private String _updateJSONWithJSON(String jsonString, String newDataStr) {
    int errorCode = kErrorCodeNoError;
    String combinedJSONStr = null;
    
    if (jsonString != null) {
      try {
        JSONObject mainJSON = new JSONObject(jsonString);
        JSONObject newJSON = new JSONObject(newDataStr);
        
        if (errorCode == kErrorCodeNoError) {
          // Only top-level keys are merged. A nested object in newDataStr replaces the stored one
          // whole, so {"a":{"x":1}} updated with {"a":{"y":2}} becomes {"a":{"y":2}}. An explicit
          // JSON null is copied as JSONObject.NULL, not removed.
          Iterator<String> it = newJSON.keys();
          while (it.hasNext()) {
            // get key
            String key = it.next();
            Object fieldValue = newJSON.get(key);
            if (fieldValue != null) {
              mainJSON.put(key, fieldValue);
            }
          }
          combinedJSONStr = mainJSON.toString();
        }
      } catch (Exception ex) {
        // On any parse error the result is null.
        mLogger.error(kLogTag+" _updateJSONWithJSON error: "+ex);
      }
    } else {
      // There was no existing state for these parameters, so return the JSON we were passed.
      combinedJSONStr = newDataStr;
    }
    
    return combinedJSONStr;
  } // end: _updateJSONWithJSON
  
  /**
   * Parses a JSON string, and returns a JSON string containing only the fields named in `fieldNames`
   * (or all fields if `fieldNames` is null).
   * @param jsonString
   * @param fieldNames
   * @return
   */
  private String _getFieldsFromJSONString(String jsonString, String[] fieldNames) {
    String outputStr = null;
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(jsonString);
      JSONObject subsetJSON = jsonObject;

      if (fieldNames != null) {
        // Names missing from the profile are skipped in the copy, so asking only for unknown
        // fields gives {} instead of an error.
        subsetJSON = new JSONObject(jsonObject, fieldNames);        
      }
      
      outputStr = subsetJSON.toString();
    } catch (Exception ex) {
      mLogger.error(kLogTag+" _getFieldsFromJSONString error: "+ex);
    }
    return outputStr;
  } // end: _getFieldsFromJSONString

  
  /**
   * Reads a file and converts its contents into a string object.
   * @param filePath
   * @return
   * Returns a String
   */
  private String _readStringFromFile(String filePath) {
    String outputStr = null;
    try {
      // Paths are relative to the MIGS directory. Any failure, including a missing file, returns
      // null, which callers treat as no cached data. FileReader decodes with the platform default
      // charset.
      File file = new File(mMIGSDirectory+"/"+filePath);
      FileReader fileReader = new FileReader(file);
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      StringBuilder stringBuilder = new StringBuilder();
      int byteRead;
      while((byteRead=bufferedReader.read())!=-1){
        stringBuilder.append((char)byteRead);  
      }
      bufferedReader.close();
      fileReader.close();

      outputStr = stringBuilder.toString();
    } catch (Exception ex) {
      mLogger.debug(kLogTag+" _readStringFromFile error: "+ex);
    }
    return outputStr;
  } // end: _readStringFromFile

  
  /**
   * Write a string to the file system.
   * @param filePath
   * @param text
   * @return
   * Returns TRUE if successful
   */
  private boolean _writeStringToFile(String filePath, String text) {
    boolean result;
    try {
      File file = new File(mMIGSDirectory+"/"+filePath);
      // if file doesnt exists, then create it
      if (!file.exists()) {
        file.createNewFile();
      }
      // FileWriter replaces the previous contents. On failure this returns false and doesn't
      // throw.
      FileWriter fw = new FileWriter(file.getAbsoluteFile());
      BufferedWriter bw = new BufferedWriter(fw);
      bw.write(text);
      bw.close();
      result = true;
    } catch (Exception ex) {
      mLogger.error(kLogTag+" _writeStringToFile error: "+ex);
      result = false;
    }
    return result;
  } // end: _writeStringToFile
  
  /** Generate a unique, replicable device and application ID, if we can get one, and if not just return null.
   * @return
   */
  private String _getDeviceId() {
    String deviceId = null;
    String uid = Build.SERIAL;
    // Newer platforms give every app the same placeholder serial. A random ID stands in for it,
    // kept in device_id.txt in the MIGS directory so that this install always yields the same ID.
    if (Build.UNKNOWN.equals(uid)) {
      uid = _readStringFromFile("device_id.txt");
      if (uid == null) {
        uid = MIGSUtils.getUUID();
        _writeStringToFile("device_id.txt", uid);
      }
    }
    if (uid != null) {
      mLogger.debug(kLogTag+" _getDeviceId: "+uid);
      // The serial is hashed together with the suffix "_migs", so the raw serial isn't sent, and
      // the same device always yields the same ID.
      deviceId = MIGSUtils.getMD5String(uid + "_migs");
    } else {
      mLogger.error(kLogTag+" _getDeviceId error: couldn't get uid");
    }
    return deviceId;
  }
  
  /*============================================
   * 
   *   REQUESTS TO THE SERVER
   * 
   * ============================================ */
  
  private void _sendFindOrCreateDMOIdRequest(MIGSServerConnection connection) {
    mLogger.debug(kLogTag+" _sendFindOrCreateDMOIdRequest");
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("gameId", mGameId);
    parameters.put("deviceId", mDeviceId);
    // mDeviceId must be set before this call, since it is the value sent as deviceId.
    String url = mServerUrl+"user/find-or-create-dmoid";
    MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
      @Override
      public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
        _parseFindOrCreateDMOIdResponse(connection, responseJSONObject);
      }
    };
    connection.setUrl(url);
    connection.setParameters(parameters);
    connection.setCallbackInterface(callbackInterface);
    connection.start();
  } // ** end: _sendFindOrCreateDMOIdRequest
  
  private void _sendGetProfileRequest(MIGSServerConnection connection) {

    mLogger.debug(kLogTag+" _sendGetProfileRequest");
    if (mDisneyMobileId != null) {
      String url = mServerUrl+"user/get-profile";
      String trafficReducerCode = mTrafficReducerCodes.get("user/get-profile");
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("gameId", mGameId);
      parameters.put("DMOId", mDisneyMobileId);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseGetProfileResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setTrafficReducerCode(trafficReducerCode);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendGetProfileRequest error: No Acme Mobile ID");
    }
  } // end: _sendGetProfileRequest
  
  /**
   * Calls the get-profile-with-external-id API.  attachedData includes the
   * following fields: externalIdType, externalId.
   * @param connection
   */
  private void _sendGetProfileWithExternalIdRequest(MIGSServerConnection connection) {
    // attachedData comes from _externalIdChangeDetected. Without it nothing is sent, and no
    // onSetFacebookId callback follows.
    HashMap<String, Object> attachedData = connection.getAttachedData();
    if (attachedData != null) {
      
      String externalIdType = (String)attachedData.get("externalIdType");
      String externalId = (String)attachedData.get("externalId");
      
      // ** Call the user/get-profile-with-external-id API.
      String url = mServerUrl+"user/get-profile-with-external-id";
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("gameId", mGameId);
      parameters.put("external_id_type", externalIdType);
      parameters.put("external_id", externalId);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseGetProfileWithExternalIdResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendGetProfileWithExternalIdRequest error: no attached data");
    }
  } // end: _sendGetProfileWithExternalIdRequest
  
  /**
   * Calls the update-profile API.
   * @param connection
   */
  private void _sendUpdateProfileRequest(MIGSServerConnection connection) {
    // Read in the cached profile file.
    String jsonString = _readStringFromFile("profile.json");
    if (jsonString != null) {
      if (mDisneyMobileId != null) {
        String url = mServerUrl+"user/update-profile";
        JSONObject jsonObject = null;
        try {
          jsonObject = new JSONObject(jsonString);
        } catch (Exception ex) {
          mLogger.error(kLogTag+" _sendUpdateProfileRequest error: couldn't parse JSON");
        }
        if (jsonObject != null) {
          HashMap<String, Object> parameters = new HashMap<String, Object>();
          parameters.put("gameId", mGameId);
          parameters.put("DMOId", mDisneyMobileId);
          parameters.put("gameFields", jsonObject);
          MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
            @Override
            public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
              _parseUpdateProfileResponse(connection, responseJSONObject);
            }
          };
          connection.setUrl(url);
          connection.setParameters(parameters);
          connection.setCallbackInterface(callbackInterface);
          connection.start();
        }
      } else {
        mLogger.error(kLogTag+" _sendUpdateProfileRequest error: No Acme Mobile ID");
      }
    }
  } // end: _sendUpdateProfileRequest
  
  private void _sendGetFriendsRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      HashMap<String, Object> attachedData = connection.getAttachedData();
      // attachedData must hold the leaderboard values set by getLeaderboard.
      String leaderboardFieldsToReturn = (String)attachedData.get("leaderboardFieldsToReturn");
      String leaderboardFieldToSortOn = (String)attachedData.get("leaderboardFieldToSortOn");
      SortOrder leaderboardSortOrder = (SortOrder)attachedData.get("leaderboardSortOrder");
      
      String url = mServerUrl+"user/get-friends";
      String trafficReducerHashStr = _getFriendsParametersHash(leaderboardFieldsToReturn, leaderboardFieldToSortOn);
      String trafficReducerKey = "user/get-friends_"+trafficReducerHashStr;
      // get-friends ETags are stored per parameter hash, so each field and sort combination keeps
      // its own 304 state.
      String trafficReducerCode = mTrafficReducerCodes.get(trafficReducerKey);
      
      // Any order other than Descending is sent as "asc".
      String sortOrderStr = "asc";
      if (leaderboardSortOrder == SortOrder.Descending) {
        sortOrderStr = "desc";
      }
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("gameId", mGameId);
      parameters.put("DMOId", mDisneyMobileId);
      parameters.put("friendFields", leaderboardFieldsToReturn);
      parameters.put("sortBy", leaderboardFieldToSortOn);
      parameters.put("sortDirection", sortOrderStr);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseGetFriendsResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setTrafficReducerCode(trafficReducerCode);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendGetFriendsRequest error: No Acme Mobile ID");
    }
    
  } // end: _sendGetFriendsRequest
  
  private void _sendGetStoreRequest(MIGSServerConnection connection, boolean applyIncentives) {
    if (mDisneyMobileId != null) {
      String url = mServerUrl+"store";
      // The ETag saved by _parseGetStoreResponse is sent back. When the server answers 304, the
      // cached store.json is kept as it is.
      String trafficReducerCode = mTrafficReducerCodes.get("store");
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("gameId", mGameId);
      parameters.put("DMOId", mDisneyMobileId);
      parameters.put("lang", mLanguageCode);
      parameters.put("applyIncentives", applyIncentives);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseGetStoreResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setTrafficReducerCode(trafficReducerCode);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendGetStoreRequest error: No Acme Mobile ID");
    }
  } // end: _sendGetStoreRequest
  
  /**
   * This request needs no DMO ID.
   */
  private void _sendGetNewsRequest(MIGSServerConnection connection) {
    String url = mServerUrl+"game/get-news";
    String trafficReducerCode = mTrafficReducerCodes.get("game/get-news");
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("gameId", mGameId);
    parameters.put("lang", mLanguageCode);
    MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
      @Override
      public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
        _parseGetNewsResponse(connection, responseJSONObject);
      }
    };
    connection.setUrl(url);
    connection.setTrafficReducerCode(trafficReducerCode);
    connection.setParameters(parameters);
    connection.setCallbackInterface(callbackInterface);
    connection.start();
  } // end: _sendGetNewsRequest

  private void _sendGetGiftsRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      String url = mServerUrl+"gift/get-gifts";
      String trafficReducerCode = mTrafficReducerCodes.get("gift/get-gifts");
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("gameId", mGameId);
      parameters.put("lang", mLanguageCode);
      parameters.put("DMOId", mDisneyMobileId);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseGetGiftsResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setTrafficReducerCode(trafficReducerCode);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendGetGiftsRequest error: No Acme Mobile ID");
    }
  } // end: _sendGetGiftsRequest
  private void _sendConsumeGiftRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      HashMap<String, Object> attachedData = connection.getAttachedData();
      if (attachedData != null) {
        Integer giftId = (Integer)attachedData.get("giftId");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // attachedData must hold giftId, as set by consumeGift.
        parameters.put("giftId", giftId.intValue());
        parameters.put("DMOId", mDisneyMobileId);
        String url = mServerUrl+"gift/consume-gift";
        MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
          @Override
          public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
            _parseConsumeGiftResponse(connection, responseJSONObject);
          }
        };
        connection.setUrl(url);
        connection.setParameters(parameters);
        connection.setCallbackInterface(callbackInterface);
        connection.start();
      }
    } else {
      mLogger.error(kLogTag+" _sendConsumeGiftRequest error: No Acme Mobile ID");
    }
  } // end: _sendConsumeGiftRequest
  private void _sendUpdateFriendsRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      HashMap<String, Object> attachedData = connection.getAttachedData();
      if (attachedData != null) {
        
        // fbAuth is the auth token that came from extraData.
        String fbAuth = (String)attachedData.get("fbAuth");
        
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("DMOId", mDisneyMobileId);
        parameters.put("fbAuth", fbAuth);
        String url = mServerUrl+"user/update-friends";
        MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
          @Override
          public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
            _parseUpdateFriendsResponse(connection, responseJSONObject);
          }
        };
        connection.setUrl(url);
        connection.setParameters(parameters);
        connection.setCallbackInterface(callbackInterface);
        connection.start();
      }
    } else {
      mLogger.error(kLogTag+" _sendUpdateFriendsRequest error: No Acme Mobile ID");
    }
  } // end: _sendUpdateFriendsRequest
  
  /**
   * Associate an external ID with a DMO ID.
   * attachedData includes the following parameters: externalIdType, externalId
   * @param connection
   */
  private void _sendAssignExternalIdRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      
      HashMap<String, Object> attachedData = connection.getAttachedData();
      // attachedData is set by _setFacebookId.
      String newExternalIdType = (String)attachedData.get("externalIdType");
      String newExternalId = (String)attachedData.get("externalId");
      
      String url = mServerUrl+"user/assign-external-id";
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("DMOId", mDisneyMobileId);
      parameters.put("external_id_type", newExternalIdType);
      parameters.put("external_id", newExternalId);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseAssignExternalIdResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendAssignExternalIdRequest error: No Acme Mobile ID");
    }
  } // end: _sendAssignExternalIdRequest
  
  /**
   * Calls the get-reward API.
   * @param connection
   */
  private void _sendGetRewardRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      String url = mServerUrl+"offer-reward/get-reward";
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("DMOId", mDisneyMobileId);
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseGetRewardResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendGetRewardRequest error: No Acme Mobile ID");
    }
  } // end: _sendGetRewardRequest
  /**
   * Calls the consume-reward API.
   * @param connection
   */
  private void _sendConsumeRewardRequest(MIGSServerConnection connection) {
    if (mDisneyMobileId != null) {
      // attachedData must hold "amount", as set by consumeRewards.
      Integer amount = (Integer)connection.getAttachedData().get("amount");
      String url = mServerUrl+"offer-reward/consume-reward";
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("DMOId", mDisneyMobileId);
      parameters.put("currency", amount.intValue());
      MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
        @Override
        public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
          _parseConsumeRewardResponse(connection, responseJSONObject);
        }
      };
      connection.setUrl(url);
      connection.setParameters(parameters);
      connection.setCallbackInterface(callbackInterface);
      connection.start();
    } else {
      mLogger.error(kLogTag+" _sendConsumeRewardRequest error: No Acme Mobile ID");
    }
  } // end: _sendConsumeRewardRequest
  
  /**
   * Calls the game/get-misc-configuration API; the response handler then starts an e-mail intent.
   * @param connection
   */
  private void _sendGetMiscConfigurationRequest(MIGSServerConnection connection) {
    
    String url = mServerUrl+"game/get-misc-configuration";
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("gameId", mGameId);
    MIGSServerConnectionCallbackInterface callbackInterface = new MIGSServerConnectionCallbackInterface() {
      @Override
      public void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject) {
        _parseGetMiscConfigurationResponse(connection, responseJSONObject);
      }
    };
    connection.setUrl(url);
    connection.setParameters(parameters);
    connection.setCallbackInterface(callbackInterface);
    connection.start();
    
  } // end: _sendGetMiscConfigurationRequest

  
  /*============================================
   * 
   *   RESPONSE PROCESSING
   * 
   * ============================================ */
  

  private void _parseGetMiscConfigurationResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetMiscConfigurationResponse");
    int errorCode = kErrorCodeNoError;
    String emailAddress = null;
    
    HashMap<String, Object> attachedData = connection.getAttachedData();
    // bodyText comes from emailCustomerSupport and may be null.
    String additionalBodyText = (String)attachedData.get("bodyText");
    
    if (responseJSONObject == null) {
      mLogger.error(kLogTag+" _parseGetMiscConfigurationResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    
    if (errorCode == kErrorCodeNoError) {
      if (_requestSucceeded(responseJSONObject) != true) {
        mLogger.error(kLogTag+" _parseGetMiscConfigurationResponse error: didn't get a positive response");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    if (errorCode == kErrorCodeNoError) {
      try {
        emailAddress = responseJSONObject.getString("supportEmailAddress");
        if (emailAddress == null) {
          mLogger.error(kLogTag+" _parseGetMiscConfigurationResponse error: couldn't get 'supportEmailAddress'");
          errorCode = kErrorCodeInternalError;
        }
      } catch (Exception e) {
        mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse exception: couldn't get 'supportEmailAddress'");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    if (errorCode == kErrorCodeNoError) {
      
      // Build and start the e-mail intent.
      String[] recipients = { emailAddress };
      String subject = "";
      String body = "";
      if (additionalBodyText != null) {
        body = additionalBodyText;
      }
      // The DMO ID is appended after a separator line so every support message carries it.
      // Html.fromHtml turns the <br/> tags into line breaks.
      body += "<br/>--------------------------------------------------<br/>" + mDisneyMobileId;
      
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      
      emailIntent.setType("text/html");
      emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
      // Uses the context saved by emailCustomerSupport.
      mContext.startActivity(emailIntent);

      
    } // end: if (errorCode == kErrorCodeNoError)
  } // end: _parseGetMiscConfigurationResponse
  
  private void _parseFindOrCreateDMOIdResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseFindOrCreateDMOIdResponse");
    int errorCode = kErrorCodeNoError;
    JSONObject accountObject = null;
    String idValue = null;
    String localJSONString = null;
    
    if (responseJSONObject == null) {
      mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    
    if (errorCode == kErrorCodeNoError) {
      if (_requestSucceeded(responseJSONObject) != true) {
        mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: didn't get a positive response");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    // ** Extract the new DMOId value.
    if (errorCode == kErrorCodeNoError) {
      try {
        accountObject = responseJSONObject.getJSONObject("account");
        if (accountObject != null) {
          try {
            idValue = accountObject.getString("_id");
            if (idValue == null) {
              mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: no \"_id\" object");
              errorCode = kErrorCodeInternalError;
            }
          } catch (Exception e) {
            mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: couldn't parse the \"_id\" object");
            errorCode = kErrorCodeInternalError;
          }
        } else {
          mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: no \"account\" object");
          errorCode = kErrorCodeInternalError;
        }
      } catch (Exception e) {
        mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: couldn't parse the \"account\" object");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    if (errorCode == kErrorCodeNoError) {
      // Set the DMOId to be stored in the local cache.
      boolean writeToLocalCache = true;
      // The ID is stored in data.json, and the delegate is notified, before the profile merge. The
      // ID is therefore kept even if profile.json is missing below.
      _setDisneyMobileId(idValue, writeToLocalCache);
      localJSONString = _readStringFromFile("profile.json");
      if (localJSONString == null) {
        mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: couldn't load profile.json");
        errorCode = kErrorCodeInternalError;
      }
    }
    // * Merge the local profile with the server profile.
    if (errorCode == kErrorCodeNoError) {
      // With no game object in the response the server side is "{}", which has no lastResetDate.
      // The local profile wins if it has one, and otherwise the delegate decides.
      String serverJSONString = "{}";
      JSONObject serverJSON = _getGameObjectFromJSON(responseJSONObject);
      if (serverJSON != null) {
        serverJSONString = serverJSON.toString();
      }
      String profileString = _selectProfile(localJSONString, serverJSONString);
      // Write it to the local disk.
      if (!_writeStringToFile("profile.json", profileString)) {
        mLogger.error(kLogTag+" _parseFindOrCreateDMOIdResponse error: couldn't write profile.json");
      }
    }
  } // end: _parseFindOrCreateDMOIdResponse
  
  /**
   * Processes the result of the assign-external-id API.
   * @param connection
   * @param responseJSONObject
   */
  private void _parseAssignExternalIdResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    // Initiate a call to update-friends, so the server can be updated with
    // the current set of Facebook friends.
    
    HashMap<String, Object> attachedData = connection.getAttachedData();
    if (attachedData != null) {
        // extraData was set by _setFacebookId and holds the auth token passed on as fbAuth.
        String fbAuthToken = (String)attachedData.get("extraData");
        MIGSServerConnection updateFriendsConnection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
        HashMap<String, Object> updateFriendsAttachedData = new HashMap<String, Object>();
        updateFriendsAttachedData.put("fbAuth", fbAuthToken);
        updateFriendsConnection.setAttachedData(updateFriendsAttachedData);
        // ** Call the update-friends API.
        _sendUpdateFriendsRequest(updateFriendsConnection);
    }
    
  }
  
  private void _parseGetProfileResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    
    mLogger.debug(kLogTag+" _parseGetProfileResponse");
    int errorCode = kErrorCodeNoError;
    String localJSONString = null;
    JSONObject serverAccountObject = null;
    String serverGameProfileString = null;
    
    // Get the game-specific key to look up on the server
    String gameKey = "game_"+mGameId;
    
    // The default action for this method is to treat the data from the
    // server as canonical.
    String finalProfileString = (responseJSONObject == null) ? null : responseJSONObject.toString();
    
    // * Ensure that there is a responseObject.
    if (responseJSONObject == null) {
      mLogger.error(kLogTag+" _parseGetProfileResponse error: no jsonObject");
      errorCode = kErrorCodeConnectionError;
    }
    
    // * Ensure that the request was a positive response.
    if (errorCode == kErrorCodeNoError) {
      if (_requestSucceeded(responseJSONObject) == false) {
        mLogger.error(kLogTag+" _parseGetProfileResponse error: request failed");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    // * Ensure that there is an "account" object.
    if (errorCode == kErrorCodeNoError) {
      try {
        serverAccountObject = responseJSONObject.getJSONObject("account");
      } catch (Exception e) {
        mLogger.error(kLogTag+" _parseGetProfileResponse error: couldn't find 'account' object");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    // Read in the cached profile file.
    if (errorCode == kErrorCodeNoError) {
      localJSONString = _readStringFromFile("profile.json");
      if (localJSONString == null) {
        mLogger.error(kLogTag+" _parseGetProfileResponse error: couldn't load profile.json");
        errorCode = kErrorCodeNoCachedData;
      }
    }
    
    // Profiles are compared by MD5 of the raw strings. The same data with a different key order or
    // spacing counts as diverged.
    if (errorCode == kErrorCodeNoError) {
      
      // Determine if the local profile and the server profile are equivalent.
      String hashedLocalProfile = MIGSUtils.getMD5String(localJSONString);
      
      boolean hasGameProfile = false;
      JSONObject serverGameProfile = null;
      try {
        serverGameProfile = serverAccountObject.getJSONObject(gameKey);
        hasGameProfile = true;
      } catch (Exception e) {
        
      }
      if (hasGameProfile == true) {
        serverGameProfileString = serverGameProfile.toString();
        String hashedServerProfile = MIGSUtils.getMD5String(serverGameProfileString);
        
        // If they are equivalent, then there is no need to call
        // update-profile.  We're already in sync.
        if (hashedLocalProfile.equals(hashedServerProfile)) {
          // Yup, they match.
          mLogger.debug(kLogTag+" The local profile and the server profile are synchronized");
          finalProfileString = localJSONString;
        } else {
          // They do NOT match, so select which profile to use.
          mLogger.debug(kLogTag+" The local profile and the server profile have diverged");
          
          finalProfileString = _selectProfile(localJSONString, serverGameProfileString);
          
        } // ** end: if (hashedLocalProfile.equals(hashedServerProfile))
      } else {
        // There was no game-specific server data, so use the local data.
        mLogger.debug(kLogTag+" No game-specific server data, so use local data");
        finalProfileString = localJSONString;
      }
    } //** end: if (errorCode == kErrorCodeNoError)
    
    // Without the server's account object profile.json is left as it was, and update-profile
    // isn't sent.
    if (serverAccountObject != null) {
      // Determine if we need to call update-profile.
      if (finalProfileString == null || !finalProfileString.equals(serverGameProfileString)) {
        // update-profile is sent whenever the final profile isn't exactly the server's game profile
        // string, for example when local data won or the server had no game profile.
        MIGSServerConnection updateProfileConnection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
        _sendUpdateProfileRequest(updateProfileConnection);
      } else {
        mLogger.debug(kLogTag+" Using server data, so we don't need to call update-profile");
      }
      
      // Save the final profile locally.
      _writeStringToFile("profile.json", finalProfileString);
    }
  } // end: _parseGetProfileResponse

  private void _parseGetProfileWithExternalIdResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetProfileWithExternalIdResponse");
    int errorCode = kErrorCodeNoError;
    HashMap<String, Object> attachedData = connection.getAttachedData();
    String externalIdType = (String)attachedData.get("externalIdType");
    String newExternalId = (String)attachedData.get("externalId");
    String newExternalIdExtraData = (String)attachedData.get("extraData");
    
    // The default behavior is to call update-friends for the external ID.
    boolean needToUpdateFriendsList = true;
    
    if (responseJSONObject == null) {
      mLogger.error(kLogTag+" _parseGetProfileWithExternalIdResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    
    if (errorCode == kErrorCodeNoError) {
      if (_requestSucceeded(responseJSONObject) == false) {
        errorCode = kErrorCodeInternalError;
      }
    }
    
    if (errorCode == kErrorCodeNoError) {
      
      String localProfileString;
      String externalProfileString = "{}";
      
      JSONObject externalGameProfile = _getGameObjectFromJSON(responseJSONObject);
      if (externalGameProfile != null) {
        externalProfileString = externalGameProfile.toString();
      }
      
      String profileString = null;
      
      // Get the `_id` value from the 'account' object, so we can see if re-merging is necessary.
      JSONObject accountObject = null;
      try {
        accountObject = responseJSONObject.getJSONObject("account");
      } catch (Exception e) {
        mLogger.error(kLogTag+" _parseGetProfileWithExternalIdResponse error: no account object");
      }
      
      if (accountObject != null) {
        // Obtain the _id object from the account object.
        String externalDMOId = null;
        try {
          externalDMOId = accountObject.getString("_id");
        } catch (Exception e) {
          mLogger.error(kLogTag+" _parseGetProfileWithExternalIdResponse error: no _id object");
        }
        
        if (externalDMOId != null) {
          
          // With the same DMO ID this is an ordinary merge through _selectProfile. With a
          // different DMO ID, the account found for this external ID and its game profile replace
          // the local ones, and the new ID is written to data.json.
          if (externalDMOId.equals(mDisneyMobileId)) {
            // These DMO IDs are equivalent, so we can perform standard profile merging.
            localProfileString = _readStringFromFile("profile.json");
            if (localProfileString != null) {
              profileString = _selectProfile(localProfileString, externalProfileString);
            } else {
              mLogger.error(kLogTag+" _parseGetProfileWithExternalIdResponse error: couldn't read from local cache");
            }
          } else {
            // These DMO IDs are NOT equivalent, so override the old one with the new one.
            profileString = externalProfileString;
            boolean writeToLocalCache = true;
            _setDisneyMobileId(externalDMOId, writeToLocalCache);
          }
          
          // profileString is null when profile.json couldn't be read in the same-ID branch. The
          // write then fails and is logged.
          if (!_writeStringToFile("profile.json", profileString)) {
            mLogger.error(kLogTag+" _parseGetProfileWithExternalIdResponse error: couldn't write to local cache");
          }
        } // ** end: if (externalDMOId != null)
      } // end: if (accountObject != null) {
    } else {
      // This branch runs whenever no usable profile came back, including a null response. If a
      // local profile exists and no Facebook ID was saved before, the external ID is assigned to
      // the current account, and that response starts update-friends. If one was saved, the user
      // starts over with a new random DMO ID. errorCode stays non-zero here, so mFacebookId isn't
      // saved and the delegate receives that code even when assign-external-id was started.
      mLogger.debug(kLogTag+" Did not get a profile for the external ID");
      
      // If the local player is valid, then associate the external ID 
      // with the local account.
      String localProfileString = _readStringFromFile("profile.json");
      JSONObject localProfileJSON = null;
      if (localProfileString != null) {
        try {
          localProfileJSON = new JSONObject(localProfileString);
        } catch (Exception ignore) {
        }
      }
      if (localProfileJSON != null) {
        if (mFacebookId != null) {
          // A Facebook ID was already set, so start over with a new random DMOId.
          fabricateDMOId("random");
        } else {
          // ** Call the assign-external-id API, whose response
          // handler calls update-friends.
          _setFacebookId(newExternalId, newExternalIdExtraData);
          // update-friends comes from _parseAssignExternalIdResponse instead, so it isn't sent
          // twice.
          needToUpdateFriendsList = false;
        }
      }
    }
    
    // Save whatever data was obtained from this call.
    if (errorCode == kErrorCodeNoError) {
      
      // Save the Facebook ID, if it has been provided.
      mFacebookId = newExternalId;
      if (needToUpdateFriendsList) {
        MIGSServerConnection updateFriendsConnection = new MIGSServerConnection(mAuthHeader, mPrivateKey, mAppVersion);
        HashMap<String, Object> updateFriendsAttachedData = new HashMap<String, Object>();
        updateFriendsAttachedData.put("fbAuth", newExternalIdExtraData);
        updateFriendsConnection.setAttachedData(updateFriendsAttachedData);
        // ** Call the update-friends API.
        _sendUpdateFriendsRequest(updateFriendsConnection);
      }
    }
    
    // Inform the delegate that this process has completed.
    mDelegate.onSetFacebookId(errorCode);

    
    
  } // end: _parseGetProfileWithExternalIdResponse
  
  private void _parseUpdateProfileResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseUpdateProfileResponse");
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) != true) {
        mLogger.error(kLogTag+" _parseUpdateProfileResponse error");
      }
    } else {
      mLogger.error(kLogTag+" _parseUpdateProfileResponse error: didn't get MIGS-style JSON response");
    }
  }
  
  private void _parseGetFriendsResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetFriendsResponse");
    int errorCode = kErrorCodeNoError;
    String jsonString = "{}";
    
    if (responseJSONObject == null) {
      mLogger.error(kLogTag+" _parseGetFriendsResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    
    if (errorCode == kErrorCodeNoError) {
      if (_requestSucceeded(responseJSONObject) != true) {
        mLogger.error(kLogTag+" _parseGetFriendsResponse error: didn't get a postive response");
        errorCode = kErrorCodeInternalError;
      }
    }
    
    if (errorCode == kErrorCodeNoError) {
      
      JSONArray friendsArray = null;
      
      HashMap<String, Object> attachedData = connection.getAttachedData();
      String leaderboardFieldsToReturn = (String)attachedData.get("leaderboardFieldsToReturn");
      String leaderboardFieldToSortOn = (String)attachedData.get("leaderboardFieldToSortOn");
      SortOrder leaderboardSortOrder = (SortOrder)attachedData.get("leaderboardSortOrder");
      Integer leaderboardNumEntriesToReturn = (Integer)attachedData.get("leaderboardNumEntriesToReturn");
      Integer leaderboardNumEntriesAfterUser = (Integer)attachedData.get("leaderboardNumEntriesAfterUser");
      
      // Save off the ETag from the response header
      String trafficReducerCode = connection.getETagValue();
      // The ETag is stored under the same parameter hash the request used, so the next identical
      // request can get 304.
      if (trafficReducerCode != null) {
        String getFriendsParametersHash = _getFriendsParametersHash(leaderboardFieldsToReturn, leaderboardFieldToSortOn);
        String trafficReducerKey = "user/get-friends_"+getFriendsParametersHash;
        mTrafficReducerCodes.put(trafficReducerKey, trafficReducerCode);
      }
      
      // If we got a 304, then we show the cached copy.
      int responseCode = _getResponseCode(responseJSONObject);
      // On 304 the leaderboard is rebuilt from the friends cache for the same parameters. With no
      // cache file the friends array stays null, and the delegate gets a null leaderboard with
      // error code 0.
      if (responseCode == kResponseCodeNotModified) {
        // The server returned a 304, so load the leaderboard from the 'friends_*.json' file.
        mLogger.debug(kLogTag+" No new Friends data on the server, so load from 'friends_*.json'");
        String filename = _getFriendsCacheFilename(leaderboardFieldsToReturn, leaderboardFieldToSortOn);
        String friendsJSONString = _readStringFromFile(filename);
        if (friendsJSONString != null) {
          mLogger.debug(kLogTag+" cached friends JSON="+friendsJSONString);
          try {
            friendsArray = new JSONArray(friendsJSONString);
          } catch (Exception e) {
          }
        } else {
          // ** There is no friends cache file yet, but the server reported no
          // changes.  This is a problem, so log it.
          mLogger.error(kLogTag+" _parseGetFriendsResponse error: couldn't find "+filename);
        }
      } else {
        // The server returned new data, so replace the cache with the newly downloaded data.
        mLogger.debug(kLogTag+" There is new Friends data on the server, so write to the cache");
        try {
          friendsArray = responseJSONObject.getJSONArray("friends");
        } catch (Exception e) {
        }
        String filename = _getFriendsCacheFilename(leaderboardFieldsToReturn, leaderboardFieldToSortOn);
        // A response without a friends array leaves the old cache file in place.
        if (friendsArray != null && !_writeStringToFile(filename, friendsArray.toString())) {
          mLogger.error(kLogTag+" _parseGetFriendsResponse error: couldn't write to "+filename);
        }
      }
      
      // ** Load the current user's entry.
      JSONObject userProfile = null;
      String userProfileString = _readStringFromFile("profile.json");
      try {
        userProfile = new JSONObject(userProfileString);
      } catch (Exception e) {
        mLogger.error(kLogTag+" _parseGetFriendsResponse error: Couldn't get user profile");
      }
      
      // ** Sort, and pull out the subset that we've been asked to return.
      jsonString = _getLeaderboard(friendsArray, userProfile, leaderboardFieldToSortOn, leaderboardSortOrder, leaderboardNumEntriesToReturn, leaderboardNumEntriesAfterUser);
    }
    
    // The delegate is called for every get-friends response, with "{}" and a non-zero code when
    // the request failed.
    mDelegate.onGetLeaderboard(jsonString, errorCode);
  } // end: _parseGetFriendsResponse
  
  /**
   * Saves the store items from the response into store.json.
   * @param connection
   * @param responseJSONObject
   */
  private void _parseGetStoreResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetStoreResponse");
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) == true) {
        // Save off the ETag from the response header
        String trafficReducerCode = connection.getETagValue();
        if (trafficReducerCode != null) {
          mTrafficReducerCodes.put("store", trafficReducerCode);
        }
        
        int responseCode = _getResponseCode(responseJSONObject);
        // On 304 store.json is kept. Otherwise only the storeItems array is saved and the rest of
        // the response is dropped. A response without storeItems leaves the old file in place.
        if (responseCode != kResponseCodeNotModified) {
          // Get the 'storeItems' key from the JSON.
          JSONArray storeItems = null;
          try {
            storeItems = responseJSONObject.getJSONArray("storeItems");
          } catch (Exception e) {
            
          }
          if (storeItems != null) {
            
            // ** Save jsonString into the local file.
            JSONObject storeJSON = new JSONObject();
            try {
              storeJSON.put("storeItems", storeItems);
            } catch (Exception e) {
              
            }
            String jsonString = storeJSON.toString();
            _writeStringToFile("store.json", jsonString);
          } // ** end: if (storeItems != null)
        } // ** end: if (responseCode != kResponseCodeNotModified)
        _sendAppStoreGetProductsRequest();
      } else {
        mLogger.error(kLogTag+" _parseGetStoreResponse error: didn't get a positive response");
      }
    } // ** end: if (responseJSONObject != null)
    else {
      mLogger.error(kLogTag+" _parseGetStoreResponse error: didn't get MIGS-style JSON response");
    }
  } // end: _parseGetStoreResponse
  
  private void _parseGetNewsResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetNewsResponse");
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) == true) {
        
        // Save off the ETag from the response header
        String trafficReducerCode = connection.getETagValue();
        if (trafficReducerCode != null) {
          mTrafficReducerCodes.put("game/get-news", trafficReducerCode);
        }
        
        int responseCode = _getResponseCode(responseJSONObject);
        // Unlike the store handler, a response with no news array still overwrites news.json. put
        // with a null value stores nothing, so the file becomes {}.
        if (responseCode != kResponseCodeNotModified) {
          
          JSONArray newsItems = null;
          try {
            newsItems = responseJSONObject.getJSONArray("news");
          } catch (Exception e) {
            
          }
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("news", newsItems);
          } catch (Exception e) {
            
          }
          String jsonString = jsonObject.toString();
          _writeStringToFile("news.json", jsonString);
        } // ** end: if (responseCode != kResponseCodeNotModified)
      } else {
        mLogger.error(kLogTag+" _parseGetNewsResponse error: didn't get a positive response");
      }
    } // ** end: if (responseJSONObject != null)
    else {
      mLogger.error(kLogTag+" _parseGetNewsResponse error: didn't get MIGS-style JSON response");
    }
  } // end: _parseGetNewsResponse
  
  private void _parseGetGiftsResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetGiftsResponse");
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) == true) {
        
        // Save off the ETag from the response header
        String trafficReducerCode = connection.getETagValue();
        if (trafficReducerCode != null) {
          mTrafficReducerCodes.put("gift/get-gifts", trafficReducerCode);
        }
        
        int responseCode = _getResponseCode(responseJSONObject);
        // As with news, a response with no gifts array overwrites gifts.json with {}.
        if (responseCode != kResponseCodeNotModified) {
          
          JSONArray giftItems = null;
          try {
            giftItems = responseJSONObject.getJSONArray("gifts");
          } catch (Exception e) {
            
          }
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("gifts", giftItems);
          } catch (Exception e) {
            
          }
          String jsonString = jsonObject.toString();
          _writeStringToFile("gifts.json", jsonString);
        } // ** end: if (responseCode != kResponseCodeNotModified)
      } else {
        mLogger.error(kLogTag+" _parseGetGiftsResponse error: didn't get a positive response");
      }
    } // ** end: if (responseJSONObject != null)
    else {
      mLogger.error(kLogTag+" _parseGetGiftsResponse error: didn't get MIGS-style JSON response");
    }
  } // end: _parseGetGiftsResponse

  /**
   * Parses the response from the consume-gift API.
   * @param connection
   * @param responseJSONObject
   */
  private void _parseConsumeGiftResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseConsumeGiftResponse");
    // giftId is handed back to the delegate so the result can be matched to its request.
    Integer giftId = (Integer)connection.getAttachedData().get("giftId");
    int errorCode = kErrorCodeNoError;
    
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) != true) {
        mLogger.error(kLogTag+" _parseConsumeGiftsResponse error: didn't get a positive response");
        errorCode = kErrorCodeInternalError;
      }
    } // ** end: if (responseJSONObject != null)
    else {
      mLogger.error(kLogTag+" _parseConsumeGiftsResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    mDelegate.onConsumeGift(giftId, errorCode);
  } // end: _parseConsumeGiftResponse
  
  private void _parseUpdateFriendsResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
      mLogger.debug(kLogTag+" _parseUpdateFriendsResponse");
  } // end: _parseUpdateFriendsResponse

  /**
   * Parses the result of the get-reward API.  This is the reward
   * currency balance.
   * @param connection
   * @param responseJSONObject
   */
  private void _parseGetRewardResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseGetRewardResponse");
    int errorCode = kErrorCodeNoError;
    int amount = 0;
    
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) == true) {
        // Get the `currency` value.
        try {
          // getString turns a numeric currency into text, so 150 becomes "150" and parses to 150.
          // A decimal such as 1.5 fails parseInt and reports code 8 with amount 0.
          String amountStr = responseJSONObject.getString("currency");
          amount = Integer.parseInt(amountStr);
        } catch (Exception e) {
          mLogger.error(kLogTag+" _parseGetRewardResponse error: couldn't get the 'currency' value");
          errorCode = kErrorCodeInternalError;
        }
      } else {
        mLogger.error(kLogTag+" _parseGetRewardResponse error: didn't get a positive response");
        errorCode = kErrorCodeInternalError;
      }
    } // ** end: if (responseJSONObject != null)
    else {
      mLogger.error(kLogTag+" _parseGetRewardResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    
    mDelegate.onGetRewardsBalance(amount, errorCode);
  } // end: _parseGetRewardResponse

  /**
   * Parses the result of the consume-reward API.  The `amount` 
   * value is the user's new reward balance.
   * @param connection
   * @param responseJSONObject
   */
  private void _parseConsumeRewardResponse(MIGSServerConnection connection, JSONObject responseJSONObject) {
    mLogger.debug(kLogTag+" _parseConsumeRewardResponse");
    int errorCode = kErrorCodeNoError;
    int amount = 0;
    
    if (responseJSONObject != null) {
      if (_requestSucceeded(responseJSONObject) == true) {
        try {
          String amountStr = responseJSONObject.getString("currency");
          // A missing or unparsable currency leaves amount at 0 and the error code at 0.
          amount = Integer.parseInt(amountStr);
        } catch (Exception e) {
        }
      } else {
        mLogger.error(kLogTag+" _parseConsumeRewardResponse error: didn't get a positive response");
        errorCode = kErrorCodeInternalError;
      }
    } // ** end: if (responseJSONObject != null)
    else {
      mLogger.error(kLogTag+" _parseConsumeRewardResponse error: didn't get MIGS-style JSON response");
      errorCode = kErrorCodeConnectionError;
    }
    
    mDelegate.onConsumeRewards(amount, errorCode);
  } // end: _parseConsumeRewardResponse
  
  /**
   * The purchase and product-info callbacks only log, and nothing is passed on to the delegate.
   */
  @Override
  public void notifyPurchaseSuccess(String purchaseItemID, boolean isRestored){
    mLogger.debug(kLogTag+" notifyPurchaseSuccess itemID:"+purchaseItemID+" restoring:"+isRestored);
  }
  
  @Override
  public void notifyPurchaseFailed(String purchaseItemID){
    mLogger.debug(kLogTag+" notifyPurchaseFailed itemID:"+purchaseItemID);
  }
  
  @Override
  public void notifyPurchaseCancelled(String purchaseItemID){
    mLogger.debug(kLogTag+" notifyPurchaseCancelled itemID:"+purchaseItemID);
  }
  
  @Override
  public void notifyIAPAvailability(boolean isAvailable){
    mLogger.debug(kLogTag+" notifyIAPAvailability isAvailable:"+isAvailable);
    
    // When purchases are unavailable nothing else happens and the caller gets no callback. The
    // action recorded by the latest purchase or restore call decides what runs.
    if(isAvailable)
    {
      if (mIAPAvailabilityAction == IAPAvailabilityAction.PurchaseAppStoreProduct)
        _purchaseAppStoreProduct();
      else if ( mIAPAvailabilityAction == IAPAvailabilityAction.RestoreAppStorePurchases)
        _restoreAppStoreProducts();
    }
  }
  
  @Override
  public void notifyProductInfo(String purchaseItemID, String purchaseItemPrice, String purchaseItemName){
    mLogger.debug(kLogTag+" notifyProductInfo itemID:"+purchaseItemID+" price: "+purchaseItemPrice+" name:"+purchaseItemName);
  }
  
  @Override
  public void notifyProductInfoFailed(String purchaseItemID){
    mLogger.debug(kLogTag+" notifyProductInfoFailed itemID:"+purchaseItemID);
  }

}
