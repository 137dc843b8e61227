/*
 * Drives FacebookBridgeForUnity.instance against the Facebook stubs and checks the lines it sends
 * to Unity, each of the form Object.Method(code::payload). Some answers are logged at once, such
 * as the token from opening a session. Others wait on the main looper, such as permission grants
 * and graph batches, so unity() must run that looper before those answers can be read. The bridge
 * instance, the active session and the graph of posted objects all stay in place from one test to
 * the next, so tests compare only messages they produced themselves.
 */
package com.jaldatra.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtetec.migs.MIGSTestSupport;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook calls as Unity starts them on FacebookBridgeForUnity.instance. */
@RunWith(RobolectricTestRunner.class)
public class FacebookBridgeForUnityTest extends MIGSTestSupport {

  /**
   * The same singleton serves every test; each logIn replaces its session rather than the bridge
   * itself.
   */
  private final FacebookBridgeForUnity facebook = FacebookBridgeForUnity.instance;

  /** The messages that reached Unity, once the main thread has run what was posted to it. */
  private static List<String> unity() {
    // Runs the Session permission grants and Request batches that were posted to the main looper;
    // without it only the synchronously logged messages would be visible.
    shadowOf(Looper.getMainLooper()).idle();
    return logs("Unity");
  }

  private void logIn() {
    // No permissions are asked for, so a login yields exactly one message at index 0 and the
    // test's own calls start at index 1.
    facebook.logIn(activity, "FB", "OnLogIn", true, new String[0]);
  }

  /** Sends an app request and gives its id. */
  private String sendRequest(String message) {
    facebook.sendRequest(activity, "FB", "OnSend", new String[] {"message", message});
    List<String> messages = unity();
    String last = messages.get(messages.size() - 1);
    // For example, a last line of "FB.OnSend(0::1000)" loses its 13-character prefix and the
    // closing parenthesis, leaving "1000".
    return last.substring("FB.OnSend(0::".length(), last.length() - 1);
  }

  @Test
  public void logInSendsTheTokenAndAgainOnceThePermissionsAreGranted() {
    facebook.logIn(activity, "FB", "OnLogIn", true, new String[] {"user_friends"});
    String firstToken = facebook.getAccessToken();
    // The first token is logged synchronously, because openActiveSession calls back OPENED
    // directly, so it is read before the looper runs.
    assertEquals("FB.OnLogIn(0::" + firstToken + ")", logs("Unity").get(0));
    List<String> messages = unity();
    // Running the looper grants user_friends, which replaces the token and sends a second login
    // message.
    assertEquals(2, messages.size());
    assertNotEquals(firstToken, facebook.getAccessToken());
    assertEquals("FB.OnLogIn(0::" + facebook.getAccessToken() + ")", messages.get(1));
  }

  @Test
  public void logOutClosesTheSessionAndGraphCallsThenFail() throws Exception {
    Field activeSession = Session.class.getDeclaredField("sActiveSession");
    activeSession.setAccessible(true);
    // Clears the static active session so that the first logOut meets no session at all and must
    // still complete.
    activeSession.set(null, null);
    facebook.logOut();
    logIn();
    facebook.logOut();
    assertNull(facebook.getAccessToken());
    facebook.graphRequest("FB", "OnGraph", "me/scores", "GET");
    // Index 1 follows the login message; the Request stub answers a closed session with "No open
    // session", which the bridge passes on with code 4.
    assertEquals("FB.OnGraph(4::No open session)", unity().get(1));
  }

  @Test
  public void addPermissionsSendsTheNewTokenAndPublishWithoutNamesIsOnlyLogged() {
    logIn();
    String token = facebook.getAccessToken();
    facebook.addPermissions(activity, "FB", "OnPermissions", false, new String[] {"publish_actions"});
    List<String> messages = unity();
    assertNotEquals(token, facebook.getAccessToken());
    assertEquals("FB.OnPermissions(0::" + facebook.getAccessToken() + ")", messages.get(1));
    facebook.addPermissions(activity, "FB", "OnPermissions", false, new String[0]);
    // With no permission names no request is posted, so the count stays at the login message plus
    // the first grant.
    assertEquals(2, unity().size());
    assertTrue(logs("BHVRLib").get(0).startsWith("Asking publish permission"));
  }

