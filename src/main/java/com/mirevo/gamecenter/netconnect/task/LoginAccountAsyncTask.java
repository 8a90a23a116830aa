/*
 * Logs in on a background thread: posts the parameters, builds a UserInfo from the reply's data
 * object, stores the username with the password given at construction through GameDBHelper, and
 * sends one Message to the Handler after the loop ends.
 */
package com.mirevo.gamecenter.netconnect.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mirevo.gamecenter.netconnect.NetConfig;
import com.mirevo.gamecenter.netconnect.bean.UserInfo;
import com.mirevo.gamecenter.netconnect.db.GameDBHelper;
import com.mirevo.gamecenter.netconnect.util.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

public class LoginAccountAsyncTask extends AsyncTask<Map<String, String>, Void, Void> {
  private Context context;
  private Handler handler;
  private String postUrl;
  private String sourcePwd;

  public LoginAccountAsyncTask(Context context, Handler handler, String postUrl, String sourcePwd) {
    this.context = context;
    this.handler = handler;
    this.postUrl = postUrl;
    this.sourcePwd = sourcePwd;
  }

  protected Void doInBackground(Map<String, String>[] params) {
    // One Message is reused across attempts and sent once at the end, so its fields are whatever
    // the last branches set.
    Message message = new Message();
    int attempt = 0;
    // only exceptions are retried, up to three attempts
    while (attempt < 3) {
      try {
        JSONObject jsonObject = new JSONObject(HttpUtil.doHttpPost(params[0], this.postUrl));
        if (jsonObject.getInt("errno") == 0) {
          UserInfo userInfo = new UserInfo();
          userInfo.setUserId(jsonObject.getJSONObject("data").getInt("uid"));
          userInfo.setUsername(jsonObject.getJSONObject("data").getString("username"));
          userInfo.setTime(jsonObject.getJSONObject("data").getLong("time"));
          userInfo.setSign(jsonObject.getJSONObject("data").getString("token"));
          message.what = NetConfig.TAG_CALLBACK_SUCCESS;
          message.obj = userInfo;
          // The database write comes after what and obj are set, so an exception from it still
          // leads to a retry.
          GameDBHelper.getInstance(this.context).insertOrUpdateLoginUserName(userInfo.getUsername(), this.sourcePwd);
        } else if (jsonObject.getInt("errno") == 20101) {
          message.what = NetConfig.TAG_CALLBACK_FAILED_PWD;
        } else {
          message.what = NetConfig.TAG_CALLBACK_FAILED;
        }
      } catch (Exception exception) {
        exception.printStackTrace();
        try {
          Thread.sleep(500L);
        } catch (InterruptedException interruptedException) {
          interruptedException.printStackTrace();
        }
        // Attempts 0 and 1 skip the break and retry; attempt 2 falls through, so three exceptions
        // cost about 1.5 s of sleep before FAILED is sent.
        if (attempt != 2) {
          attempt++;
          continue;
        }
        message.what = NetConfig.TAG_CALLBACK_FAILED;
      }
      break;
    }
    this.handler.sendMessage(message);
    return null;
  }
}
