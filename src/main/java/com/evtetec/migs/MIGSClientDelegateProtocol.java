package com.evtetec.migs;

/**
 * What MIGSClient calls on the object that uses it. Answers to server requests arrive here, on the
 * thread that handled the response.
 */
public interface MIGSClientDelegateProtocol {
  
  void onSetDisneyMobileId(String disneyMobileId);
  
  /**
   * Chooses between the cached profile and the server's when their dates can't decide.
   * @return the profile to keep
   */
  String selectProfile(String localProfile, String remoteProfile);
  
  void onSetFacebookId(int errorCode);
  
  void onGetLeaderboard(String leaderboardJSON, int errorCode);
  
  void onConsumeGift(int giftId, int errorCode);
  
  void onGetRewardsBalance(int balance, int errorCode);
  
  void onConsumeRewards(int balance, int errorCode);
}
