package com.renbefen.app.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.widget.Toolbar$3;
import androidx.appcompat.widget.TooltipPopup;
import androidx.emoji2.text.EmojiProcessor;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.BaseRenderer;

import com.bumptech.glide.GlideExperiments;
import com.google.android.datatransport.runtime.DaggerTransportRuntimeComponent;
import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory$InstanceHolder;
import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.zzj;
import com.google.android.gms.common.zzk;
import com.google.android.gms.common.zzn;
import com.google.android.gms.internal.common.zzag;
import com.google.android.gms.internal.common.zzaj;
import com.google.android.gms.internal.common.zzal;
import com.renbefen.app.core.util.common.constants.Authorities;

import io.noties.markwon.BlockHandlerDef;

import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;

import kotlin.text.CharsKt;

import okhttp3.Dispatcher;

import retrofit2.Retrofit;

public final class StatusClient {
    public static StatusClient instance;
    public Context context;

    /**
     * The flag is not used.
     */
    public StatusClient(Context context, boolean flag) {
        this.context = context;
    }

    /**
     * Returns 0 for a missing or non-image MIME type, 4 for image types decodable at this API
     * level, and 1 for any other image.
     */
    public static int supportsFormat(Format format) {
        String mimeType = format.sampleMimeType;
        if (mimeType == null || !MimeTypes.isImage(mimeType)) {
            return BaseRenderer.create(0, 0, 0, 0);
        }
        // Reads a Util field so that its static state is initialized
        String debugInfo = Util.DEVICE_DEBUG_INFO;
        String imageMimeType = format.sampleMimeType;
        switch (imageMimeType) {
            case "image/avif":
                // AVIF needs API 34 and HEIC/HEIF need API 26. On older levels these fall through
                // to 1.
                if (Build.VERSION.SDK_INT >= 34) {
                    return BaseRenderer.create(4, 0, 0, 0);
                }
                break;
            case "image/heic":
            case "image/heif":
                if (Build.VERSION.SDK_INT >= 26) {
                    return BaseRenderer.create(4, 0, 0, 0);
                }
                break;
            case "image/jpeg":
            case "image/webp":
            case "image/bmp":
            case "image/png":
                return BaseRenderer.create(4, 0, 0, 0);
            default:
                break;
        }
        return BaseRenderer.create(1, 0, 0, 0);
    }

