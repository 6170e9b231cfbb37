package com.lorrarex.pandora.model;

/**
 * The remote config; field names are the server's JSON names.
 */
public class ConfigEntity extends BaseEntity {
  private int status;
  private String url;
  private String picUrl;

  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * Status 1 turns the ad on.
   */
  public boolean isOpenAd() {
    // Any other status, including the default 0, keeps the ad off.
    return status == 1;
  }

  public String getUrl() {
    return url;
  }

  public String getPicUrl() {
    return picUrl;
  }
}
