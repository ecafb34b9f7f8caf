// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), whose
// work needs Google's push service. The registration token that service would issue is made here:
// one per app installation, kept in the app's preferences until deleted. Only the members the
// code calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_AUTO_INIT = "auto_init";
    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final SharedPreferences preferences;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        this.preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @throws IllegalStateException when the default FirebaseApp was not initialized.
     */
    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public boolean isAutoInitEnabled() {
        return preferences.getBoolean(KEY_AUTO_INIT, true);
    }

    public void setAutoInitEnabled(boolean enable) {
        preferences.edit().putBoolean(KEY_AUTO_INIT, enable).apply();
    }

    /**
     * The registration token of this installation, made on first request.
     */
    @NonNull
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        source.setResult(token);
        return source.getTask();
    }

    /**
     * Drops the token; the next {@link #getToken()} makes a new one.
     */
    @NonNull
    public Task<Void> deleteToken() {
        preferences.edit().remove(KEY_TOKEN).apply();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
