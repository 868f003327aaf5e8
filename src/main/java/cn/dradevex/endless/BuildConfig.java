package cn.dradevex.endless;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kuyougames.bahamut.tw";
  public static final String BUILD_TYPE = "TWGoogle";
  public static final String FLAVOR = "twSDKNoLebianNoNotificationKochavaAdUnityTW2022NoShare";
  public static final int VERSION_CODE = 172;
  public static final String VERSION_NAME = "2.0.232";
  // Field from the current flavor configuration:
  public static final String FLAVOR_AD = "adUnity";
  public static final String UNITYAD_APPID = "UNITY_GAME_ID";
  public static final String UNITYAD_UNITID = "Android_Rewarded";
  public static final String FLAVOR_DataAnalystic = "kochava";
  public static final String FLAVOR_HotUpdate = "noLebian";
  public static final String FLAVOR_Notification = "noNotification";
  public static final String FLAVOR_SDK = "twSDK";
  public static final String FLAVOR_Bundle = "TW2022";
  public static final String FLAVOR_Share = "noShare";
  public static final String WECHAT_APP_ID = "WECHAT_APP_ID";
}
