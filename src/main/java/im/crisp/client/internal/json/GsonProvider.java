/*
 * Builds three shared Gson instances once, in a static initializer, from one builder that carries
 * the custom type adapters and adapter factories. The default instance skips static and transient
 * fields. The transient instance keeps transient fields. The pretty instance skips transient
 * fields again and indents its output. Callers pick an instance through the getters.
 */
package im.crisp.client.internal.json;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.data.chat.ChatState.ChatStatus;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.data.chat.ChatState.GameAction;
import im.crisp.client.internal.update.MessageUpdate;
import im.crisp.client.internal.data.SessionInfo;
import im.crisp.client.internal.payload.VisitorInfo;

import java.lang.reflect.Modifier;
import java.util.Date;

public final class GsonProvider {

  private static final Gson gson;
  private static final Gson prettyGson;
  private static final Gson gsonWithTransient;
  /**
   * After setup this builder is left with the transient exclusion and pretty printing enabled.
   */
  private static final GsonBuilder builder;

  static {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(ChatMessage.class, new ChatMessageAdapter());
    gsonBuilder.registerTypeAdapter(Date.class, new DateAdapter());
    gsonBuilder.registerTypeAdapter(GameAction.class, new GameAdapter());
    gsonBuilder.registerTypeAdapter(FeedbackState.class, new FeedbackAdapter());
    gsonBuilder.registerTypeAdapter(ChatStatus.class, new IdentityAdapter());
    gsonBuilder.registerTypeAdapter(SessionInfo.class, new SessionInfoAdapter());
    gsonBuilder.registerTypeAdapter(VisitorInfo.class, new VisitorInfoAdapter());
    gsonBuilder.registerTypeAdapter(MessageUpdate.class, new MessageUpdateAdapter());
    gsonBuilder.registerTypeAdapter(ChatMessage.Origin.class, new MessageOriginAdapter());
    gsonBuilder.registerTypeAdapter(Message.Origin.class, new OriginAdapter());
    gsonBuilder.registerTypeAdapter(MessageUser.class, new UserAdapter());
    gsonBuilder.registerTypeAdapter(Uri.class, new UriAdapter());

    // Register additional TypeAdapter factories
    TypeAdapterFactory messageContentAdapterFactory = new MessageContentAdapter();
    TypeAdapterFactory nullSafeAdapterFactory = new NullSafeAdapterFactory();
    TypeAdapterFactory settingsEventAdapterFactory = new SettingsEventAdapter();
    gsonBuilder.registerTypeAdapterFactory(messageContentAdapterFactory);
    gsonBuilder.registerTypeAdapterFactory(nullSafeAdapterFactory);
    gsonBuilder.registerTypeAdapterFactory(settingsEventAdapterFactory);

    builder = gsonBuilder;
    // Order matters here. Each create() captures the builder's current settings, and each
    // excludeFieldsWithModifiers call replaces the previous modifier set instead of adding to it,
    // which is how one builder yields three differently configured instances.
    builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC);
    gson = builder.create();

    // Only STATIC is excluded now, so this instance reads and writes transient fields.
    builder.excludeFieldsWithModifiers(Modifier.STATIC);
    gsonWithTransient = builder.create();

    // Restores the transient exclusion before pretty printing is enabled, which affects only this
    // last instance.
    builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC);
    builder.setPrettyPrinting();
    prettyGson = builder.create();
  }

  public static Gson getGson() {
    return gson;
  }

  public static Gson getPrettyGson() {
    return prettyGson;
  }

  public static Gson getGsonWithTransient() {
    return gsonWithTransient;
  }
}
