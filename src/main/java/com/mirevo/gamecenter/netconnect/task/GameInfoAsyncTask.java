/*
 * Posts a game-info request once on a background thread and turns the JSON reply into a GameInfo
 * sent to the supplied Handler, or sends a failure message otherwise.
 */
package com.mirevo.gamecenter.netconnect.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mirevo.gamecenter.netconnect.NetConfig;
import com.mirevo.gamecenter.netconnect.bean.GameInfo;
import com.mirevo.gamecenter.netconnect.util.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

public class GameInfoAsyncTask extends AsyncTask<Map<String, String>, Void, Void> {
  private Handler handler;
  private String postUrl;

  public GameInfoAsyncTask(Handler handler, String url) {
    this.handler = handler;
    this.postUrl = url;
  }

  protected Void doInBackground(Map<String, String>[] params) {
    try {
      JSONObject jsonObject = new JSONObject(HttpUtil.doHttpPost(params[0], this.postUrl));
      if (jsonObject.getInt("errno") == 0) {
        // data must be a JSON object; anything else throws ClassCastException, which the catch
        // turns into the fixed failure text.
        JSONObject gameJson = (JSONObject) jsonObject.get("data");
        GameInfo gameInfo = new GameInfo();
        // Each of game_ename, game_name and gid must be present, or getString throws and no
        // GameInfo is sent.
        gameInfo.setGame_ename(gameJson.getString("game_ename"));
        gameInfo.setGame_name(gameJson.getString("game_name"));
        gameInfo.setGid(gameJson.getString("gid"));
        Message successMessage = new Message();
        successMessage.what = NetConfig.TAG_CALLBACK_SUCCESS;
        successMessage.obj = gameInfo;
        this.handler.sendMessage(successMessage);
      } else {
        Message errorMessage = new Message();
        errorMessage.what = NetConfig.TAG_CALLBACK_FAILED;
        // The server's errmsg becomes the failure object, so the Handler gets a String on both
        // failure paths.
        errorMessage.obj = jsonObject.getString("errmsg");
        this.handler.sendMessage(errorMessage);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      Message failureMessage = new Message();
      failureMessage.what = NetConfig.TAG_CALLBACK_FAILED;
      failureMessage.obj = "网络异常或服务器无响应";
      this.handler.sendMessage(failureMessage);
    }
    return null;
  }
}
