/*
 * Sends one POST whose body is the parameter map as a JSON object, with the auth header and
 * private key, and optionally the app version and an If-None-Match code. Callers set the URL,
 * parameters and callback before start(). start() runs _sendRequest on a new thread and passes the
 * connection itself, with the result, to requestCompleted on that thread. The handler can then
 * read getAttachedData and getETagValue from the connection it receives. A 304 becomes a made-up
 * success object without data, and any failure, from connecting to parsing the body, becomes null.
 */
package com.evtetec.migs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One request to the MIGS server: a POST of the parameters as one JSON object. start() sends it
 * on a thread of its own and hands the parsed answer to the callback interface on that thread.
 */
public class MIGSServerConnection {
  
  /**
   * HTTP Not Modified: the status a server gives when If-None-Match matches the current ETag.
   */
  private static final int kResponseCodeNotModified = 304;
  
  private final String mAuthHeader;
  private final String mPrivateKey;
  private final String mAppVersion;
  private String mUrl;
  private HashMap<String, Object> mParameters;
  private MIGSServerConnectionCallbackInterface mCallbackInterface;
  
  /**
   * Kept for the response handler; never sent.
   */
  private HashMap<String, Object> mAttachedData;
  
  /**
   * The ETag of an earlier answer, sent as If-None-Match.
   */
  private String mTrafficReducerCode;
  /**
   * Written by _sendRequest before the callback runs, so a handler reading it sees this answer's
   * ETag, or null when the header is absent.
   */
  private String mETagValue;
  
  public MIGSServerConnection(String authHeader, String privateKey, String appVersion) {
    mAuthHeader = authHeader;
    mPrivateKey = privateKey;
    mAppVersion = appVersion;
  }
  
  public void setUrl(String url) {
    mUrl = url;
  }
  
  public void setParameters(HashMap<String, Object> parameters) {
    mParameters = parameters;
  }
  
  public void setCallbackInterface(MIGSServerConnectionCallbackInterface callbackInterface) {
    mCallbackInterface = callbackInterface;
  }
  
  public void setAttachedData(HashMap<String, Object> attachedData) {
    mAttachedData = attachedData;
  }
  
  public HashMap<String, Object> getAttachedData() {
    return mAttachedData;
  }
  
  public void setTrafficReducerCode(String trafficReducerCode) {
    mTrafficReducerCode = trafficReducerCode;
  }
  
  /**
   * The answer's ETag header, or null.
   */
  public String getETagValue() {
    return mETagValue;
  }
  
  /**
   * setUrl, setParameters and setCallbackInterface must come first. A null URL only yields a null
   * answer, but a null callback throws on the worker thread after the request has been sent.
   */
  public void start() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        mCallbackInterface.requestCompleted(MIGSServerConnection.this, _sendRequest());
      }
    }).start();
  }
  
  private JSONObject _sendRequest() {
    try {
      HttpURLConnection connection = (HttpURLConnection)new URL(mUrl).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Authorization", mAuthHeader);
      connection.setRequestProperty("X-Private-Key", mPrivateKey);
      if (mAppVersion != null) {
        connection.setRequestProperty("X-App-Version", mAppVersion);
      }
      if (mTrafficReducerCode != null) {
        connection.setRequestProperty("If-None-Match", mTrafficReducerCode);
      }
      OutputStream out = connection.getOutputStream();
      out.write(new JSONObject(mParameters).toString().getBytes("UTF-8"));
      out.close();
      
      int httpCode = connection.getResponseCode();
      // Read before the 304 branch, so a Not Modified answer still updates getETagValue.
      mETagValue = connection.getHeaderField("ETag");
      if (httpCode == kResponseCodeNotModified) {
        // The cached copy is still current.
        return new JSONObject("{\"querySuccess\":true,\"responseCode\":304,\"dataPresent\":false,\"message\":\"Not Modified\"}");
      }
      // For codes of 400 and up, getInputStream throws, so the body is read from the error stream
      // instead and error answers reach the callback as JSON too.
      InputStream in = httpCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length;
      // Copies the body in 4096-byte chunks until read reports no more bytes.
      while ((length = in.read(buffer)) > 0) {
        body.write(buffer, 0, length);
      }
      in.close();
      return new JSONObject(body.toString("UTF-8"));
    } catch (Exception e) {
      return null;
    }
  }
}
