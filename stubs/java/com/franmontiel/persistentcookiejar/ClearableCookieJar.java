// Stand-in for PersistentCookieJar's ClearableCookieJar (not served by the registries here):
// the members this app calls, written from its callers.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /** Forgets every cookie, in memory and in storage. */
    void clear();
}
