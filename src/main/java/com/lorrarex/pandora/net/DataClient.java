/*
 * Wires a Retrofit client with a Gson converter and per-request device headers, and uses it to
 * upload an image. A storage token is fetched, unwrapped from the reply's data map on the main
 * thread, then handed with the file to the storage SDK's UploadManager. Device ID, MAC address and
 * version values are looked up lazily and kept in static fields so later requests reuse them.
 * BaseResponse and Meta mirror the reply JSON, whose snake_case keys Gson maps onto camelCase
 * fields.
 */
package com.lorrarex.pandora.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorrarex.pandora.PandoraApplication;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

public class DataClient {

  /**
   * Built once in the static block; every call shares this adapter's interceptor and converter.
   */
  public static final DataService service;
  /**
   * Bound to the main looper, so token results posted here run on the UI thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  static {
    // Snake_case policy: field cost reads key cost, while hostName and timeStamp rely on their
    // SerializedName overrides (hostname, timestamp) instead of host_name and time_stamp.
    Gson gson = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Date.class, new DateTypeAdapter())
        .create();
    RestAdapter adapter = new RestAdapter.Builder()
        .setEndpoint("https://api.example/api")
        .setConverter(new GsonConverter(gson))
        .setLogLevel(RestAdapter.LogLevel.BASIC)
        .setRequestInterceptor(new RequestInterceptor() {
          @Override
          public void intercept(RequestFacade request) {
            // Runs for every request, so device and version lookups happen on the request path;
            // the cached fields keep that cheap after the first successful lookup.
            addCommonHeaders(request);
          }
        })
        .build();

    service = adapter.create(DataService.class);
  }

  /**
   * Headers carry the app version, fixed platform and channel values, the device ID and the Wi-Fi
   * MAC.
   */
  private static void addCommonHeaders(RequestInterceptor.RequestFacade request) {
    request.addHeader("X-Apollo-Appver", getAppVersion(PandoraApplication.getInstance()));
    request.addHeader("X-Apollo-Platform", "android");
    request.addHeader("X-Apollo-Channel", "smt");
    request.addHeader("X-Apollo-Device-Id", getDeviceId());
    request.addHeader("X-Apollo-Device-MAC", getMacAddress());
  }

