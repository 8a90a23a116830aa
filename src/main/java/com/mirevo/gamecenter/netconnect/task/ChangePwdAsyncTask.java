/*
 * Posts a password-change request once on a background thread and reports the outcome to the
 * supplied Handler as a single Message whose what is a success or failure tag from NetConfig.
 */
package com.mirevo.gamecenter.netconnect.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mirevo.gamecenter.netconnect.NetConfig;
import com.mirevo.gamecenter.netconnect.util.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

public class ChangePwdAsyncTask extends AsyncTask<Map<String, String>, Void, Void> {
  private Handler handler;
  private String postUrl;
  private String sourcePwd;

  public ChangePwdAsyncTask(Handler handler, String postUrl, String sourcePwd) {
    this.handler = handler;
    this.postUrl = postUrl;
    this.sourcePwd = sourcePwd;
  }

  protected Void doInBackground(Map<String, String>[] params) {
    try {
      JSONObject jsonObject = new JSONObject(HttpUtil.doHttpPost(params[0], this.postUrl));
      if (jsonObject.getInt("errno") == 0) {
        Message successMessage = new Message();
        successMessage.what = NetConfig.TAG_CALLBACK_SUCCESS;
        // The object is the password given to the constructor, not anything read from the
        // response.
        successMessage.obj = this.sourcePwd;
        this.handler.sendMessage(successMessage);
      } else {
        Message errorMessage = new Message();
        errorMessage.what = NetConfig.TAG_CALLBACK_FAILED;
        // An errno other than 0 forwards the server's errmsg text; a response lacking errmsg
        // throws and falls to the catch, which sends the fixed text instead.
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
