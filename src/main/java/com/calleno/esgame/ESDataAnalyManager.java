/*
 * Sends game analytics to the Kochava tracker and to TapDB through a lazily created singleton.
 * init starts both services once and must run after ESBaseActivity has set mActivity, because
 * TapDB setup reads the channel name and app version from it. Login, role and purchase reports
 * become Kochava events, and entering the game or levelling up also updates the TapDB profile.
 * Lifecycle hooks, order creation and logout have empty bodies.
 */
package com.calleno.esgame;

import android.app.Application;
import android.util.Log;

import com.base.oaid.IdsManager;
import com.kochava.tracker.Tracker;
import com.kochava.tracker.events.Event;
import com.kochava.tracker.events.EventType;
import com.tds.common.utils.SP;
import com.tds.tapdb.sdk.TapDB;

import org.json.JSONObject;

public class ESDataAnalyManager {
    public static final String TAP_CLIENTID = "YOUR_TAPDB_CLIENT_ID";


    private static ESDataAnalyManager _instance;
    /**
     * init is synchronized and sets this first, so only the first call starts the services.
     */
    private boolean isInited = false;
    
    public static ESDataAnalyManager getInstance() {
        if (_instance == null) {
            _instance = new ESDataAnalyManager();
        }
        return _instance;
    }
    
    public static int getDataAnalyId() { 
        return 0; 
    } // 101:YW
    public static boolean isSupportDataAnaly(){
        return true;
    }

    public ESDataAnalyManager() {
    }
    public synchronized void init(){
        if(!isInited) {
            isInited = true;
            Tracker.getInstance().startWithAppGuid(MainActivity.currentActivity,"YOUR_KOCHAVA_APP_GUID");
            // Sets up the SP store only if it has not been set up yet.
            if(!SP.inited()) {
                Log.d("ESDataAnalyManager","init SP");
                SP.initialize(MainActivity.currentActivity);
            }
            TapDB.init(ESBaseActivity.mActivity.getApplicationContext(), TAP_CLIENTID, ESBaseActivity.mActivity.getChannelName(), ESBaseActivity.mActivity.getAppVersion(), true);
        }
    }

    public void activate(){ 
        
    }

    public void initApplication(Application application) {

    }
    
    /**
     * Reads the device OAID through IdsManager using mActivity's application context, so
     * ESBaseActivity.onCreate must have run.
     */
    public String GetOAID()
    {
        return IdsManager.getInstance(ESBaseActivity.mActivity.getApplicationContext()).getOAID();
    }
	
    public void OnCreate(){ 
    }
     
    public void onResume(){ 
    }
     
    public void onPause(){ 
    }
     
    public void onStop(){
    }
     
    public void onDestroy(){ 
    }
     
    public void exit(){

    }
     
    /**
     * A first login is sent as the registration-complete event and any other login as an event
     * named Login.
     */
    public void login(String uid, boolean isFirstLogin) {
        if(isFirstLogin) {
            Event.buildWithEventType(EventType.REGISTRATION_COMPLETE).send();
        } else {
            Event.buildWithEventName("Login").send();
        }
        
    }
     
    public void serverPage(){ 
        Event.buildWithEventName("ServerPage").send();
    }
     
    public void roleCreatePage(String roleId,String serverId,String serverName){
        Event.buildWithEventName("ShowCreateRolePage").send();
    }
     
    /**
     * roleLevel must be a decimal integer string such as "12". Otherwise Integer.parseInt throws
     * before any level is recorded.
     */
    public void upgradeRole(String roleId,String roleLevel,String roleName,String serverId,String serverName){
        TapDB.setLevel(Integer.parseInt(roleLevel));
        Event.buildWithEventType(EventType.LEVEL_COMPLETE).setLevel(roleLevel).send();
    }
     
    /**
     * Sets the TapDB user, name and server, then sends EnterGame with the role id as the user id.
     */
    public void enterGame(String roleId,String roleName,String serverId,String serverName,String vipLevel){
        Log.i("ESDataAnaly","setId"+roleId);
        TapDB.setUser(roleId);
        TapDB.setName(roleName);
        TapDB.setServer(serverId);
        Event.buildWithEventName("EnterGame").setUserId(roleId).send();
    }
     
    public void createOrder(String cpOrderId,String needPay,String orderName,String serverId,String roleId,String roleName,String roleLevel,String payChannel){
    }
     
    /**
     * Dividing by 100.0f keeps the cents, whereas integer division would turn 499 into 4.
     */
    public void clientNotify(String cpOrderId,String channelOrderId,String skuId,int priceInCents){
        // The price is in cents. For example, 499 is sent as a price of 4.99 USD.
        Event.buildWithEventType(EventType.PURCHASE).setPrice(priceInCents/100.0f).setName(skuId).setCurrency("usd").send();
    }
     
    /**
     * Kochava gets the params as a single custom string keyed by the event name. An error from
     * either call is logged and swallowed, so TapDB may record the event without Kochava.
     */
    public void customEvent(String eventName,JSONObject params){
        try {
            TapDB.trackEvent(eventName, params);
            Event.buildWithEventName(eventName).setCustomStringValue(eventName,params.toString()).send();
        }catch (Exception ex){
            Log.e(ESBaseActivity.TAG,ex.toString());
        }
    }
     
    /**
     * Invalid JSON throws while parsing, before either tracker is called, so nothing is sent.
     */
    public void customEvent(String eventName,String params){
        try {
            JSONObject json = new JSONObject(params);
            TapDB.trackEvent(eventName, json);
            Event.buildWithEventName(eventName).setCustomStringValue(eventName,params).send();
        }catch (Exception ex){
            Log.e(ESBaseActivity.TAG,ex.toString());
        }
    }

    public void logout(){}
}