  /**
   * 封装上传图片过程
   *
   * @param filePath 文件路径
   * @param callback 回调请求
   */
  public static void uploadImage(final String filePath, final UploadCallback<String> callback) {
    // Step one asks the server for an upload token of type image; every failure path below ends in
    // onError(null), so callers never receive an error object.
    service.fetchUploadToken("image", new Callback<BaseResponse<String>>() {
      @Override
      public void success(BaseResponse<String> response, Response empty) {
        // postResult moves to the main thread and extracts the token, or fails at once when the
        // reply has no data map.
        postResult(response, empty, new Callback<String>() {
          @Override
          public void success(String token, Response response) {
            try {
              UploadManager uploadManager = new UploadManager();
              // With a null key passed, the final key is read from the JSON reply's key field.
              // Options: no extra params or MIME type, CRC check off, a no-op progress handler and
              // a cancellation signal that always answers false.
              uploadManager.put(new File(filePath), null, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                  // Success needs both an OK response info and a readable key string; a missing
                  // key or null JSON throws and becomes onError(null).
                  if (info.isOK()) {
                    try {
                      callback.onSuccess(response.getString("key"));
                    } catch (Exception e) {
                      e.printStackTrace();
                      callback.onError(null);
                    }
                  } else {
                    callback.onError(null);
                  }
                }
              }, new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                }
              }, new UpCancellationSignal() {
                @Override
                public boolean isCancelled() {
                  return false;
                }
              }));
            } catch (Exception e) {
              // Catches exceptions raised while setting up or starting the upload, reporting them
              // the same way as a failed upload.
              callback.onError(null);
            }
          }

          @Override
          public void failure(RetrofitError error) {
            callback.onError(null);
          }
        });
      }

      @Override
      public void failure(RetrofitError error) {
        callback.onError(null);
      }
    });
  }

  /**
   * Only a non-null data map succeeds, and that success is posted to the main thread; the no-data
   * failure runs on the calling thread with a null error.
   */
  private static <U> void postResult(final BaseResponse<U> response, final Response empty, final Callback<U> callback) {
    if (response.getData() != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          notifySuccess(response, callback, empty);
        }
      });
    } else {
      // A reply without data (such as a server's error body) fails, so the caller is not left waiting.
      callback.failure(null);
    }
  }

  /**
   * Raw types let one helper serve any payload type. The result is the first value in the map's
   * iteration order, e.g. data {"token":"abc"} yields "abc"; an empty map yields success(null),
   * which uploadImage then passes on as a null token.
   */
  private static void notifySuccess(BaseResponse response, Callback callback, Response empty) {
    if (response.getData().size() > 0) {
      callback.success(response.getData().values().toArray()[0], empty);
    } else {
      callback.success(null, empty);
    }
  }

  /**
   * Lazy caches shared by the getters below; cachedVersionCode uses 0 to mean not yet known.
   */
  private static String deviceId = null;
  private static String macAddress = null;
  private static String cachedVersionName = null;
  private static int cachedVersionCode = 0;

  @SuppressWarnings("ResourceType")
  public static synchronized String getDeviceId() {
    // A null or empty ID is not kept in effect, so the telephony service is asked again on the
    // next call.
    if (TextUtils.isEmpty(deviceId)) {
      TelephonyManager telephonyManager =
          (TelephonyManager) (PandoraApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
      deviceId = telephonyManager.getDeviceId();
    }
    return deviceId;
  }

  public static synchronized String getMacAddress() {

    // MAC stays null when the Wi-Fi service is unavailable or getConnectionInfo throws, and is
    // looked up again on the next call.
    if (TextUtils.isEmpty(macAddress)) {
      WifiManager wifiMgr = (WifiManager) PandoraApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = null;
      if (wifiMgr != null) {
        try {
          wifiInfo = wifiMgr.getConnectionInfo();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (wifiInfo != null)
          macAddress = wifiInfo.getMacAddress();
      }
    }
    return macAddress;
  }

  public static String getAppVersion(Context context) {
    // Joins name and code, e.g. versionName 2.1 and versionCode 35 give "2.1.35"; after a failed
    // name lookup the result starts with the dot, as in ".35".
    return getVersionName(context) + "." + getVersionCode(context);
  }

  public static int getVersionCode(Context context) {
    // Only a nonzero code is cached, so a lookup that fails and returns 0 is repeated on every
    // call.
    if (cachedVersionCode != 0)
      return cachedVersionCode;
    int versionCode = 0;
    try {
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      cachedVersionCode = versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }

    return versionCode;
  }

  public static String getVersionName(Context context) {
    // Unlike the code, a failed name lookup is cached as the empty string and never repeated.
    if (cachedVersionName == null) {
      PackageInfo packageInfo = getPackageInfo(context, context.getPackageName(), 0);
      if (packageInfo != null)
        cachedVersionName = packageInfo.versionName;
      else
        cachedVersionName = "";
    }

    return cachedVersionName;
  }

  /**
   * Returns null instead of throwing when the package is unknown or the package manager fails.
   */
  public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
    PackageInfo packageInfo = null;
    PackageManager packageManager = context.getPackageManager();
    try {
      packageInfo = packageManager.getPackageInfo(packageName, flags);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }

    return packageInfo;
  }

  public interface DataService {
    @GET("/storage/token")
    void fetchUploadToken(@Query("type") String type, Callback<BaseResponse<String>> callback);
  }

  /**
   * Result contract for uploadImage; every failure path there calls onError with null.
   */
  public interface UploadCallback<T> {
    public void onSuccess(T result);

    public void onError(UploadError error);
  }

  public class UploadError {
  }

  /**
   * Reply envelope: a meta status block plus a data map, whose first value uploadImage takes as
   * the token.
   */
  public class BaseResponse<T> implements Serializable {
    private static final long serialVersionUID = 7838808749044111898L;
    private Meta meta;
    private Map<String, T> data;

    public Meta getMeta() {
      return meta;
    }

    public Map<String, T> getData() {
      return data;
    }
  }

  @SuppressWarnings("unused")
  public enum Code {
    SUCCESS(1),
    UNAUTHORIZED(401),
    FORBIDDEN(403),

    SERVER_FAILED(500),

    LOGIN_FAILED(40000),
    MOBILE_INVALID(40001),
    ALREADY_REGISTERED(40002),
    MOBILE_CODE_TOO_FAST(40003),
    MOBILE_CODE_WRONG(40004),
    MOBILE_CODE_EXPIRED(40005),
    USER_BLOCKED(40006),

    POST_DELETE(41001),      //post has been deleted

    USER_FOLLOWED_FAILED(42001),
    USER_NAME_TOO_LONG(42002),
    USER_NAME_IS_EXISTED(42003),

    USER_RELATION_BLOCK(42004);

    public int code;

    private Code(int code) {
      this.code = code;
    }
  }

  /**
   * Status block of a reply; Gson fills the private fields directly, so there are only getters.
   */
  public class Meta implements Serializable {
    private static final long serialVersionUID = -2150199222161172370L;
    private int code;
    private int cost;
    @SerializedName("hostname")
    private String hostName;
    private String desc;
    @SerializedName("timestamp")
    private long timeStamp;

    public int getCode() {
      return code;
    }

    public int getCost() {
      return cost;
    }

    public String getHostName() {
      return hostName;
    }

    public String getDesc() {
      return desc;
    }

    public long getTimeStamp() {
      return timeStamp;
    }
  }
}
