/*
 * Drives MIGSBridgeForUnity.instance as Unity would, using the server and folder from
 * MIGSTestSupport. The calls checked here return either an int status, 0 on success and 1 on
 * failure, or a string of the form code::payload, where 0::null means the cache file isn't written
 * yet. Answers sent to Unity are checked as log lines under the tag Unity, in the form
 * object.method(message). The same instance serves every test, so each test sets the object name
 * and calls init with its own folder.
 */
package com.jaldatra.MIGSBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evtetec.migs.MIGSTestSupport;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MIGS calls as Unity starts them on MIGSBridgeForUnity.instance. */
@RunWith(RobolectricTestRunner.class)
public class MIGSBridgeForUnityTest extends MIGSTestSupport {

  private final MIGSBridgeForUnity bridge = MIGSBridgeForUnity.instance;

  @Before
  public void setObjectName() {
    // Receiver is the object name in the Unity log lines checked below.
    bridge.setObjectName(activity, "Receiver");
  }

  private int init() {
    // Arguments in order: game ID, MIGS folder, an int these tests always pass as 1, private key
    // and app version.
    return bridge.init("game42", dir.getPath(), 1, "key", "1.0");
  }

  /** A returning player's start: the DMO ID is in data.json. */
  private String start() throws Exception {
    // seedAccount writes data.json before init, so the returned id is the one the bridge starts
    // with.
    String id = seedAccount();
    assertEquals(0, init());
    return id;
  }

  /** After a start, the call gives "0::null" until its cache file is written, then the cached array. */
  private JSONArray cachedArray(Callable<String> call, String file, String key) throws Exception {
    start();
    // Right after init the cache file isn't there yet, hence 0::null; substring(3) later strips
    // the 0:: prefix.
    assertEquals("0::null", call.call());
    waitFor(() -> read(file) != null);
    return new JSONObject(call.call().substring(3)).getJSONArray(key);
  }

  private JSONObject serverProfile(String id) throws Exception {
    // optJSONObject gives null while the server holds no profile for this game, so a caller inside
    // waitFor simply retries.
    return ask("user/get-profile", "{\"gameId\":\"game42\",\"DMOId\":\"" + id + "\"}")
        .getJSONObject("account").optJSONObject("game_game42");
  }

  @Test
  public void initGetsTheDMOIdOnceAndCachesIt() throws Exception {
    // There is no data.json yet, so init asks the server for an ID and returns 0 before the ID
    // arrives.
    assertEquals(0, init());
    waitFor(() -> bridge.getCurrentUsersDMOId() != null);
    String id = bridge.getCurrentUsersDMOId();
    waitFor(() -> read("data.json").contains(id));

    // A second init in the same folder reads the cached ID, so there is still one find-or-create
    // request.
    assertEquals(0, init());
    assertEquals(id, bridge.getCurrentUsersDMOId());
    assertEquals(1, requests("user/find-or-create-dmoid").size());
    // A different folder has no data.json, so the bridge gets another ID.
    assertEquals(0, bridge.init("game42", folder.newFolder("other").getPath(), 1, "key", "1.0"));
    waitFor(() -> !bridge.getCurrentUsersDMOId().equals(id));
    // A missing folder and a version that fails validation both make init return 1.
    assertEquals(1, bridge.init("game42", dir.getPath() + "/missing", 1, "key", "1.0"));
    assertEquals(1, bridge.init("game42", dir.getPath(), 1, "key", "1.x"));
  }

  @Test
  public void languageCodeGoesWithNewsStoreAndGiftRequests() throws Exception {
    start();
    bridge.setLanguageCode("fr_FR");
    bridge.getNews();
    bridge.getStoreItems(null, true);
    bridge.getGifts();
    // Each of the three requests carries the code in its lang field. get(0) throws until a request
    // arrives, which waitFor treats as not yet.
    waitFor(() -> requests("game/get-news").get(0).contains("\"lang\":\"fr_FR\"")
        && requests("store").get(0).contains("\"lang\":\"fr_FR\"")
        && requests("gift/get-gifts").get(0).contains("\"lang\":\"fr_FR\""));
  }

  @Test
  public void getProfileGivesTheCachedFields() throws Exception {
    // A bridge that was never inited has no profile and gives 1:: with an empty payload.
    assertEquals("1::", new MIGSBridgeForUnity().getProfile(null));
    start();
    // A field list narrows the answer, while null gives the whole cached profile.
    assertEquals("0::{\"score\":0}", bridge.getProfile(new String[] {"score"}));
    assertEquals("0::{\"name\":\"Player\",\"score\":0}", bridge.getProfile(null));
    new java.io.File(dir, "profile.json").delete();
    assertEquals("1::", bridge.getProfile(null));
  }

