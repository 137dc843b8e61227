/*
 * Base for the MIGS tests. Before each test it starts MIGSServerStub, points migs.serverUrl at it,
 * builds an Activity, makes it UnityPlayer.currentActivity and creates a fresh migs folder holding
 * a default profile.json; after each test it stops the server. Subclasses create an account with
 * seedAccount, query the server directly with ask, and read what was logged with requests and
 * logs. They await background work with waitFor and handle files in the folder with read and
 * write.
 */
package com.evtetec.migs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.evtetec.migs.server.MIGSServerStub;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The MIGS server stand-in on 127.0.0.1, a game Activity and a MIGS directory for each test. */
public abstract class MIGSTestSupport {

  /**
   * TemporaryFolder deletes the folder after each test, so no cache file outlives the test that
   * wrote it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  protected MIGSServerStub server;
  protected Activity activity;
  protected File dir;

  @Before
  public void startServer() throws Exception {
    server = new MIGSServerStub();
    // Set before each test, so a test that points it at another server affects only itself.
    System.setProperty("migs.serverUrl", server.getUrl());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    dir = folder.newFolder("migs");
    // The default profile; several tests compare against exactly this text.
    write("profile.json", "{\"name\":\"Player\",\"score\":0}");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** A returning player: the server's account of a device, cached in data.json. */
  protected String seedAccount() throws Exception {
    // Creates or finds the account for deviceId device1 and writes its _id to data.json as the
    // DMOId, so a client started afterwards already has an ID.
    String id = ask("user/find-or-create-dmoid", "{\"gameId\":\"game42\",\"deviceId\":\"device1\"}")
        .getJSONObject("account").getString("_id");
    write("data.json", new JSONObject().put("DMOId", id).toString());
    return id;
  }

  /** What the MIGS server answers at the endpoint, asked through MIGSServerConnection. */
  protected JSONObject ask(String endpoint, String parameters) throws Exception {
    // The callback runs on the connection's own thread, so the answer comes back through a queue.
    BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    HashMap<String, Object> map = new HashMap<>();
    JSONObject json = new JSONObject(parameters);
    // Copies each top-level key into the map that MIGSServerConnection takes; nested objects stay
    // JSONObject values.
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, json.get(key));
    }
    MIGSServerConnection connection = new MIGSServerConnection("FD test", "key", "1.0");
    connection.setUrl(server.getUrl() + endpoint);
    connection.setParameters(map);
    // A null answer becomes an empty object because LinkedBlockingQueue rejects null; a test then
    // fails on the missing key instead of waiting.
    connection.setCallbackInterface((c, answer) -> answers.add(answer == null ? new JSONObject() : answer));
    connection.start();
    // Waits at most 10 seconds. On timeout poll gives null and assertNotNull fails the test.
    JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
    assertNotNull(answer);
    return answer;
  }

  /** The bodies of the requests that reached the server at the endpoint. */
  protected static List<String> requests(String endpoint) {
    // The trailing space makes the match exact, so user/get-profile does not also match
    // user/get-profile-with-external-id.
    return logs("MIGSServer").stream().filter(msg -> msg.startsWith(endpoint + " ")).collect(Collectors.toList());
  }

  protected static List<String> logs(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
  }

  /**
   * Up to 200 tries, 50 ms apart, about 10 seconds in all. A condition that throws, such as a call
   * on the null read gives for a missing file, counts as not yet true.
   */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200; i++) {
      try {
        if (condition.call()) {
          return;
        }
      } catch (Exception retry) {
      }
      Thread.sleep(50);
    }
    fail("timed out");
  }

  protected String read(String name) throws Exception {
    File file = new File(dir, name);
    // Null for a missing file, which callers use to wait for a cache file to appear.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
  }

  protected void write(String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
