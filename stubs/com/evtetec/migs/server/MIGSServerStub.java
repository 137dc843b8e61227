/*
 * Each request body is parsed as JSON and dispatched by endpoint under a lock on the server. A
 * successful answer gains querySuccess, responseCode 200 and dataPresent, which is true when the
 * endpoint added any field. A thrown exception, such as an unknown DMOId or endpoint, gives a body
 * with responseCode 400, yet it is still sent with HTTP status 200. Accounts are shared through
 * three maps keyed by DMOId, device id and "type:id" external id, and a device's first visit
 * creates an account "dmo" plus the next count.
 */
package com.evtetec.migs.server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the MIGS game server: a small HTTP server on 127.0.0.1, on a free port, that keeps
 * its accounts in memory and answers each endpoint that MIGSClient calls, at getUrl() + endpoint,
 * from the parameters that it gets. The store items, news, friends, a new account's gifts and
 * reward balance, and the support address come from migs-server-data.json beside it. The store,
 * news, gifts and friends answers carry an ETag, and a request whose If-None-Match equals it gets
 * 304 Not Modified. Each request is logged under the tag "MIGSServer".
 */
public class MIGSServerStub implements HttpHandler {

    private static final String TAG = "MIGSServer";

    private static class Account {
        final String mId;
        final JSONObject mGameProfiles = new JSONObject();
        JSONArray mGifts;
        int mCurrency;

        Account(String id) {
            mId = id;
        }

        JSONObject toJSON(String gameKey) throws Exception {
            return new JSONObject().put("_id", mId).putOpt(gameKey, mGameProfiles.opt(gameKey));
        }
    }

    private final HttpServer mServer;
    private final JSONObject mData;
    private final HashMap<String, Account> mAccounts = new HashMap<String, Account>();
    private final HashMap<String, Account> mDevices = new HashMap<String, Account>();
    private final HashMap<String, Account> mExternalIds = new HashMap<String, Account>();

    public MIGSServerStub() throws Exception {
        mData = new JSONObject(read(getClass().getResourceAsStream("migs-server-data.json")));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        Log.i(TAG, endpoint + " " + body);
        JSONObject answer;
        String eTag = null;
        synchronized (this) {
            try {
                answer = answer(endpoint, new JSONObject(body));
                if (answer.has("storeItems") || answer.has("news") || answer.has("gifts") || answer.has("friends")) {
                    eTag = "\"" + Integer.toHexString(answer.toString().hashCode()) + "\"";
                }
                boolean dataPresent = answer.length() > 0;
                answer.put("querySuccess", true).put("responseCode", 200)
                        .put("dataPresent", dataPresent).put("message", "OK");
            } catch (Exception e) {
                answer = new JSONObject();
                try {
                    answer.put("querySuccess", false).put("responseCode", 400)
                            .put("dataPresent", false).put("message", String.valueOf(e.getMessage()));
                } catch (Exception ignore) {
                }
            }
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (eTag != null) {
            exchange.getResponseHeaders().set("ETag", eTag);
        }
        if (eTag != null && eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private JSONObject answer(String endpoint, JSONObject parameters) throws Exception {
        JSONObject answer = new JSONObject();
        String gameKey = "game_" + parameters.optString("gameId");
        String externalId = parameters.optString("external_id_type") + ":" + parameters.optString("external_id");
        if (endpoint.equals("user/find-or-create-dmoid")) {
            String deviceId = parameters.getString("deviceId");
            if (!mDevices.containsKey(deviceId)) {
                Account account = new Account("dmo" + (mAccounts.size() + 1));
                account.mGifts = new JSONArray(mData.getJSONArray("gifts").toString());
                account.mCurrency = mData.getInt("rewardBalance");
                mAccounts.put(account.mId, account);
                mDevices.put(deviceId, account);
            }
            answer.put("account", mDevices.get(deviceId).toJSON(gameKey));
        } else if (endpoint.equals("user/get-profile")) {
            answer.put("account", account(parameters).toJSON(gameKey));
        } else if (endpoint.equals("user/update-profile")) {
            account(parameters).mGameProfiles.put(gameKey, parameters.getJSONObject("gameFields"));
        } else if (endpoint.equals("user/get-profile-with-external-id")) {
            if (!mExternalIds.containsKey(externalId)) {
                throw new IllegalArgumentException("No account has the external ID " + externalId);
            }
            answer.put("account", mExternalIds.get(externalId).toJSON(gameKey));
        } else if (endpoint.equals("user/assign-external-id")) {
            mExternalIds.put(externalId, account(parameters));
        } else if (endpoint.equals("user/update-friends")) {
            account(parameters);
        } else if (endpoint.equals("user/get-friends")) {
            account(parameters);
            JSONArray friends = mData.getJSONArray("friends");
            JSONArray answerFriends = new JSONArray();
            for (int i = 0; i < friends.length(); i++) {
                answerFriends.put(new JSONObject(friends.getJSONObject(i), parameters.getString("friendFields").split(",")));
            }
            answer.put("friends", answerFriends);
        } else if (endpoint.equals("store")) {
            account(parameters);
            answer.put("storeItems", mData.getJSONArray("storeItems"));
        } else if (endpoint.equals("game/get-news")) {
            JSONObject news = mData.getJSONObject("news");
            answer.put("news", news.has(parameters.optString("lang")) ? news.get(parameters.getString("lang")) : news.get("en_US"));
        } else if (endpoint.equals("gift/get-gifts")) {
            answer.put("gifts", account(parameters).mGifts);
        } else if (endpoint.equals("gift/consume-gift")) {
            JSONArray gifts = account(parameters).mGifts;
            for (int i = 0; ; i++) {
                if (i == gifts.length()) {
                    throw new IllegalArgumentException("No gift " + parameters.getInt("giftId"));
                }
                if (gifts.getJSONObject(i).getInt("id") == parameters.getInt("giftId")) {
                    gifts.remove(i);
                    break;
                }
            }
        } else if (endpoint.equals("offer-reward/get-reward")) {
            answer.put("currency", account(parameters).mCurrency);
        } else if (endpoint.equals("offer-reward/consume-reward")) {
            Account account = account(parameters);
            if (parameters.getInt("currency") > account.mCurrency) {
                throw new IllegalArgumentException("The balance is too low");
            }
            account.mCurrency -= parameters.getInt("currency");
            answer.put("currency", account.mCurrency);
        } else if (endpoint.equals("game/get-misc-configuration")) {
            answer.put("supportEmailAddress", mData.getString("supportEmailAddress"));
        } else {
            throw new IllegalArgumentException("Unknown endpoint " + endpoint);
        }
        return answer;
    }

    private Account account(JSONObject parameters) {
        Account account = mAccounts.get(parameters.optString("DMOId"));
        if (account == null) {
            throw new IllegalArgumentException("Unknown DMOId " + parameters.optString("DMOId"));
        }
        return account;
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
