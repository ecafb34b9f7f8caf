/*
 * Adjusts how a MessageEvent is written. After the default serialization, a text message's
 * "content" is replaced by the plain string, which is the same bare-string shape
 * AbstractMessageAdapter and MessageUpdateAdapter expect when reading text. Reading is left
 * unchanged.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.message.MessageEvent;
import im.crisp.client.internal.picker.TextContent;

public final class MessageContentAdapter extends TypeAdapterFactoryBase<MessageEvent> {

    public MessageContentAdapter() {
        super(MessageEvent.class);
    }

    @Override
    public void beforeWrite(MessageEvent instance, JsonElement out) {
        // Assumes a TEXT event always carries a TextContent. Any other content class would fail
        // this cast.
        if (instance.getType() == ChatMessage.ContentType.TEXT) {
            out.getAsJsonObject()
                    .add(
                            "content",
                            new JsonPrimitive(((TextContent) instance.getContent()).getText()));
        }
    }

    @Override
    public void afterRead(JsonElement in, MessageEvent out) {}
}
