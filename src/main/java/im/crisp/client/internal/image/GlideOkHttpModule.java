/*
 * Plugs an OkHttp client into Glide so every GlideUrl fetch that yields an InputStream goes
 * through OkHttp. The @GlideModule annotation lets Glide's annotation processor find this
 * AppGlideModule.
 */
package im.crisp.client.internal.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

@GlideModule
public class GlideOkHttpModule extends AppGlideModule {
    public GlideOkHttpModule() {
        super();
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // The pool keeps at most 100 idle connections and drops each one after it has been unused
        // for 3 seconds.
        clientBuilder.connectionPool(new ConnectionPool(100, 3L, TimeUnit.SECONDS));
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new OkHttpClient(clientBuilder)));
    }
}
