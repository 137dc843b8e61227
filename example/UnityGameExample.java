/*
 * Runs the game side end to end under Robolectric. It starts MIGSServerStub, points migs.serverUrl
 * at it, builds an Activity and fills a fresh MIGS directory with a profile.json. It then drives
 * MIGSBridgeForUnity and FacebookBridgeForUnity in the order a game would, printing each return
 * value through show. Answers that arrive later are awaited by polling: the DMO ID getter, the
 * store items, and the count of log lines under the tag Unity.
 */
import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.evtetec.migs.server.MIGSServerStub;
import com.jaldatra.MIGSBridge.MIGSBridgeForUnity;
import com.jaldatra.facebook.FacebookBridgeForUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity game's part, run under Robolectric: it starts the MIGS server stand-in, makes the
 * game's MIGS directory and calls the two bridges as Unity would, printing each return value.
 * Every log line shows, and the messages that reach Unity are logged under the tag "Unity".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void run() throws Exception {
        // Sends every log line to standard output, the server's and the Unity messages included.
        ShadowLog.stream = System.out;
        MIGSServerStub server = new MIGSServerStub();
        // Set before any bridge call, so the client that init builds talks to the local server.
        System.setProperty("migs.serverUrl", server.getUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        File migsDirectory = Files.createTempDirectory("migs").toFile();
        FileWriter profile = new FileWriter(new File(migsDirectory, "profile.json"));
        profile.write("{\"name\":\"Player\",\"score\":0}");
        profile.close();

        MIGSBridgeForUnity migs = MIGSBridgeForUnity.instance;
        migs.setObjectName(activity, "MIGSReceiver");
        show("init", migs.init("game42", migsDirectory.getPath(), 1, "privateKey", "1.0"));
        // init returns before the ID arrives from the server, so this polls every 50 ms until it
        // is set.
        while (migs.getCurrentUsersDMOId() == null) {
            Thread.sleep(50);
        }
        show("getCurrentUsersDMOId", migs.getCurrentUsersDMOId());
        // The client merges the server's profile into profile.json just after the ID arrives
        Thread.sleep(500);
        show("getProfile", migs.getProfile(null));
        show("updateProfile", migs.updateProfile("{\"score\":1500}"));
        show("getProfile", migs.getProfile(new String[] {"score"}));
        String storeItems;
        // The answer 0::null means store.json isn't cached yet, so this polls every 200 ms until
        // the items arrive.
        while ((storeItems = migs.getStoreItems(null, true)).equals("0::null")) {
            Thread.sleep(200);
        }
        show("getStoreItems", storeItems);
        show("getRewardsBalance", migs.getRewardsBalance("OnRewardsBalance"));
        // Waits for the balance message first, so the next count of 2 can only be reached by the
        // consume result.
        waitForUnityMessages(1);
        show("consumeReward", migs.consumeReward(30, "OnConsumeReward"));
        waitForUnityMessages(2);

        FacebookBridgeForUnity facebook = FacebookBridgeForUnity.instance;
        facebook.logIn(activity, "FacebookReceiver", "OnLogIn", true, new String[] {"user_friends"});
        show("logIn", "called");
        facebook.postScore("FacebookReceiver", "OnPostScore", 1500);
        show("postScore", "called");
        facebook.getScore("FacebookReceiver", "OnGetScore", new String[] {"me"});
        show("getScore", "called");
        // Runs what the facebook calls above queued on the main looper, so their callbacks happen
        // before logOut.
        shadowOf(Looper.getMainLooper()).idle();
        facebook.logOut();
        show("logOut", "called");
        server.stop();
    }

    private static void show(String call, Object returned) {
        System.out.println("==> " + call + " returned " + returned);
    }

    private static void waitForUnityMessages(int count) throws InterruptedException {
        while (ShadowLog.getLogsForTag("Unity").size() < count) {
            Thread.sleep(50);
        }
    }
}
