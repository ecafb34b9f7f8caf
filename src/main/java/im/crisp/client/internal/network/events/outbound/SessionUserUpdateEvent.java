/*
 * Outbound SESSION_SET_USER event built only through static factories. Each factory creates a
 * fresh instance and sets one field, or email together with its signature. The private constructor
 * sets the event name, and because it is private no caller can fill several fields on one event.
 */
package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

import java.net.URL;

/**
 * Sets one user field of the session; the fields left null are not written.
 */
public final class SessionUserUpdateEvent extends Event {

    /**
     * Fields are not final so the factories can assign them after construction; every field a
     * factory leaves alone stays null.
     */
    @SerializedName("email")
    private String email;
    @SerializedName("signature")
    private String signature;
    @SerializedName("phone")
    private String phone;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar")
    private URL avatar;
    @SerializedName("company")
    private Company company;

    private SessionUserUpdateEvent() {
        eventName = ChatEvents.ChatEvent.SESSION_SET_USER.getValue();
    }

    /**
     * The signature is set only alongside an email, and a null signature is stored as null.
     */
    public static SessionUserUpdateEvent email(String email, String signature) {
        SessionUserUpdateEvent event = new SessionUserUpdateEvent();
        event.email = email;
        event.signature = signature;
        return event;
    }

    public static SessionUserUpdateEvent phone(String phone) {
        SessionUserUpdateEvent event = new SessionUserUpdateEvent();
        event.phone = phone;
        return event;
    }

    public static SessionUserUpdateEvent nickname(String nickname) {
        SessionUserUpdateEvent event = new SessionUserUpdateEvent();
        event.nickname = nickname;
        return event;
    }

    public static SessionUserUpdateEvent avatar(URL avatar) {
        SessionUserUpdateEvent event = new SessionUserUpdateEvent();
        event.avatar = avatar;
        return event;
    }

    public static SessionUserUpdateEvent company(Company company) {
        SessionUserUpdateEvent event = new SessionUserUpdateEvent();
        event.company = company;
        return event;
    }
}
