/*
 * Hosts the Unity player and connects calls from game scripts to Android services. onCreate reads
 * string resources, stores itself in the static mActivity, starts analytics and registers a WeChat
 * API handle, which a broadcast receiver keeps registered. Unity must call setUnityGameObjectName
 * before any callback can reach it, because callUnityFunc sends every message to that object and
 * only logs when no object is set. Login, role and logout reports go through the
 * ESDataAnalyManager singleton. Update, restart, QQ group and mini-program requests open other
 * apps or schedule a job.
 */
package com.calleno.esgame;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wcl.notchfit.NotchFit;
import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.args.NotchScreenType;
import com.wcl.notchfit.core.OnNotchCallBack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

 public class ESBaseActivity extends UnityPlayerActivity {

    /**
     * Static handle to the most recently created instance. ESDataAnalyManager reads its
     * application context, channel name and app version from it.
     */
    public static ESBaseActivity mActivity;
    public static final String TAG = "unity.support";
    public static boolean TAP_BOOTSTRAP_INITED;
    /**
     * Holds the user id from the last loginSuccess. It is an empty string until then, and
     * getUserId_2 returns it.
     */
    protected String CurrentUserId = "";
    protected boolean enterGameReported = false;
    /**
     * Starts as the CenterAPI string resource, which is null if that resource is missing.
     * onCenterAPIChanged replaces it.
     */
    public String CurrentCenterAPI;
    /**
     * Copied into each login success payload under the key isShowEatCrab. It is null when the
     * resource is missing.
     */
    public String IsShowEatCrab;
    private IWXAPI api;
    /**
     * Kept so that onDestroy unregisters the same receiver that onCreate registered.
     */
    private BroadcastReceiver wxRefreshReceiver;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentCenterAPI = getResString("CenterAPI");
        IsShowEatCrab = getResString("IsShowEatCrab");
        // Must be set before init runs, because init reads mActivity to pass the channel name and
        // app version to TapDB.
        mActivity = this;
        ESDataAnalyManager.getInstance().init(); 
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Registers the app with WeChat again each time this refresh broadcast arrives.
        registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wxRefreshReceiver);
        super.onDestroy();
    }
    
    /**
    * String转换成Map
    */
    public HashMap<String, String> stringToMap(String str) {
        //切割string字符串
        str = str.substring(0, str.length() - 1) + "}";
        //创建map对象
        HashMap<String, String> map = new HashMap<>();
        // Before parsing, the last character of str is replaced by a closing brace, so {"a":"1",
        // becomes {"a":"1"}. Each top-level key then maps to its optString value, and nested
        // objects become JSON text. A parse error is logged and an empty map is returned. An empty
        // str throws from substring before the try is reached.
        try {
            JSONObject jsonObject = new JSONObject(str);
            Iterator<String> iterator = jsonObject.keys();
            String key = null;
            String value = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = jsonObject.optString(key);
                Log.d("lyy","json_key:"+key);
                Log.d("lyy","json_value:"+value);
                map.put(key, value);
            }
        } catch (Exception e) {
            Log.e("lyy",e.toString());
        }
        return map;
    }

    public String getUserId_2()
    {
        return CurrentUserId;
    }

    // ====== activity lifecycle ================
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the share manager, whose handler has an empty body.
        ESShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult -- requestCode:" + requestCode);
    }

    // ====== native call to unity ===============
    public void setUnityGameObjectName(String name) {
        // Sets the target of every later callUnityFunc. Until this runs, callbacks to Unity are
        // dropped with an error log.
        gameObjectName = name;
        Log.d(TAG, "gameObjectName=" + name);
        ESDataAnalyManager.getInstance().activate();

        // Notch detection runs on the UI thread. When a notch is present, its height goes to Unity
        // as reportSafeAreaHeight, so a height of 80 is sent as the string "80".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    NotchFit.fit(mActivity, NotchScreenType.FULL_SCREEN, new OnNotchCallBack() {
                        @Override
                        public void onNotchReady(NotchProperty notchProperty) {
                            Log.d(TAG, "异形屏适配：" + notchProperty.toString());
                            if (notchProperty.isNotchEnable()) {
                                int height = notchProperty.getNotchHeight();
                                callUnityFunc("reportSafeAreaHeight", Integer.toString(height));
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        
    }

    
    /**
     * An empty or null gameObjectName means the message is only logged and never sent.
     */
    public void callUnityFunc(String funcName, String funcParam) {
        if(TextUtils.isEmpty(gameObjectName)) {
            Log.e(TAG, "gameObject is null, please set gameObject first");
        } else {
            UnityPlayer.UnitySendMessage(gameObjectName, funcName, funcParam);
        }
    }


    // ======== private common methods =========
	protected String getResString(String resName){
			// Looks the name up as a string resource of this package. getIdentifier returns 0 for
			// an unknown name and getString then throws, so a missing resource gives null.
			try {
					return getString(getResources().getIdentifier(resName, "string", getPackageName()));
			} catch (Exception e){
					Log.i(TAG, "找不到string资源:" + resName);
					return null;
			}
	}

    /**
     * Public entry point to the same lookup, so a missing name also gives null.
     */
    public String getConfigValue(String resName){
        return getResString(resName);
    }
    
    /**
     * Asks the activity to finish, then ends the whole process at once.
     */
    public void exitGame() {
        this.finish();
        System.exit(0);
    }




     
       
    /**
     * Name of the Unity object that receives callbacks. It is null until setUnityGameObjectName
     * runs.
     */
    private String gameObjectName;



    // ===== util common method ==============
    protected String readMetaDataFromApplication(String key, String defVal){
        // Reads meta-data from the application manifest. Missing meta-data, a missing key or an
        // unknown package all give defVal.
        try{
            Bundle config = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            return config == null ? defVal : config.getString(key, defVal);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            return defVal;
        }
    }

    
    protected void loginSuccess(String userId, String userToken, String userName, String prefix) {
        // Builds the onLoginSuccess payload, for example {"userId":"42",...,"msg":"success"}.
        // JSONObject.put removes a key whose value is null, so a missing IsShowEatCrab resource
        // leaves that key out.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("userToken", userToken);
            json.put("userName", userName);
            json.put("msg", "success");
            json.put("prefix", prefix);
            json.put("isShowEatCrab", IsShowEatCrab);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored before the callback is sent, so getUserId_2 returns the new id by the time Unity
        // handles onLoginSuccess.
        CurrentUserId = userId;
        // 发送回调
        callUnityFunc("onLoginSuccess", json.toString());
        ESHotUpdateManager.setPrivacyChecked();
    }

	/* Data Analysis */
    public void requestUpdateRole(String zoneId, String zoneName, String roleName, String roleId, String balance, String vipLevel, String roleLevel, String roleCTime, String roleLevelMTime, String partyId, String gender, String professionId, String profession, String levelUpTime, String offlineTime, String createTime, String dataType, String isCreate, String isEnterGame)
    {
        Log.i("ESDataAnalystic", "isCreat:" + isCreate + " isEnterGame:" + isEnterGame);
        // Only "True" or "true" count. If isCreate is set, it wins over isEnterGame, and anything
        // else is reported as an upgrade.
        if (isCreate.equals("True") || isCreate.equals("true"))
        {
            ESDataAnalyManager.getInstance().roleCreatePage(roleId, zoneId, zoneName);
        }
        else if (isEnterGame.equals("True") || isEnterGame.equals("true"))
        {
            ESDataAnalyManager.getInstance().enterGame(roleId, roleName, zoneId, zoneName, roleLevel);
        }else
        {
            // upgradeRole parses roleLevel as an integer, so a level that is not numeric throws
            // there.
            ESDataAnalyManager.getInstance().upgradeRole(roleId, roleLevel, roleName, zoneId, zoneName);
        }
    }
    /****************************************************************
     * Method: joinQQGroup
     * Main: 触发QQ群聊
     *************************************************************** */
    public boolean joinQQGroup(String key) {
        // The key is appended unencoded as the value of the k parameter in an already-encoded URL.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        // 此Flag可根据具体产品需要自定义，如设置，则在加群界面按返回，返回手Q主界面，不设置，按返回会返回到呼起产品界面
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws when no app handles this scheme, and the caller then gets false.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            Log.d(TAG, e.toString());
            return false;
        }
    }
    
    
    /**
     * Only the exact string "True" counts as a first login; "true" or any other value reports a
     * normal login. accountLogin behaves the same, and a null isFirstLogin throws.
     */
    public void reportLogin(String uid, String isFirstLogin) 
    {
        ESDataAnalyManager.getInstance().login(uid, isFirstLogin.equals("True"));
    }
    public void accountLogin(String uid, String isFirstLogin) 
    {
        ESDataAnalyManager.getInstance().login(uid, isFirstLogin.equals("True"));
    }

    /**
     * Hashes the bytes with MD5 and writes each digest byte as two lowercase hex digits, so the
     * 16-byte digest gives 32 characters. If MD5 is unavailable, an empty string is returned.
     */
    public static String encryptionMD5(byte[] bytes){
        StringBuffer md5StrBuff =  new StringBuffer();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);      
            byte[] byteArray = messageDigest.digest();
            for (int i = 0; i < byteArray.length; i++) {
                // Masking with 0xFF makes byte -1 give "ff" rather than "ffffffff". A one-digit
                // result gets a leading zero, so 0x0A becomes "0a".
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }    
        return md5StrBuff.toString();
    }


    /**
     * Returns the MD5 of the signing certificate as hex text, or an empty string if the package
     * lookup fails.
     */
    public String  getSignMd5Str() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            // Only the first signature in the array is hashed.
            Signature sign = signs[0];
            return encryptionMD5(sign.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    //分享能力
    public String getSupportedShares() {
        // Joins the fixed entries with commas, giving "1,2,3,4,5". A comma follows every entry
        // except the one in the last position.
        String[] outer = new String[] {"1", "2", "3","4","5"};
    
        String result = "";
        int i = 0;
        for (String x: outer) {
            if(!x.isEmpty()) {
                result += x;
                if(i < outer.length -1) {
                    result += ",";
                }
            }
            i++;
        }
        return result;
    }

    /**
     * getDataAnalyId returns 0, so this returns an empty string; only id 101 would read YW_APPKEY.
     */
    public String getDataAnalystAppParam(){
        int id = ESDataAnalyManager.getDataAnalyId();
        if(id == 101){
            return getResString("YW_APPKEY");
        }
        return "";
    }

    /**
     * A SparkChannel value of "empty" is replaced by a fixed default name. A missing resource
     * gives null from getResString, and equals then throws.
     */
    public String getChannelName() {
        String name = getResString("SparkChannel");

        if(name.equals("empty")) {
            name = "Dradevex";
        }

        return name;
    }

    /**
     * Falls back to the fixed string 1.99.99 when the package lookup fails.
     */
    public String getAppVersion(){
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.99.99";
        }
    }

    // 请求更新SDK
    public void requestSDKUpdate(String url) {
        // Opens the URL in whichever app handles ACTION_VIEW. Any failure, such as no handler, is
        // only logged.
        try {
            Uri u = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }



    
    /**
     * Sends Unity onLogoutSuccess with an empty parameter right after the analytics logout call.
     */
    public void requestLogout() {
        ESDataAnalyManager.getInstance().logout();
        callUnityFunc("onLogoutSuccess", "");
    }

    
    public void onCenterAPIChanged(String url) {
        CurrentCenterAPI = url;
    }


    /**
     * Starts the command and does not wait for it to finish. A non-null Process only means the
     * command was launched; an IOException gives null.
     */
    public static Process execRuntimeProcess(String order) {
        Process result = null;
        try {
            result = Runtime.getRuntime().exec(order);
        } catch (IOException e) {
            Log.d(TAG, "exec Runtime commond:" + order + ", IOException" + e);
            e.printStackTrace();
        }
        Log.d(TAG, "exec Runtime commond:" + order + ", Process:" + result);
        return result;
    }


    /**
     * SUCCESS is logged as soon as pm clear is launched, because execRuntimeProcess never checks
     * the exit code.
     */
    public void cleanLocalData() {
        String packageName = this.getPackageName();
        Process process = execRuntimeProcess("pm clear " + packageName);
        if (process == null) {
            Log.d(TAG, "Clear app data packageName:" + packageName + ", FAILED !");
        } else {
            Log.d(TAG, "Clear app data packageName:" + packageName + ", SUCCESS !");
        }
    }
    /**
     * Walks the tree depth-first, deleting files and then each subdirectory once its contents have
     * been handled.
     */
    private void cleanDirectory(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        File[] files = dir.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectory(file);
                try {
                    // File.delete fails on a directory that still holds files, so a directory that
                    // keeps a skipped file stays and false is logged.
                    Log.d(TAG, file.getAbsolutePath() + ": " + file.delete());
                } catch (Exception e) {
                    Log.d(TAG, file.getAbsolutePath() + ": " + e.getMessage());
                }
            } else {
                try {
                    String canonicalPath = file.getCanonicalPath();
                    // stop at library paths that must not be cleaned
                    if (canonicalPath.contains("/lib/") || canonicalPath.contains("lebian") || canonicalPath.contains("/lb_")) {
                        Log.d(TAG, file.getAbsolutePath() + ": skipped");
                        return;
                    }
                    Log.d(TAG, file.getAbsolutePath() + ": " + file.delete());
                } catch (Exception e) {
                    Log.d(TAG, file.getAbsolutePath() + ": " + e.getMessage());
                }
            }
        }
    }
    



    

    /**
     * Sends onLoginFailed with the payload {"msg":""}.
     */
    public void sendLoginFail() {
        // 发送回调        
        callUnityFunc("onLoginFailed", "{\"msg\":\"" + "" + "\"}");
    }


    /**
     * Same as requestSDKUpdate, but returns whether the VIEW intent was started.
     */
    public boolean requestUpdateGame(String url) {
        try {
            Uri u = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, u));
            return true;
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /* =========  AppBackend ======================*/
    public void requestRestartGame() {
        // Passes the runtime class, so a subclass activity is the one that reopens.
        restartByJobScheduler(this, this.getClass());
    }

    /**
     * Runs the restart job. The scheduler can bind it only if the manifest declares it with the
     * BIND_JOB_SERVICE permission.
     */
    public static class MyJobSchedulerService extends JobService {
        /**
         * The job runs in a new process, where static fields are empty, so the activity to open
         * comes from the job's extras. Returning false tells the scheduler the work is already
         * done and no background work remains.
         */
        public boolean onStartJob(JobParameters params) {
            Intent intent = new Intent().setClassName(this, params.getExtras().getString("mainActivity"));
            // Started from a service, the activity needs a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            jobFinished(params, false);
            return false;
        }
        /**
         * Returning false tells the scheduler not to run the job again if it is stopped early.
         */
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }


    // 通过JobScheduler来进行重启
    public static void restartByJobScheduler(Context context, Class<?> mainActivityClass) {
        // Puts the activity class name in the job extras, because the job runs in a fresh process
        // where static fields are empty.
        PersistableBundle extras = new PersistableBundle();
        extras.putString("mainActivity", mainActivityClass.getName());
        // Uses the fixed job id 0, so scheduling again replaces any pending restart job.
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, MyJobSchedulerService.class));
        builder.setExtras(extras);
        // The job runs between one and two seconds after scheduling.
        builder.setMinimumLatency(1000);
        builder.setOverrideDeadline(2000);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
        // The scheduler keeps the job after this process exits, so the restart still happens.
        System.exit(0);
    }


    /**
     * Returns true only when cn.dradevex.endless.BuildConfig has a public static boolean field with
     * this name and its value is true. Any lookup failure gives false.
     */
    public static boolean CheckBuildConfigField(String fieldName) {
        try {
            Class<?> buildConfigClass = Class.forName("cn.dradevex.endless.BuildConfig");
            Field field = buildConfigClass.getField(fieldName);
            if (field.getType() == boolean.class && Modifier.isStatic(field.getModifiers()))
                return field.getBoolean(null);
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /* =========  wechat ======================*/
    public void LaunchWechatMiniProgram(String userName, String path) {
        // Uses the api handle created in onCreate, so it must run after onCreate. The request
        // always targets the release build of the mini program.
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }





}
