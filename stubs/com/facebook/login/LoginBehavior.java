// Stand-in for the Facebook SDK: how a login would be shown; the real service is not rebuilt.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    NATIVE_ONLY,
    WEB_ONLY
}