    /**
     * Returns false for null info. A match between any certificate in the package's history and
     * any accepted entry is enough, so earlier signing keys in a rotated history still count.
     */
    public static final boolean isGoogleSigned(PackageInfo info) {
        if (info != null) {
            // System builds of the store and services apps, and any other package, are checked against all known keys
            boolean acceptAll;
            if ("com.android.vending".equals(info.packageName) || "com.google.android.gms".equals(info.packageName)) {
                ApplicationInfo applicationInfo = info.applicationInfo;
                acceptAll = applicationInfo != null && (applicationInfo.flags & 0x81) != 0;
            } else {
                acceptAll = true;
            }
            try {
                zzaj trustedCertificates = acceptAll ? zzn.zzc : zzn.zzb;
                int sdkInt = Build.VERSION.SDK_INT;
                zzal certificateHistory;
                // Below API 28 only a single legacy signature is used. Zero or several signatures
                // leave the history empty.
                if (sdkInt < 28) {
                    Signature[] signatures = info.signatures;
                    byte[] signature = null;
                    if (signatures != null && signatures.length == 1) {
                        signature = signatures[0].toByteArray();
                    }
                    if (signature != null) {
                        zzag ignored = zzaj.zza;
                        Object[] elements = {signature};
                        CharsKt.zza(1, elements);
                        certificateHistory = new zzal(1, elements);
                    } else {
                        zzag ignored = zzaj.zza;
                        certificateHistory = zzal.zza;
                    }
                } else {
                    if (sdkInt < 28) {
                        throw new IllegalStateException();
                    }
                    SigningInfo signingInfo = info.signingInfo;
                    // Multiple signers, or a missing history, also leave the history empty and
                    // lead to the fallback below.
                    if (signingInfo != null && !signingInfo.hasMultipleSigners()
                            && signingInfo.getSigningCertificateHistory() != null) {
                        zzag ignored = zzaj.zza;
                        Object[] elements = new Object[4];
                        Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
                        int length = signingCertificateHistory.length;
                        int index = 0;
                        int count = 0;
                        while (index < length) {
                            byte[] certificate = signingCertificateHistory[index].toByteArray();
                            certificate.getClass();
                            int capacity = elements.length;
                            int newCount = count + 1;
                            if (newCount < 0) {
                                throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
                            }
                            int newCapacity;
                            if (newCount <= capacity) {
                                newCapacity = capacity;
                            } else {
                                // Grows by half plus one as certificates are appended: a capacity
                                // of 4 becomes 7, then 11.
                                newCapacity = (capacity >> 1) + capacity + 1;
                                if (newCapacity < newCount) {
                                    // If that still falls short, twice the highest set bit of
                                    // count is used instead.
                                    int highestOneBit = Integer.highestOneBit(count);
                                    newCapacity = highestOneBit + highestOneBit;
                                }
                                // A negative value means int overflow, so the capacity is clamped
                                // to Integer.MAX_VALUE.
                                if (newCapacity < 0) {
                                    newCapacity = Integer.MAX_VALUE;
                                }
                            }
                            if (newCapacity > capacity) {
                                elements = Arrays.copyOf(elements, newCapacity);
                            }
                            elements[count] = certificate;
                            index++;
                            count = newCount;
                        }
                        certificateHistory = count == 0 ? zzal.zza : new zzal(count, elements);
                    } else {
                        zzag ignored = zzaj.zza;
                        certificateHistory = zzal.zza;
                    }
                }
                // This exception is caught below, which switches to the single-signature fallback.
                if (certificateHistory.isEmpty()) {
                    throw new IllegalArgumentException("Unable to obtain package certificate history.");
                }
                List certificates = certificateHistory.zzh();
                int size = certificates.size();
                for (int index = 0; index < size; index++) {
                    byte[] certificate = (byte[]) certificates.get(index);
                    zzag iterator = trustedCertificates.listIterator(0);
                    while (iterator.hasNext()) {
                        if (Arrays.equals(certificate, (byte[]) iterator.next())) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (IllegalArgumentException e) {
                Log.i("GoogleSignatureVerifier", "package info is not set correctly");
                // With acceptAll set, every zzn.zza entry is tried; otherwise only the first is. A
                // match falls through to return true.
                if ((acceptAll ? findMatchingCertificate(info, zzn.zza)
                        : findMatchingCertificate(info, zzn.zza[0])) == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first candidate equal to the package's only signature. Returns null if
     * signatures is null, holds other than one entry, or nothing matches.
     */
    public static zzj findMatchingCertificate(PackageInfo info, zzj... candidates) {
        Signature[] signatures = info.signatures;
        if (signatures != null) {
            if (signatures.length != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            }
            zzk signature = new zzk(info.signatures[0].toByteArray());
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equals(signature)) {
                    return candidates[i];
                }
            }
        }
        return null;
    }

    public DaggerTransportRuntimeComponent build() {
        Context context = this.context;
        // Every provider built below derives from this context.
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        DaggerTransportRuntimeComponent component = new DaggerTransportRuntimeComponent();
        // DoubleCheck keeps one instance per wrapped provider, so the executor, registry, store
        // and runtime are each created only once.
        component.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory$InstanceHolder.INSTANCE);
        Toolbar$3 contextProvider = new Toolbar$3(23, context);
        component.setApplicationContextProvider = contextProvider;
        CreationContextFactory_Factory creationContextFactory = new CreationContextFactory_Factory(contextProvider, 0);
        component.metadataBackendRegistryProvider = DoubleCheck.provider(new Api(17, contextProvider,
                creationContextFactory, false));
        Toolbar$3 applicationContextProvider = component.setApplicationContextProvider;
        component.schemaManagerProvider = new CreationContextFactory_Factory(applicationContextProvider, 1);
        Provider provider = DoubleCheck.provider(new GlideExperiments(applicationContextProvider));
        CreationContextFactory_Factory schemaManagerProvider = component.schemaManagerProvider;
        // This single store provider fills several slots below, so all of them share one store.
        Provider eventStoreProvider = DoubleCheck.provider(new Api(18, schemaManagerProvider, provider, false));
        component.sQLiteEventStoreProvider = eventStoreProvider;
        BlockHandlerDef handlerDef = new BlockHandlerDef();
        Toolbar$3 appContextProvider = component.setApplicationContextProvider;
        EmojiProcessor processor = new EmojiProcessor(appContextProvider, eventStoreProvider, handlerDef, 27);
        Provider executorProvider = component.executorProvider;
        Provider metadataBackendRegistryProvider = component.metadataBackendRegistryProvider;
        Retrofit retrofit = new Retrofit(executorProvider, metadataBackendRegistryProvider, processor,
                eventStoreProvider, eventStoreProvider);
        TooltipPopup popup = new TooltipPopup();
        popup.mContext = appContextProvider;
        popup.mContentView = metadataBackendRegistryProvider;
        popup.mMessageView = eventStoreProvider;
        popup.mLayoutParams = processor;
        popup.mTmpDisplayFrame = executorProvider;
        popup.mTmpAnchorPos = eventStoreProvider;
        popup.mTmpAppPos = eventStoreProvider;
        Dispatcher dispatcher = new Dispatcher(executorProvider, eventStoreProvider, processor, eventStoreProvider, 14);
        component.transportRuntimeProvider = DoubleCheck.provider(new EmojiProcessor(retrofit, popup, dispatcher, 26));
        return component;
    }

    public String currentProfile() {
        try {
            Uri uri = new Uri.Builder().scheme("content").authority(Authorities.STATUS_PROVIDER).build();
            BaseBundle result = this.context.getContentResolver().call(uri, "currentProfile", null, null);
            if (result != null) {
                // Returns null when the bundle has no name entry.
                return result.getString("name");
            }
            return null;
        } catch (Exception e) {
            Log.w("ClashMetaForAndroid", "Query current profile: " + e, e);
            return null;
        }
    }

    public StatusClient() {
    }
}
