package com.lorrarex.pandora.net;

public class HttpConfig {

  /*---------------------------------以下是环境配置参数设置,其它地方勿改----------------------------------------------*/
  public static final ServerEnvironmentEnum environment;//切换环境设定点

  public static String baseUrl = "";//请求基址

  public enum ServerEnvironmentEnum {
    ONLINE
  }

  static {
    environment = ServerEnvironmentEnum.ONLINE;
    switch (environment) {
      case ONLINE:
        baseUrl = "http://203.0.113.10:8091/smart_server/";
        break;

      default:
        break;
    }
    // A setting (system property pandora.baseUrl) points the app at another server.
    baseUrl = System.getProperty("pandora.baseUrl", baseUrl);
  }

  /**
   * 基址+请求类型+请求接口名称
   *
   * @param wholeUrl 网址链接
   * @return 拼接后的链接完整链接
   */
  static public String buildUrl(String wholeUrl) {
    return baseUrl + wholeUrl;
  }
}
