/*
 * Event carrying the helpdesk articles pushed by the chat service, filled by Gson. getArticles
 * returns the raw list, which is null when the payload has no "articles" key. Each Article is also
 * Parcelable so it can travel in a Bundle or Intent. writeToParcel writes its seven strings in a
 * fixed order, and the private Parcel constructor reads them back in that same order.
 */
package im.crisp.client.internal.event;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A state pushed by the chat service: the helpdesk articles found for a search.
 */
public final class StateEvent extends Event {

    @SerializedName("articles")
    private List<Article> articles;

    @Nullable
    public List<Article> getArticles() {
        return articles;
    }

    /**
     * A helpdesk article: the one to open (Crisp.openHelpdeskArticle) or a search result.
     */
    public static final class Article implements Parcelable {

        @SerializedName("category_id")
        private final String categoryId;
        @SerializedName("article_id")
        private final String articleId;
        @SerializedName("locale")
        private final String locale;
        @SerializedName("title")
        private final String title;
        /**
         * Description, slug and category are not final because only Gson or the parcel constructor
         * sets them; the public constructor leaves them null.
         */
        @SerializedName("description")
        private String description;
        @SerializedName("slug")
        private String slug;
        @SerializedName("category")
        private String category;

        /**
         * Builds an article from its ids, with locale and title allowed to be null; the other
         * fields stay null.
         */
        public Article(String categoryId, String articleId, @Nullable String locale, @Nullable String title) {
            this.categoryId = categoryId;
            this.articleId = articleId;
            this.locale = locale;
            this.title = title;
        }

        /**
         * The read order must match writeToParcel exactly; swapping two reads would quietly put,
         * for example, the slug into the description.
         */
        private Article(Parcel in) {
            categoryId = in.readString();
            articleId = in.readString();
            locale = in.readString();
            title = in.readString();
            description = in.readString();
            slug = in.readString();
            category = in.readString();
        }

        /**
         * Android uses this creator to rebuild articles and arrays of them when unparcelling;
         * newArray only allocates empty slots.
         */
        public static final Creator<Article> CREATOR = new Creator<Article>() {
            @Override
            public Article createFromParcel(Parcel in) {
                return new Article(in);
            }

            @Override
            public Article[] newArray(int size) {
                return new Article[size];
            }
        };

        public String getCategoryId() {
            return categoryId;
        }

        public String getArticleId() {
            return articleId;
        }

        @Nullable
        public String getLocale() {
            return locale;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getSlug() {
            return slug;
        }

        @Nullable
        public String getCategory() {
            return category;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The flags are not used; a null field is written as a null string and comes back as null
         * from readString.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(categoryId);
            dest.writeString(articleId);
            dest.writeString(locale);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(slug);
            dest.writeString(category);
        }
    }
}
