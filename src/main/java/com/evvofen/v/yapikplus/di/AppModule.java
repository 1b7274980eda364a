/*
 * Creates the app's shared services from one application context and its default preferences: a
 * Retrofit API client over an OkHttp client with a persistent cookie jar, the presenters and
 * page-parsing objects built on it, and remote config. Each method builds a new object per call,
 * and the wrapping providers decide how many instances exist.
 */
package com.evvofen.v.yapikplus.di;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.model.BrowseHistory;
import com.evvofen.v.yapikplus.network.JsoupConverterFactory;
import com.evvofen.v.yapikplus.network.UserAgentInterceptor;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.PageBuilder;
import com.evvofen.v.yapikplus.parser.PageParserSelector;
import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.evvofen.v.yapikplus.presenter.MainPresenterImpl;
import com.evvofen.v.yapikplus.presenter.SearchPresenter;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jaredsburrows.retrofit2.adapter.synchronous.SynchronousCallAdapterFactory;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class AppModule {
    private Context context;
    private SharedPreferences preferences;

    public AppModule(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * DaggerAppComponent passes this same jar to the main presenter, so both see the same session
     * cookies.
     */
    YaplakalApi createApiService(ClearableCookieJar cookieJar) {

        UserAgentInterceptor interceptor =
                new UserAgentInterceptor("YOUR_APP_KEY",
                        "1.06", App.getAndroidId());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // As a network interceptor it runs on each request actually sent, redirects included, so
        // the URL it records is the last one fetched.
        clientBuilder.addNetworkInterceptor(interceptor);
        clientBuilder.cookieJar(cookieJar);
        // No HTTP response cache is used, so each request reaches the server.
        clientBuilder.cache(null);
        clientBuilder.retryOnConnectionFailure(true);
        clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit uses the first converter factory that accepts a type, so the order matters:
        // scalars, then Jsoup, then Gson, which accepts any type and must stay last.
        builder.baseUrl("https://api.yaplakal.com/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JsoupConverterFactory.create(interceptor::getLastRequestUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(SynchronousCallAdapterFactory.create())
                .client(client);
        return builder.build().create(YaplakalApi.class);
    }

    MainPresenter createMainPresenter(YaplakalApi api,
                                      ClearableCookieJar cookieJar,
                                      PageParserSelector builder) {
        // Each presenter gets a new, empty browse history.
        return new MainPresenterImpl(api, cookieJar, builder, new BrowseHistory(), preferences);
    }

    SearchPresenter createSearchPresenter(YaplakalApi api) {
        return new SearchPresenter(api);
    }

    PageParserSelector createParserSelector(PageBuilder builder) {
        return new PageParserSelector(builder);
    }

    ClearableCookieJar createCookieJar() {
        return new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
    }

    FirebaseRemoteConfig createRemoteConfig() {
        // Activates the metrics SDK as a side effect before remote config is set up.
        YandexMetricaConfig config = YandexMetricaConfig
                .newConfigBuilder("YOUR_METRICA_API_KEY")
                .build();
        YandexMetrica.activate(context, config);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setMinimumFetchIntervalInSeconds(3600L);
        // These calls are asynchronous and not awaited, so the returned instance may hold defaults
        // until the fetch completes.
        remoteConfig.setConfigSettingsAsync(builder.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config);
        remoteConfig.fetchAndActivate();
        return remoteConfig;
    }

    PageBuilder createPageBuilder() {
        // The flag defaults to true and is read once here, so a cached builder never sees later
        // changes to the preference.
        return new PageBuilder(context.getAssets(),
                preferences.getBoolean("IS_YOUTUBE_EXT", true));
    }
}
