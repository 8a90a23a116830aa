/*
 * Posts the first parameter map to a fixed URL on a background thread, making up to three
 * attempts, and reports to an optional StatisticsStatusListener only on success or after the last
 * attempt fails.
 */
package com.mirevo.gamecenter.netconnect.task;

import android.os.AsyncTask;
import android.util.Log;

import com.mirevo.gamecenter.netconnect.listener.StatisticsStatusListener;
import com.mirevo.gamecenter.netconnect.util.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

public class CommonAsyncTask extends AsyncTask<Map<String, String>, Void, Void>
{
  private StatisticsStatusListener listener;
  private String postUrl;

  public CommonAsyncTask(String postUrl)
  {
    this.postUrl = postUrl;
  }

  protected Void doInBackground(Map<String, String>[] params)
  {
    // up to three attempts; failure is reported only after the last one
    for (int attempt = 0; attempt < 3; attempt++)
    {
      try
      {
        String result = HttpUtil.doHttpPost(params[0], this.postUrl);
        Log.i("yangl", "CommonAsyncTask result:" + result);
        JSONObject jsonObject = new JSONObject(result);
        if (jsonObject.has("errno"))
        {
          int errNo = jsonObject.getInt("errno");
          if (errNo == 0)
          {
            // errno 0 ends the task at once, so later attempts never run.
            if (this.listener != null)
              this.listener.onSuccess();
            return null;
          }
          // A nonzero errno retries right away without the pause, and a response with no errno key
          // reports nothing, even on the last attempt.
          if ((attempt == 2) && (this.listener != null))
            this.listener.onFailed("");
        }
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        try
        {
          // Exceptions wait 500 ms before the next attempt, so three throwing attempts take about
          // 1.5 s before onFailed.
          Thread.sleep(500L);
        }
        catch (InterruptedException interruptedException)
        {
          interruptedException.printStackTrace();
        }
        if ((attempt == 2) && (this.listener != null))
          this.listener.onFailed("");
      }
    }
    return null;
  }
}
