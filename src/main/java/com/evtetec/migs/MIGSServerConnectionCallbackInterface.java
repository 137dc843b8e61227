package com.evtetec.migs;

import org.json.JSONObject;

/**
 * Receives the answer of a MIGSServerConnection.
 */
public interface MIGSServerConnectionCallbackInterface {
  
  /**
   * @param responseJSONObject
   *   The parsed answer, or null when the server couldn't be reached or didn't answer JSON.
   */
  void requestCompleted(MIGSServerConnection connection, JSONObject responseJSONObject);
}
