/*
 * Holds a user's company details as an immutable value, which Gson writes as JSON under the key
 * named on each field. One constructor call builds a Company. Only the name is required; the URL,
 * description, employment and geolocation may each be null. Employment and Geolocation are small
 * immutable groups, each nested under its own key and each made of two optional strings.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The company of the user, sent to the chat service with {@code Crisp.setUserCompany}.
 */
public final class Company {

    /**
     * The name is only annotated as non-null: the constructor does not check it, so a null passed
     * anyway is stored as given.
     */
    @SerializedName("name")
    private final String name;
    @SerializedName("url")
    private final URL url;
    @SerializedName("description")
    private final String description;
    @SerializedName("employment")
    private final Employment employment;
    @SerializedName("geolocation")
    private final Geolocation geolocation;

    public Company(@NonNull String name, @Nullable URL url, @Nullable String description,
                   @Nullable Employment employment, @Nullable Geolocation geolocation) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.employment = employment;
        this.geolocation = geolocation;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public Employment getEmployment() {
        return employment;
    }

    @Nullable
    public Geolocation getGeolocation() {
        return geolocation;
    }

    @NonNull
    @Override
    public String toString() {
        // Optional parts that are absent print as the word null, e.g. a company with only the name
        // Shop prints Company{name=Shop, url=null, description=null, employment=null,
        // geolocation=null}.
        return "Company{name=" + name + ", url=" + url + ", description=" + description
                + ", employment=" + employment + ", geolocation=" + geolocation + "}";
    }

    /**
     * Written under the employment key. The job title and the role are independent, and either may
     * be null.
     */
    public static final class Employment {
        @SerializedName("title")
        private final String title;
        @SerializedName("role")
        private final String role;

        public Employment(@Nullable String title, @Nullable String role) {
            this.title = title;
            this.role = role;
        }

        @NonNull
        @Override
        public String toString() {
            return "{title=" + title + ", role=" + role + "}";
        }
    }

    /**
     * Written under the geolocation key. Country and city are independent, and either may be null.
     */
    public static final class Geolocation {
        @SerializedName("country")
        private final String country;
        @SerializedName("city")
        private final String city;

        public Geolocation(@Nullable String country, @Nullable String city) {
            this.country = country;
            this.city = city;
        }

        @NonNull
        @Override
        public String toString() {
            return "{country=" + country + ", city=" + city + "}";
        }
    }
}
