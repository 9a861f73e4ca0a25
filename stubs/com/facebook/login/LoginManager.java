// Stand-in for the Facebook SDK: a login started here ends at once as cancelled (onCancel on the main looper), so the screens' own cancel path runs; the real service is not rebuilt.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    /** The callback manager registered last; held weakly, as its activity owns it. */
    private WeakReference<CallbackManagerImpl> callbackManager = new WeakReference<>(null);

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.registerLoginCallback(callback);
        this.callbackManager = new WeakReference<>(manager);
    }

    /** No Facebook login screen runs here: its result arrives at once as a cancelled activity result. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        CallbackManagerImpl manager = callbackManager.get();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager != null) manager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
