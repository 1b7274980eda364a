/*
 * OkHttp interceptor that rewrites each outgoing request. It records the URL as requested and
 * appends signature, app version and json type query parameters unless the URL begins with the
 * add-to-favorites prefix. It also sets the device id, User-Agent and X-Requested-With headers.
 * The signature and User-Agent are computed once in the constructor and reused for every request.
 */
package com.evvofen.v.yapikplus.network;

import android.os.Build;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class UserAgentInterceptor implements Interceptor {
   private String appVersion;
   private String lastRequestUrl;
   private String signature;
   private String udid;
   private String userAgent;

   public UserAgentInterceptor(String key, String appVersion, String udid) {
      this.appVersion = appVersion;
      this.udid = udid;
      // md5Hex of "key:udid", fixed for the life of this interceptor.
      this.signature = Md5Util.md5Hex(key, udid);
      StringBuilder builder = new StringBuilder();
      builder.append("Yaplakal/");
      builder.append(appVersion);
      builder.append(" (Android ");
      builder.append(Build.VERSION.RELEASE);
      builder.append("; ");
      builder.append(Build.MANUFACTURER);
      builder.append(",");
      builder.append(Build.MODEL);
      builder.append(",");
      builder.append(Build.VERSION.SDK_INT);
      builder.append(")");
      // Shaped as a product token, then "/appVersion (Android release;
      // manufacturer,model,sdkInt)".
      this.userAgent = builder.toString();
   }

   public String getLastRequestUrl() {
      return this.lastRequestUrl;
   }

   @Override
   public Response intercept(Interceptor.Chain chain) throws IOException {
      Request request = chain.request();
      String requestUrl = String.valueOf(request.url());
      // Stored before the query parameters are added, so getLastRequestUrl returns the URL as the
      // caller built it.
      this.lastRequestUrl = requestUrl;
      HttpUrl.Builder urlBuilder = request.url().newBuilder();
      // the add-to-favorites page gets no extra query parameters
      if (!requestUrl.startsWith("https://www.yaplakal.com/index.php?act=UserCP&CODE=11&type=1")) {
         urlBuilder.addQueryParameter("md5", this.signature);
         urlBuilder.addQueryParameter("appVersion", this.appVersion);
         urlBuilder.addQueryParameter("type", "json");
      }

      Request.Builder requestBuilder = request.newBuilder();
      requestBuilder.url(urlBuilder.build());
      // These headers are added to every request, the add-to-favorites page included.
      requestBuilder.header("http-udid", this.udid);
      requestBuilder.header("User-Agent", this.userAgent);
      requestBuilder.header("X-Requested-With", "XMLHttpRequest");
      return chain.proceed(requestBuilder.build());
   }
}
