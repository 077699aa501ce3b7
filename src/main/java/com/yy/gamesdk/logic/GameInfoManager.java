/*
 * Holds process-wide game state in a lazily created singleton: the game's AppInfo, the current
 * LoginInfo, game JSON supplied by callers and a run-source tag. The constructor reads an optional
 * properties file from external storage. init(AppInfo) must run before any method that reads
 * mGameInfo, because those dereference it directly. notifyGameZone maps a partner server id to a
 * server id over HTTP, stores it as the game zone and broadcasts a change.
 */
package com.yy.gamesdk.logic;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoManager {
    public static final String TAG = "GameInfoManager";
    
    /**
     * Created on the first getInstance call; the synchronized accessor stops two threads from
     * building separate instances.
     */
    private static GameInfoManager sGameInfoManager = null;
    
    private static String GAMENAME = "gameName";
    
    private AppInfo mGameInfo;
    private LoginInfo mUserInfo = new LoginInfo();
    private JSONObject mGameJsonInfo;
    
    /**
     * Stays null when external storage is not mounted or the properties file does not exist.
     */
    private Properties mProperties = null;
    
    private GameInfoManager() {
        loadExternalConfig();
    }
    
    public static synchronized GameInfoManager getInstance(){
        if(sGameInfoManager == null){
            sGameInfoManager = new GameInfoManager();
        }
        return sGameInfoManager;
    }
    
    /**
     * A "Debug" property of "true" or "1" forces debug on. Any other value leaves the AppInfo's
     * own flag untouched, so this never turns debug off.
     */
    public void init(AppInfo gameInfo) {
        mGameInfo = gameInfo;
        
        if(mProperties != null){
            String isDebug = mProperties.getProperty("Debug");
            if(isDebug != null && (isDebug.equals("true") || isDebug.equals("1"))) {
                mGameInfo.setDebug(true);
            }
        }
    }
    
    public AppInfo getAppInfo(){
        return mGameInfo;
    }
    
    public boolean isDebug(){
        return mGameInfo.isDebug();
    }
    
    /**
     * Returns null when no game JSON has been set or when it has no "gameName" key, because the
     * JSONException is caught.
     */
    public String getGameName() {
        String gameName = null;
        if (mGameJsonInfo != null) {
            try {
                gameName = mGameJsonInfo.getString(GAMENAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gameName;
    }
    
    public JSONObject getGameJsonInfo() {
        return mGameJsonInfo;
    }
    
    public void setGameJsonInfo(JSONObject gameJsonInfo) {
        mGameJsonInfo = gameJsonInfo;
    }
    
    /**
     * The file sits at a fixed path under the external storage root, and util.loadConfig parses it
     * into Properties.
     */
    private void loadExternalConfig(){
        String state = Environment.getExternalStorageState();         
        if(Environment.MEDIA_MOUNTED.equals(state)){
            String configPath = Environment.getExternalStorageDirectory() + "/com.yy.yygamesdkExt/config/properties.dat";
            File file = new File(configPath);
            if (file.exists()) {
                mProperties = util.loadConfig(configPath);
            }
        }
    }
    
    private static final String SERVER_MAP_URL = "http://ws.serverlookup.example/out/getServerByPartnerServerId.do?" +
                                                  "gameId=%s&partnerServerId=%s";

    /**
     * The zone is cleared first, so it reads as empty until the mapping succeeds and stays empty
     * if the request or parsing fails. The URL takes the app id and the partner server id in that
     * order.
     */
    public void notifyGameZone(final String server) {
        mGameInfo.setGameZone("");

        String mapUrl = String.format(SERVER_MAP_URL, mGameInfo.getAppId(), server);
        Log.i(TAG, "enterGameServer:" + server + ", now begin to map server info:" + mapUrl);
        Listener<JSONObject> listener = new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    JSONObject data = response.getJSONObject("data");
                    // A missing "status" or "data" key throws JSONException and is only logged,
                    // like a non-200 status.
                    if (status == 200 && data != null) {
                        String duowanServer = data.getString("serverId");
                        mGameInfo.setGameZone(duowanServer);
                        // The broadcast fires only after a successful mapping has stored the new
                        // zone.
                        onServerChanged();
                    } else {
                        Log.e(TAG, "Get server map response ok, but parse error, status = " + status);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get server map response error, JSONException" + e.getMessage());
                }
            }

            @Override
            public void onError(NetroidError error) {
                Log.e(TAG, "Get server map response NetroidError:" + error.getMessage());
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(mapUrl, null, listener);
        // Netroid queues the request and later calls the listener with the parsed JSON or an
        // error.
        Netroid.addRequest(request);
    }

    public int getScreenOrientation() {
        return mGameInfo.getScreenOrientation();
    }

    public void setScreenOrientation(int screenOrientation) {
        mGameInfo.setScreenOrientation(screenOrientation);
    }

    /**
     * Sent through the application context so receivers registered for this action hear about the
     * zone change without a reference to this class.
     */
    private void onServerChanged() {
        Intent intent = new Intent();
        intent.setAction("com.duowan.mobile.gamesdk.action.server.changed");
        util.getGlobalApplicationContext().sendBroadcast(intent);
    }

    /**
     * Adds the app id as "game". A "channel" parameter is added only when ShareFileTool returns a
     * non-empty channel.
     */
    public String getGameDetailUrl(){
        String channel = ShareFileTool.getChannel(util.getGlobalApplicationContext());
        UrlBuilder urlBuilder = new UrlBuilder("http://games.portal.example/client/gameDetail.do");
        urlBuilder.add("game", getAppInfo().getAppId());
        if (channel != null && channel.length() > 0) {
            urlBuilder.add("channel", channel);
        }
        return urlBuilder.Build();
    }

    /**
     * Replaces the default empty LoginInfo, so getUserInfo returns null only if null is set here.
     */
    public void setUserInfo(LoginInfo li) {
        mUserInfo = li;
    }

    public LoginInfo getUserInfo() {
        return mUserInfo;
    }

    // 游戏来源，默认为FROM_PH_DESKLINK
    private String mRunSource = "FROM_PH_DESKLINK";
    
    public void setRunSource(String rso){
        mRunSource = rso;
    }

    public String getRunSource() {
        return mRunSource;
    }
}
