/*
 * Exercises MIGSClient directly, with a MIGSBridgeForUnity subclass as its delegate, against the
 * server and per-test MIGS directory from MIGSTestSupport. Results are checked through files in
 * the directory, request bodies the server logs, log lines from MIGSClient and BillingService, and
 * what the delegate records. Work on background threads is awaited with waitFor or short sleeps,
 * and billing work queued on the main looper is run with idle() before anything is counted.
 */
package com.evtetec.migs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.evtetec.migs.purchasing.BillingService;
import com.jaldatra.MIGSBridge.MIGSBridgeForUnity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** MIGSClient as a Java game calls it, and the rules that its calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class MIGSClientTest extends MIGSTestSupport {

  /** The tag under which slf4j-android logs MIGSClient. */
  private static final String CLIENT_LOG = "c*.e*.m*.MIGSClient";

  /**
   * Each local profile passed to selectProfile, in order, so a test can tell whether the dates
   * decided or the delegate was asked.
   */
  private final List<String> delegateChoices = new ArrayList<>();
  /**
   * Each onGetLeaderboard call as errorCode::leaderboard, where a null leaderboard shows as the
   * text null.
   */
  private final List<String> leaderboards = new ArrayList<>();
  /** The game's delegate; where the dates can't decide, it keeps the local profile. */
  private final MIGSBridgeForUnity delegate = new MIGSBridgeForUnity() {
    @Override
    public String selectProfile(String localProfile, String remoteProfile) {
      delegateChoices.add(localProfile);
      return localProfile;
    }

    @Override
    public void onGetLeaderboard(String leaderboard, int errorCode) {
      leaderboards.add(errorCode + "::" + leaderboard);
    }
  };

  @Before
  public void logClientDebugLines() {
    // Lets MIGSClient's debug lines reach ShadowLog, since several tests count exact debug
    // messages.
    ShadowLog.setLoggable(CLIENT_LOG, Log.DEBUG);
  }

  @After
  public void unpaid() {
    // BillingService.setPaying is static, so a test that turns paying on would otherwise leak it
    // into the next test.
    BillingService.setPaying(false);
  }

  /**
   * By now MIGSTestSupport has pointed migs.serverUrl at the test server and written profile.json
   * into dir.
   */
  private MIGSClient client() throws Exception {
    return new MIGSClient(delegate, dir.getPath(), "game42", MIGSClient.ServerEnvironment.Development,
        "key", "1.0", null);
  }

  /** A client whose store.json maps the item gems100 to a Google product. */
  private MIGSClient storeClient() throws Exception {
    // Gives the client a DMO ID first; store.json is then written by hand, so internal IDs map to
    // product IDs without waiting for the server.
    seedAccount();
    write("store.json", "{\"storeItems\":[{\"internalId\":\"gems100\",\"googleStoreId\":\"com.example.gems100\"},"
        + "{\"internalId\":\"gems500\",\"googleStoreId\":\"com.example.gems500\"}]}");
    return client();
  }

  /**
   * Counts the lines under the tag whose message equals the text exactly, so a repeated event
   * counts once per occurrence.
   */
  private static long count(String tag, String message) {
    return logs(tag).stream().filter(message::equals).count();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void withoutNetworkOnlyCacheIsReadAndTurningItOnSyncsTheProfile() throws Exception {
    seedAccount();
    MIGSClient client = client();
    client.setCanUseNetwork(false);
    assertFalse(client.getCanUseNetwork());
    assertEquals("{\"name\":\"Player\",\"score\":0}", client.getProfile(null));
    client.getNews();
    client.getStoreItems(null, true);
    client.getGifts();
    client.getLeaderboard(new String[] {"score"}, "score", MIGSClient.SortOrder.Descending, 3, 1);
    // Leaves time for any request to arrive. The one MIGSServer line is from seedAccount's own
    // ask, so none of the five calls reached the server.
    Thread.sleep(300);
    assertEquals(1, logs("MIGSServer").size());

    client.setCanUseNetwork(true);
    assertTrue(client.getCanUseNetwork());
    // With the network back, asking for the profile starts the sync, seen as exactly one
    // get-profile request.
    client.getProfile(null);
    waitFor(() -> requests("user/get-profile").size() == 1);
  }

  @Test
  public void purchaseReachesBillingEachTimeCancelledUnpaidBoughtPaid() throws Exception {
    MIGSClient client = storeClient();
    // With paying off, each purchase is reported cancelled, and two identical calls are not
    // merged: both reach billing.
    client.purchaseAppStoreProduct(activity, "gems100");
    client.purchaseAppStoreProduct(activity, "gems100");
    idle();
    assertEquals(2, count("BillingService", "requestPurchase com.example.gems100"));
    assertEquals(2, count(CLIENT_LOG, "[MIGSClient 0.9.10] notifyPurchaseCancelled itemID:com.example.gems100"));

    BillingService.setPaying(true);
    // With paying on, the third request succeeds and is reported as a new purchase, not a restore.
    client.purchaseAppStoreProduct(activity, "gems100");
    idle();
    assertEquals(3, count("BillingService", "requestPurchase com.example.gems100"));
    assertEquals(1, count(CLIENT_LOG,
        "[MIGSClient 0.9.10] notifyPurchaseSuccess itemID:com.example.gems100 restoring:false"));

    // An internal ID missing from store.json fails before billing: requestPurchase stays at 3 and
    // the client logs that no product ID was found.
    client.purchaseAppStoreProduct(activity, "unknown");
    idle();
    assertEquals(3, logs("BillingService").stream().filter(msg -> msg.startsWith("requestPurchase")).count());
    assertEquals(1, count(CLIENT_LOG,
        "[MIGSClient 0.9.10] _purchaseAppStoreProduct error: Couldn't get a Google product ID"));
  }

  @Test
  public void restoreBringsBackTheItemsBoughtBefore() throws Exception {
    MIGSClient client = storeClient();
    BillingService.setPaying(true);
    client.purchaseAppStoreProduct(activity, "gems500");
    idle();
    // A baseline, so that only the restore below is counted, whatever billing logged during the
    // purchase.
    long restores = count("BillingService", "restoreTransactions");
    client.restoreAppStorePurchases(activity);
    idle();
    // The restore adds exactly one restoreTransactions and reports gems500, bought above, with
    // restoring true.
    assertEquals(restores + 1, count("BillingService", "restoreTransactions"));
    assertEquals(1, count(CLIENT_LOG,
        "[MIGSClient 0.9.10] notifyPurchaseSuccess itemID:com.example.gems500 restoring:true"));
  }

  @Test
  public void pauseAndResumeNeverThrowAndBillingIsTakenUpAgain() throws Exception {
    MIGSClient client = storeClient();
    // Pausing and resuming before any purchase has used billing must not throw.
    client.onPause();
    client.onResume();
    client.purchaseAppStoreProduct(activity, "gems100");
    client.onPause();
    // Once a purchase has taken up billing, pausing unbinds it exactly once.
    assertEquals(1, count("BillingService", "unbind"));
    client.onResume();
    idle();
    client.onPause();
    client.onResume();
    client.purchaseAppStoreProduct(activity, "gems100");
    idle();
    // The purchase made after the resumes still reaches billing, giving two requestPurchase lines
    // in all.
    assertEquals(2, count("BillingService", "requestPurchase com.example.gems100"));
  }

  @Test
  public void constructorErrors() throws Exception {
    // The error code travels in the exception message. A missing directory gives 2, while a
    // version that fails MIGSUtils.validateVersionString, such as 1.x, gives 1, and so does a null
    // game ID.
    assertEquals("errorCode=2", assertThrows(Exception.class, () -> new MIGSClient(delegate,
        dir.getPath() + "/missing", "game42", MIGSClient.ServerEnvironment.Development, "key", "1.0", null)).getMessage());
    assertEquals("errorCode=1", assertThrows(Exception.class, () -> new MIGSClient(delegate,
        dir.getPath(), "game42", MIGSClient.ServerEnvironment.Development, "key", "1.x", null)).getMessage());
    assertEquals("errorCode=1", assertThrows(Exception.class, () -> new MIGSClient(delegate,
        dir.getPath(), null, MIGSClient.ServerEnvironment.Development, "key", "1.0", null)).getMessage());
  }

  @Test
  public void invalidJsonLeavesTheProfileUnchanged() throws Exception {
    seedAccount();
    MIGSClient client = client();
    // JSON that is cut off gives errorCode=11 and leaves profile.json exactly as MIGSTestSupport
    // wrote it.
    assertEquals("errorCode=11", assertThrows(Exception.class, () -> client.updateProfile("{\"score\":")).getMessage());
    assertEquals("{\"name\":\"Player\",\"score\":0}", read("profile.json"));
  }

  /** Flushes a local profile against the server's, and gives the "v" of the kept one. */
  private String keptProfile(MIGSClient client, String id, String local, String server) throws Exception {
    // Stores the server's side of the comparison first, under the same game and DMO ID that the
    // client uses.
    ask("user/update-profile", "{\"gameId\":\"game42\",\"DMOId\":\"" + id + "\",\"gameFields\":" + server + "}");
    write("profile.json", local);
    int updates = requests("user/update-profile").size();
    client.flushProfile();
    // Either outcome ends the wait: profile.json taking the server's v, or a new update-profile
    // request, which is how keeping the local profile shows.
    waitFor(() -> new JSONObject(read("profile.json")).getString("v").equals("server")
        || requests("user/update-profile").size() > updates);
    return new JSONObject(read("profile.json")).getString("v");
  }

  @Test
  public void theLaterResetDateWinsThenTheOnlyOneAndOtherwiseTheDelegate() throws Exception {
    String id = seedAccount();
    MIGSClient client = client();
    String early = ",\"lastResetDate\":\"2021-01-01 00:00:00\"}";
    String late = ",\"lastResetDate\":\"2022-06-01 12:00:00\"}";
    // Both profiles carry a reset date: the later one wins, here the local profile's.
    assertEquals("local", keptProfile(client, id, "{\"v\":\"local\"" + late, "{\"v\":\"server\"" + early));
    // With the dates swapped, the server's later date wins.
    assertEquals("server", keptProfile(client, id, "{\"v\":\"local\"" + early, "{\"v\":\"server\"" + late));
    // Only the local profile has a date, so it is kept without asking the delegate.
    assertEquals("local", keptProfile(client, id, "{\"v\":\"local\"" + early, "{\"v\":\"server\"}"));
    // Only the server's profile has a date, so it is kept.
    assertEquals("server", keptProfile(client, id, "{\"v\":\"local\"}", "{\"v\":\"server\"" + early));
    assertTrue(delegateChoices.isEmpty());
    // Neither profile has a date. Only now is the delegate asked, and it keeps the local profile.
    assertEquals("local", keptProfile(client, id, "{\"v\":\"local\"}", "{\"v\":\"server\"}"));
    assertEquals(1, delegateChoices.size());
  }

  @Test
  public void aFailedProfileSyncLeavesProfileJsonAsItWas() throws Exception {
    // A DMO ID written by hand rather than obtained from the server, for which the test expects
    // the profile fetch to fail.
    write("data.json", "{\"DMOId\":\"dmo9\"}");
    MIGSClient client = client();
    client.flushProfile();
    waitFor(() -> logs(CLIENT_LOG).contains("[MIGSClient 0.9.10] _parseGetProfileResponse error: request failed"));
    // Leaves time for any late write or update-profile request before checking that neither
    // happened.
    Thread.sleep(300);
    assertEquals("{\"name\":\"Player\",\"score\":0}", read("profile.json"));
    assertTrue(requests("user/update-profile").isEmpty());

    // With the server gone, the connection hands back null, which is logged as no jsonObject, and
    // profile.json stays untouched.
    server.stop();
    client.flushProfile();
    waitFor(() -> logs(CLIENT_LOG).contains("[MIGSClient 0.9.10] _parseGetProfileResponse error: no jsonObject"));
    assertEquals("{\"name\":\"Player\",\"score\":0}", read("profile.json"));
  }

  /** The ranks of the entries returned, with the user's marked by a star. */
  private String ranks(MIGSClient client, int score, MIGSClient.SortOrder order, int count) throws Exception {
    // Each call sets the user's own score, so one cached friends list yields different ranks.
    client.updateProfile("{\"name\":\"Me\",\"score\":" + score + "}");
    JSONArray leaderboard = new JSONObject(client.getLeaderboard(new String[] {"name", "score"}, "score",
        order, count, 1)).getJSONArray("leaderboard");
    StringBuilder ranks = new StringBuilder();
    for (int i = 0; i < leaderboard.length(); i++) {
      JSONObject entry = leaderboard.getJSONObject(i);
      ranks.append(entry.getInt("migsLeaderboardRank")).append(entry.getInt("migsLeaderboardIsUser") == 1 ? "* " : " ");
    }
    return ranks.toString().trim();
  }

  @Test
  public void leaderboardRanksTiesAndWindowEdges() throws Exception {
    seedAccount();
    MIGSClient client = client();
    client.getLeaderboard(new String[] {"name", "score"}, "score", MIGSClient.SortOrder.Descending, 3, 1);
    // read throws until a friends_ file exists, which waitFor retries. Nine friends plus the user
    // make the ten ranked entries below.
    waitFor(() -> new JSONArray(read(dir.list((d, name) -> name.startsWith("friends_"))[0])).length() == 9);
    // From here the test is offline, so every leaderboard below must come from the cache.
    client.setCanUseNetwork(false);

    // A count of 10 covers all ten entries, and a score of 50 ranks the user sixth.
    assertEquals("1 2 3 4 5 6* 7 8 9 10", ranks(client, 50, MIGSClient.SortOrder.Descending, 10));
    // A score of 5 puts the user last, so the window of 3 ends at rank 10 and shows ranks 8 and 9
    // before it.
    assertEquals("8 9 10*", ranks(client, 5, MIGSClient.SortOrder.Descending, 3));
    // A score of 100 puts the user first, and the window starts there.
    assertEquals("1* 2 3", ranks(client, 100, MIGSClient.SortOrder.Descending, 3));
    // In ascending order a score of 15 ranks the user second, so the window is ranks 1 to 3 with
    // the user in the middle.
    assertEquals("1 2* 3", ranks(client, 15, MIGSClient.SortOrder.Ascending, 3));
  }

  @Test
  public void friendsAnswerWithoutFriendsStillReachesTheDelegate() throws Exception {
    seedAccount();
    // Port 0 lets the system choose a free port. This server answers every path with success and
    // no other fields.
    HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    bare.createContext("/", exchange -> {
      byte[] answer = "{\"querySuccess\":true,\"responseCode\":200}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    bare.start();
    // The client built next uses this server; the one from MIGSTestSupport keeps running until
    // stopServer.
    System.setProperty("migs.serverUrl", "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
    try {
      client().getLeaderboard(new String[] {"score"}, "score", MIGSClient.SortOrder.Descending, 3, 1);
      // A successful answer without friends still calls onGetLeaderboard, with errorCode 0 and a
      // null leaderboard.
      waitFor(() -> leaderboards.equals(Collections.singletonList("0::null")));
    } finally {
      bare.stop(0);
    }
  }

  @Test
  public void notModifiedAnswerKeepsStoreJson() throws Exception {
    seedAccount();
    MIGSClient client = client();
    client.getStoreItems(null, true);
    waitFor(() -> read("store.json") != null);
    // Replaces the cached items so the test can see whether the second answer overwrites the file.
    write("store.json", "{\"storeItems\":[]}");
    client.getStoreItems(null, true);
    // The second request must reach the server; the sleep then leaves time for any rewrite before
    // the file is checked.
    waitFor(() -> requests("store").size() == 2);
    Thread.sleep(300);
    assertEquals("{\"storeItems\":[]}", read("store.json"));
  }
}
