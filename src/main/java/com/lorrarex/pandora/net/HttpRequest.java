/*
 * Sends form-encoded POST requests through one shared Volley queue and turns the text reply into a
 * BaseEntity subclass with Gson. request checks connectivity and prefixes the base URL, doRequest
 * fixes priority and retry settings, and executeRequest builds a StringPostRequest whose callbacks
 * report to a RequestListener under the caller's requestCode. Null-valued params are stripped when
 * Volley asks for the body.
 */
package com.lorrarex.pandora.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lorrarex.pandora.manager.Logger;
import com.lorrarex.pandora.model.BaseEntity;
import com.lorrarex.pandora.util.DeviceHelper;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class HttpRequest {
  /**
   * Shared across all instances and created on first use by getRequestQueue.
   */
  private static RequestQueue requestQueue;
  private Context context;

  @SuppressWarnings("unused")
  public HttpRequest(Context context) {
    this.context = context;
  }

  @SuppressWarnings("unused")
  public <T> void request(int requestCode, Map<String, String> params, String wholeUrl,
                          Class<? extends BaseEntity> responseClass, final RequestListener listener) {
    // Offline calls fail immediately on the calling thread without queuing anything; past this
    // check params must be non-null, because its toString is logged.
    if (!DeviceHelper.isNetworkConnected(context)) {
      listener.onFailure(requestCode, new Exception(), "无网络连接");
    } else {
      wholeUrl = HttpConfig.buildUrl(wholeUrl);
      Logger.debug("HTTP", wholeUrl);
      Logger.debug("HTTP", "Params:" + params.toString());
      doRequest(requestCode, wholeUrl, responseClass, params, listener);
    }
  }

  /**
   * 执行请求
   */
  @SuppressWarnings("unused")
  private <T> void doRequest(int requestCode, String url,
                             final Class<? extends BaseEntity> responseClass, final Map<String, String> params, final RequestListener listener) {
    // A 10 second timeout with zero retries, so a slow server produces one timeout error and no
    // resend.
    executeRequest(requestCode, url, responseClass, params, listener, Request.Priority.NORMAL, new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  /**
   * @param priority      优先级--对于快速请求完毕之前的同类型请求,可使用高优先级
   */
  @SuppressWarnings("unused")
  private <T> void executeRequest(final int requestCode, String url,
                                  final Class<? extends BaseEntity> responseClass, final Map<String, String> params, final RequestListener listener, final Request.Priority priority, RetryPolicy retryPolicy) {

    StringPostRequest request = new StringPostRequest(url, new Response.Listener<String>() {

      @Override
      public void onResponse(String result) {
        try {
          Logger.debug("HTTP", result);
          Gson gson = new Gson();
          // Gson returns null for an empty body, which is reported as a NullPointerException with
          // the raw text; malformed JSON throws and is reported with the exception's class as the
          // message.
          BaseEntity response = gson.fromJson(result, responseClass);
          if (response == null) {
            listener.onFailure(requestCode, new NullPointerException(), "data:" + result);
          } else {
            listener.onSuccess(requestCode, response);
          }
        } catch (Exception e) {
          listener.onFailure(requestCode, e, e.getClass().toString());
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Logger.error("HTTP", Log.getStackTraceString(error));
        // Covers network, timeout, HTTP status and parse errors; the message passed on can be
        // null.
        listener.onFailure(requestCode, error, error.getMessage());
      }
    }) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        // Volley calls this when it builds the POST body; the removal changes the caller's map in
        // place.
        removeNullParams(params);
        return params;
      }

      @Override
      public Priority getPriority() {
        // Returns the given priority unchanged; only a null or unlisted value falls back to
        // NORMAL.
        return priority == Priority.LOW ? Priority.LOW : priority == Priority.NORMAL ? Priority.NORMAL : priority == Priority.IMMEDIATE ? Priority.IMMEDIATE : priority == Priority.HIGH ? Priority.HIGH : Priority.NORMAL;
      }
    };
    // Without a policy, Volley's default retry policy applies.
    if (retryPolicy != null) {
      request.setRetryPolicy(retryPolicy);
    }
    getRequestQueue(context).add(request);
  }

  /**
   * The app's one request queue: its worker threads are started once and serve every request.
   */
  public static synchronized RequestQueue getRequestQueue(Context context) {
    if (requestQueue == null) {
      // The application context keeps the long-lived queue from holding on to an Activity.
      requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    return requestQueue;
  }

  /**
   * 去除value为null 的key
   */
  static Map<String, String> removeNullParams(Map<String, String> params) {
    // A null map is returned as null. Keys are collected first and removed after the loop, since
    // removing while iterating the key set would throw ConcurrentModificationException; e.g. {a=1,
    // b=null, c="null"} becomes {a=1}.
    if (params != null && params.size() >= 0) {
      Set<String> keys = params.keySet();
      LinkedList<String> removes = new LinkedList<String>();
      for (String key : keys) {
        String value = params.get(key);
        if ((value == null) || value.equals("null")) {
          removes.add(key);
        }
      }
      for (String remove : removes) {
        params.remove(remove);
      }
    }
    return params;
  }

  /**
   * Both methods run on Volley's delivery thread, the main thread, except the offline failure,
   * which runs on the caller's thread.
   */
  public interface RequestListener {
    void onSuccess(int requestCode, BaseEntity dataResult);

    void onFailure(int requestCode, Exception error, String msg);
  }
}