  @Test
  public void updateProfileMergesIntoProfileJson() throws Exception {
    start();
    // A merge, not a replace: name survives, score changes and level is added.
    assertEquals(0, bridge.updateProfile("{\"score\":12,\"level\":3}"));
    assertEquals(new JSONObject("{\"name\":\"Player\",\"score\":12,\"level\":3}").toString(),
        new JSONObject(read("profile.json")).toString());
    assertEquals(1, bridge.updateProfile("{\"score\":"));
  }

  @Test
  public void flushProfileSendsTheMergedProfileToTheServer() throws Exception {
    String id = start();
    bridge.updateProfile("{\"score\":7}");
    assertEquals(0, bridge.flushProfile());
    // The server ends up with score 7 and still has name Player, so the whole merged profile is
    // sent, not only the update.
    waitFor(() -> serverProfile(id).getInt("score") == 7);
    assertEquals("Player", serverProfile(id).getString("name"));
  }

  @Test
  public void resetProfileRestoresTheFactoryProfileWithAResetDate() throws Exception {
    String id = start();
    bridge.updateProfile("{\"score\":9,\"level\":2}");
    // Reset brings score back to 0, drops level and adds lastResetDate, and the server later holds
    // the same date.
    assertEquals(0, bridge.resetProfile());
    JSONObject profile = new JSONObject(read("profile.json"));
    assertEquals(0, profile.getInt("score"));
    assertFalse(profile.has("level"));
    String resetDate = profile.getString("lastResetDate");
    waitFor(() -> serverProfile(id).getString("lastResetDate").equals(resetDate));
  }

  @Test
  public void fabricateDMOIdGivesANewAccountAndTheSameNameTheSameId() throws Exception {
    String first = start();
    // Each new name gives an account other than the returning player's.
    bridge.fabricateDMOId("bob");
    waitFor(() -> !bridge.getCurrentUsersDMOId().equals(first));
    String bob = bridge.getCurrentUsersDMOId();
    bridge.fabricateDMOId("random");
    waitFor(() -> !bridge.getCurrentUsersDMOId().equals(bob));
    assertFalse(bridge.getCurrentUsersDMOId().equals(first));
    // Bob differs from bob only in case, yet gets bob's ID back, and that ID is then cached in
    // data.json.
    bridge.fabricateDMOId("Bob");
    waitFor(() -> bridge.getCurrentUsersDMOId().equals(bob));
    waitFor(() -> read("data.json").contains(bob));
  }

  @Test
  public void setFacebookLinksTheIdAndALaterLinkFindsThatAccount() throws Exception {
    String id = start();
    bridge.setFacebook("fb1", "token1");
    // The token goes out with update-friends, and afterwards the server finds this account by the
    // external ID fb1.
    waitFor(() -> requests("user/update-friends").get(0).contains("token1"));
    assertEquals(id, ask("user/get-profile-with-external-id",
        "{\"gameId\":\"game42\",\"external_id_type\":\"facebook\",\"external_id\":\"fb1\"}")
        .getJSONObject("account").getString("_id"));

    bridge.fabricateDMOId("other");
    waitFor(() -> !bridge.getCurrentUsersDMOId().equals(id));
    // From another account, linking the same external ID switches the current DMO ID back to the
    // account already linked.
    bridge.setFacebook("fb1", "token1");
    waitFor(() -> bridge.getCurrentUsersDMOId().equals(id));
  }

  @Test
  public void leaderboardShowsTheUserAndTheEntriesAfter() throws Exception {
    start();
    bridge.updateProfile("{\"name\":\"Me\",\"score\":15}");
    String[] fields = {"name", "score"};
    // The first call only starts the fetch and returns 0::null; a friends_ cache file appears once
    // the answer is in.
    assertEquals("0::null", bridge.getLeaderboard(fields, "score", false, 3, 1));
    waitFor(() -> dir.list((d, name) -> name.startsWith("friends_")).length == 1);
    waitFor(() -> !bridge.getLeaderboard(fields, "score", false, 3, 1).equals("0::null"));

    // A window of 3 around the user at rank 9: Hal at rank 8 before, then the user, then rank 10,
    // which isn't the user.
    String result = bridge.getLeaderboard(fields, "score", false, 3, 1);
    JSONArray leaderboard = new JSONObject(result.substring(3)).getJSONArray("leaderboard");
    assertEquals(3, leaderboard.length());
    assertEquals(8, leaderboard.getJSONObject(0).getInt("migsLeaderboardRank"));
    assertEquals("Hal", leaderboard.getJSONObject(0).getString("name"));
    assertEquals("Me", leaderboard.getJSONObject(1).getString("name"));
    assertEquals(1, leaderboard.getJSONObject(1).getInt("migsLeaderboardIsUser"));
    assertEquals(10, leaderboard.getJSONObject(2).getInt("migsLeaderboardRank"));
    assertEquals(0, leaderboard.getJSONObject(2).getInt("migsLeaderboardIsUser"));
  }

