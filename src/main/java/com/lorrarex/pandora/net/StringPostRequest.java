/*
 * Volley POST request that decodes the body as UTF-8, captures the first Set-Cookie fragment from
 * the response headers, and hands the text to a string listener on delivery.
 */
package com.lorrarex.pandora.net;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringPostRequest extends Request {
  /**
   * Written on Volley's network thread during parsing; stays null when no cookie header matches.
   */
  public String cookie;//响应中的Cookie
  private String responseHeaders;//响应字段集合
  private Map<String, String> params = new HashMap<String, String>(1);

  private Response.Listener<String> listener;

  @Override
  protected void deliverResponse(Object response) {
    // The cast holds because parseNetworkResponse only succeeds with a String.
    notifyListener((String) response);
  }

  public StringPostRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(Method.POST, url, errorListener);
    this.listener = listener;
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    try {
      String str = new String(response.data, "UTF-8");
      responseHeaders = response.headers.toString();
      // The regex runs on the header map's toString, so for {Set-Cookie=id=7; Path=/} the lazy
      // match is "Set-Cookie=id=7;", key prefix included, up to the first semicolon.
      Matcher matcher = Pattern.compile("Set-Cookie.*?;").matcher(responseHeaders);
      if (matcher.find()) {
        cookie = matcher.group();
        Log.w("LOG", "cookie from server received");
      }
      // Cache headers from the reply decide Volley's cache entry for this request.
      return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {

      return Response.error(new ParseError(e));

    } catch (Exception je) {
      return Response.error(new ParseError(je));
    }
  }

  protected void notifyListener(String response) {
    listener.onResponse(response);
  }
}
