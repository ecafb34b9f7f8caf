package im.crisp.client.internal.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * {@link TypeAdapterFactory} for exactly {@code C} that lets subclasses adjust the JSON tree
 * after reading and before writing.
 *
 * @param <C> the handled class
 */
public abstract class TypeAdapterFactoryBase<C> implements TypeAdapterFactory {

  private final Class<C> type;

  public TypeAdapterFactoryBase(final Class<C> type) {
    this.type = type;
  }

  /**
   * Called after deserialization
   */
  public abstract void afterRead(JsonElement json, C value);

  /**
   * Called prior to serialization
   */
  public abstract void beforeWrite(C value, JsonElement json);

  @Override
  public final <T> TypeAdapter create(final Gson gson, final TypeToken<T> type) {
    // Matches only the exact raw class, not subclasses. Returning null lets Gson ask the next
    // factory.
    return type.getRawType() == this.type ?
        createAdapter(gson, (TypeToken<C>) type) :
        null;
  }

  private TypeAdapter<C> createAdapter(final Gson gson, final TypeToken<C> type) {
    // This will return the next TypeAdapter in the chain, excluding this TypeAdapterFactory
    final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
    // Reads and writes the intermediate JSON tree
    final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(TypeToken.get(JsonElement.class));

    return new TypeAdapter<C>() {

      @Override
      public C read(final JsonReader reader) throws IOException {
        // The whole tree is read first, so afterRead sees the raw JSON, including keys the
        // delegate ignores.
        JsonElement json = elementAdapter.read(reader);
        C value = delegate.fromJsonTree(json);
        afterRead(json, value);

        return value;
      }

      @Override
      public void write(final JsonWriter writer, final C value) throws IOException {
        JsonElement json = delegate.toJsonTree(value);
        // beforeWrite may change the tree before it is written.
        beforeWrite(value, json);
        elementAdapter.write(writer, json);
      }
    };
  }
}