  @Test
  public void emailSupportStartsAnEmailWithTheBodyAndTheDMOId() throws Exception {
    // Nothing answers at this URL, so init in a fresh folder gets no DMO ID and emailSupport fails
    // with 1.
    System.setProperty("migs.serverUrl", "http://127.0.0.1:1/");
    bridge.init("game42", folder.newFolder("offline").getPath(), 1, "key", "1.0");
    assertEquals(1, bridge.emailSupport("Help"));

    System.setProperty("migs.serverUrl", server.getUrl());
    String id = start();
    assertEquals(0, bridge.emailSupport("Help"));
    // The email intent is started later, so the test waits for it before inspecting it.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent email = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    // The text must be the body, exactly 50 dashes and the DMO ID, with only whitespace between
    // them.
    assertTrue(text, text.matches("(?s)Help\\s+-{50}\\s+" + id + "\\s*"));
  }

  @Test
  public void rewardsBalanceReachesUnity() throws Exception {
    start();
    assertEquals(0, bridge.getRewardsBalance("OnBalance"));
    // The balance arrives later as a Unity message: status 0 and balance 100.
    waitFor(() -> logs("Unity").contains("Receiver.OnBalance(0::100)"));
  }

  @Test
  public void consumeRewardSendsTheNewBalanceOrAnError() throws Exception {
    start();
    assertEquals(0, bridge.consumeReward(30, "OnSpend"));
    // 30 taken from the balance of 100 leaves 70.
    waitFor(() -> logs("Unity").contains("Receiver.OnSpend(0::70)"));
    // 500 is more than the 70 left. The call still returns 0, and the failure shows only in the
    // second Unity message.
    assertEquals(0, bridge.consumeReward(500, "OnSpend"));
    waitFor(() -> logs("Unity").size() == 2);
    assertFalse(logs("Unity").get(1).startsWith("Receiver.OnSpend(0::"));
  }

  @Test
  public void storeItemsAreCachedAndFilteredByCategory() throws Exception {
    JSONArray all = cachedArray(() -> bridge.getStoreItems(null, true), "store.json", "storeItems");
    // All three cached items. The category coins keeps one, and an unknown category gives an empty
    // array rather than null.
    assertEquals(3, all.length());
    JSONArray coins = new JSONObject(bridge.getStoreItems("coins", true).substring(3)).getJSONArray("storeItems");
    assertEquals(1, coins.length());
    assertEquals("coins1000", coins.getJSONObject(0).getString("internalId"));
    assertEquals("0::{\"storeItems\":[]}", bridge.getStoreItems("none", true));
  }

  @Test
  public void storeItemIsFoundByInternalId() throws Exception {
    start();
    bridge.getStoreItems(null, true);
    waitFor(() -> read("store.json") != null);
    // The item's JSON follows 0::, and an ID absent from store.json gives 0::null.
    JSONObject item = new JSONObject(bridge.getStoreItemsWithInternalID("gems500").substring(3));
    assertEquals("com.example.gems500", item.getString("googleStoreId"));
    assertEquals("0::null", bridge.getStoreItemsWithInternalID("unknown"));
  }

  @Test
  public void newsArriveOnceCached() throws Exception {
    JSONArray news = cachedArray(bridge::getNews, "news.json", "news");
    assertEquals("Welcome to the new season", news.getJSONObject(0).getString("title"));
  }

  @Test
  public void giftsArriveOnceCached() throws Exception {
    JSONArray gifts = cachedArray(bridge::getGifts, "gifts.json", "gifts");
    assertEquals(2, gifts.length());
    assertEquals(1, gifts.getJSONObject(0).getInt("id"));
  }

  @Test
  public void consumeGiftTellsUnityAndTheServerDropsIt() throws Exception {
    String id = start();
    // The Unity message is sent before consumeGift returns, so the test reads it without waiting.
    assertEquals(0, bridge.consumeGift(1, "OnGift"));
    assertEquals("Receiver.OnGift(0::1)", logs("Unity").get(0));
    String gifts = "{\"gameId\":\"game42\",\"lang\":\"en_US\",\"DMOId\":\"" + id + "\"}";
    // The server drops gift 1, leaving only gift 2.
    waitFor(() -> ask("gift/get-gifts", gifts).getJSONArray("gifts").length() == 1);
    assertEquals(2, ask("gift/get-gifts", gifts).getJSONArray("gifts").getJSONObject(0).getInt("id"));
    // An unknown gift id gives 1 and sends no Unity message.
    assertEquals(1, bridge.consumeGift(0, "OnGift"));
    assertEquals(1, logs("Unity").size());
  }
}
