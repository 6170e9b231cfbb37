/*
 * Builds request parameter maps; the config set is action=config and ua=1, returned unchanged by
 * checkParams.
 */
package com.lorrarex.pandora.net;

import java.util.HashMap;
import java.util.Map;

public class RequestParam {

  private static Map<String, String> checkParams(Map<String, String> params) {
    return params;
  }

  /**
   * 获取配置表参数
   */
  public static Map<String, String> getConfigParams() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("action", "config");
    params.put("ua", "1");
    return checkParams(params);
  }


}
