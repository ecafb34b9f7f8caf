package com.renbefen.app.remote;

import android.app.Application;

import androidx.cardview.widget.CardView$1;
import androidx.media3.exoplayer.AudioFocusManager$$ExternalSyntheticLambda1;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory$DelegateFactoryLoader$$ExternalSyntheticLambda0;
import androidx.media3.exoplayer.source.MediaSource$Factory;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.abovevacant.epitaph.core.FD;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.api.internal.zabk;
import com.google.android.gms.common.internal.BaseGmsClient$ConnectionProgressReportCallbacks;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.zzae;
import com.google.common.base.Supplier;
import com.renbefen.app.TileService$receiver$1;

import io.socket.client.Manager$1;

import java.util.ArrayList;
import java.util.HashMap;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

/**
 * Each field holds a different type depending on which constructor ran. Every method casts them to
 * the types its matching constructor stores, so a mismatched call fails with ClassCastException.
 */
public final class Broadcasts implements BaseGmsClient$ConnectionProgressReportCallbacks {
    public Object broadcastReceiver;
    public final Object clashRunning;
    public Object receivers;
    public final Object context;
    public final Object _clashRunning;
    public boolean registered;

    public Broadcasts(GoogleApiManager googleApiManager, Api$Client client, ApiKey apiKey) {
        this.broadcastReceiver = googleApiManager;
        this.clashRunning = null;
        this.receivers = null;
        this.registered = false;
        this.context = client;
        this._clashRunning = apiKey;
    }

    // Returns the cached factory supplier for a content type, loading it on first use
    public Supplier loadSupplier(int contentType) {
        try {
            HashMap supplierCache = (HashMap) this._clashRunning;
            Supplier cached = (Supplier) supplierCache.get(contentType);
            if (cached != null) {
                return cached;
            }
            CardView$1 supplierGetter = (CardView$1) this.receivers;
            // Throws NullPointerException before any class loading if no getter is set.
            supplierGetter.getClass();
            Supplier supplier;
            switch (contentType) {
                case 0:
                    supplier = new DefaultMediaSourceFactory$DelegateFactoryLoader$$ExternalSyntheticLambda0(
                            Class.forName("androidx.media3.exoplayer.dash.DashMediaSource$Factory")
                                    .asSubclass(MediaSource$Factory.class),
                            supplierGetter, 0);
                    break;
                case 1:
                    supplier = new DefaultMediaSourceFactory$DelegateFactoryLoader$$ExternalSyntheticLambda0(
                            Class.forName("androidx.media3.exoplayer.smoothstreaming.SsMediaSource$Factory")
                                    .asSubclass(MediaSource$Factory.class),
                            supplierGetter, 1);
                    break;
                case 2:
                    supplier = new DefaultMediaSourceFactory$DelegateFactoryLoader$$ExternalSyntheticLambda0(
                            Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource$Factory")
                                    .asSubclass(MediaSource$Factory.class),
                            supplierGetter, 2);
                    break;
                case 3:
                    Class rtspFactoryClass = Class.forName("androidx.media3.exoplayer.rtsp.RtspMediaSource$Factory")
                            .asSubclass(MediaSource$Factory.class);
                    supplier = new AudioFocusManager$$ExternalSyntheticLambda1(5, rtspFactoryClass);
                    break;
                case 4:
                    supplier = new DefaultMediaSourceFactory$DelegateFactoryLoader$$ExternalSyntheticLambda0(this,
                            supplierGetter, 3);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized contentType: " + contentType);
            }
            // Only successful loads are cached. A missing class or an unknown type throws instead,
            // so the next call tries again.
            supplierCache.put(contentType, supplier);
            return supplier;
        } catch (Throwable thrown) {
            // Checked exceptions such as ClassNotFoundException escape unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onReportServiceBinding(ConnectionResult connectionResult) {
        // The report is handled later, through the manager's zas, rather than inline in this
        // callback.
        Manager$1 bindingTask = new Manager$1(this, connectionResult);
        ((GoogleApiManager) this.broadcastReceiver).zas.post(bindingTask);
    }

    public void failSignIn(ConnectionResult connectionResult) {
        GoogleApiManager googleApiManager = (GoogleApiManager) this.broadcastReceiver;
        zabk connection = (zabk) googleApiManager.zao_2.get((ApiKey) this._clashRunning);
        // Nothing happens when no connection is registered under this key.
        if (connection != null) {
            zzae.checkHandlerThread(connection.zaa.zas);
            Api$Client client = connection.zac;
            String name = client.getClass().getName();
            String resultText = String.valueOf(connectionResult);
            // The 25 covers the two literals: "onSignInFailed for " is 19 characters and " with "
            // is 6.
            StringBuilder sb = new StringBuilder(name.length() + 25 + resultText.length());
            sb.append("onSignInFailed for ");
            sb.append(name);
            sb.append(" with ");
            sb.append(resultText);
            ((GmsClient) client).disconnect(sb.toString());
            connection.zac(connectionResult, null);
        }
    }

    public Broadcasts(Application context) {
        this.context = context;
        // The state starts false. clashRunning exposes this same state as a read-only view, so its
        // observers cannot write through it.
        this._clashRunning = FlowKt.MutableStateFlow(Boolean.FALSE);
        this.clashRunning = new ReadonlyStateFlow((StateFlowImpl) this._clashRunning);
        this.receivers = new ArrayList<>();
        this.broadcastReceiver = new TileService$receiver$1(4, this);
    }

    public Broadcasts(DefaultExtractorsFactory context, FD broadcastReceiver) {
        this.context = context;
        this.broadcastReceiver = broadcastReceiver;
        this._clashRunning = new HashMap<>();
        this.clashRunning = new HashMap<>();
        // Both maps start empty, and registered starts true, unlike in the other constructors.
        this.registered = true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so any Throwable passes through it. The RuntimeException return
        // type only lets callers write throw; the method never returns.
        throw (T) thrown;
    }
}