  @Test
  public void accessTokenIsTheOneSentToUnity() {
    logIn();
    assertEquals("FB.OnLogIn(0::" + facebook.getAccessToken() + ")", unity().get(0));
  }

  @Test
  public void friendsReachUnity() {
    logIn();
    facebook.getFriends("FB", "OnFriends");
    // Nothing is ever posted under me/friends, so the list is empty.
    assertEquals("FB.OnFriends(0::{\"data\":[]})", unity().get(1));
  }

  @Test
  public void sendRequestSendsTheRequestId() {
    logIn();
    String id = sendRequest("Play with me");
    // The id comes from the graph's counter, so it holds only digits.
    assertTrue(id, id.matches("[0-9]+"));
  }

  @Test
  public void getMessagesHoldsTheRequestsSent() {
    logIn();
    String id = sendRequest("Come back");
    facebook.getMessages("FB", "OnMessages");
    // Index 2 follows the login and the send answers.
    String messages = unity().get(2);
    assertTrue(messages, messages.startsWith("FB.OnMessages(0::{\"data\":["));
    assertTrue(messages, messages.contains("{\"message\":\"Come back\",\"id\":\"" + id + "\"}"));
  }

  @Test
  public void deleteMessageRemovesTheRequest() {
    logIn();
    String id = sendRequest("Gone soon");
    facebook.deleteMessage("FB", "OnDelete", id);
    assertEquals("FB.OnDelete(0::{\"success\":true})", unity().get(2));
    facebook.getMessages("FB", "OnMessages");
    assertFalse(unity().get(3).contains("\"id\":\"" + id + "\""));
  }

  @Test
  public void postScoreStoresItAsText() {
    logIn();
    facebook.postScore("FB", "OnScore", 1500);
    // The score is passed as the int 1500 but is read back below as the string "1500".
    assertTrue(unity().get(1).startsWith("FB.OnScore(0::{\"id\":"));
    facebook.graphRequest("FB", "OnScores", "/me/scores", "GET");
    assertTrue(unity().get(2).contains("\"score\":\"1500\""));
  }

  @Test
  public void getScoreAnswersOncePerUser() {
    logIn();
    facebook.getScore("FB", "OnScores", new String[] {"me", "42"});
    List<String> messages = unity();
    // One login message plus one answer for each of the two users.
    assertEquals(3, messages.size());
    // The first user's scores may include ones that earlier tests posted to me/scores, so only the
    // prefix is checked.
    assertTrue(messages.get(1).startsWith("FB.OnScores(0::{\"data\":["));
    assertEquals("FB.OnScores(0::{\"data\":[]})", messages.get(2));
  }

  @Test
  public void getPicturePutsEachUsersDataBeforeTheJson() {
    logIn();
    facebook.getPicture("FB", "OnPicture", new String[] {"1", "2"}, new String[] {"first", "second"},
        new String[] {"type", "large"});
    List<String> messages = unity();
    // Each user's data string is placed in front of the JSON of that user's own answer, in the
    // order the ids were given.
    assertEquals("FB.OnPicture(0::first{\"data\":[]})", messages.get(1));
    assertEquals("FB.OnPicture(0::second{\"data\":[]})", messages.get(2));
  }

  @Test
  public void graphRequestSendsUserDataAndTheAnswer() {
    logIn();
    facebook.graphRequest("FB", "OnGraph", "me/achievements", "POST", new String[] {"title", "Winner"}, "u1");
    String posted = unity().get(1);
    // u1 is the user data; the id that follows is the one the graph assigned to the posted
    // achievement.
    assertTrue(posted, posted.matches("FB\\.OnGraph\\(0::u1\\{\"id\":\"[0-9]+\"\\}\\)"));
  }

  @Test
  public void oddCountsOfArgumentsSendNoMessage() {
    logIn();
    // A key without a value: neither call reaches Unity, which is why only the login message is
    // counted, and each call leaves one entry under BHVR.Lib.
    facebook.sendRequest(activity, "FB", "OnSend", new String[] {"message"});
    facebook.graphRequest("FB", "OnGraph", "me/scores", "POST", new String[] {"score"});
    assertEquals(1, unity().size());
    assertEquals(2, logs("BHVR.Lib").size());
  }
}
