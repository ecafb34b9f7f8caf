package im.crisp.client.internal.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.DataUrlLoader$StreamFactory;

import java.util.concurrent.TimeUnit;

import kotlin.time.DurationKt;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient$Builder;

public class GlideOkHttpModule extends DurationKt {
    public GlideOkHttpModule() {
        super(7);
    }

    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient$Builder b = new OkHttpClient$Builder();
        // Keeps at most 100 idle connections, each evicted after 3 seconds unused.
        b.connectionPool = new ConnectionPool(100, 3L, TimeUnit.SECONDS);
        // Swaps the existing registry entry for one built on this client, so loads use this
        // connection pool.
        registry.replace(new DataUrlLoader$StreamFactory(new OkHttpClient(b)));
    }
}
