package im.crisp.client.internal.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Makes every adapter null-safe: a JSON null reads as null and a null value writes JSON null,
 * without reaching the adapter. It delegates to the next adapter for the type, so the factories
 * registered before it (such as MessageContentAdapter) still apply.
 */
public final class NullSafeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return gson.getDelegateAdapter(this, type).nullSafe();
    }
}
