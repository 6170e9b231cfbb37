/*
 * Lazily created singleton that fires the user request: it posts the config parameters to user.htm
 * under the configured base URL through a new HttpRequest, using request code 0.
 */
package com.lorrarex.pandora.net;

import android.content.Context;

import com.lorrarex.pandora.model.BaseEntity;

import java.util.Map;

public class RequestService {
  private static volatile RequestService instance = null;

  private RequestService() {
  }

  public static RequestService getInstance() {
    // Double-checked locking; the volatile field makes the fully built instance visible to other
    // threads once published.
    if (instance == null) {
      synchronized (RequestService.class) {
        if (instance == null) {
          instance = new RequestService();
        }
      }
    }
    return instance;
  }

  public void requestUser(Context context, final Class<? extends BaseEntity> responseClass, HttpRequest.RequestListener requestListener) {
    String url = "user.htm";
    Map<String, String> params = RequestParam.getConfigParams();
    HttpRequest request = new HttpRequest(context);
    request.request(0, params, url, responseClass, requestListener);
  }

}
