// Stand-in for the Yandex Metrica SDK (an analytics service, not rebuilt): activation is recorded
// and nothing is sent.
package com.yandex.metrica;

import android.content.Context;

public final class YandexMetrica {
    private static YandexMetricaConfig activeConfig;

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }
}
