/*
 * Shows one helpdesk article row with a theme-tinted icon, a title and a description, and forwards
 * a tap to a listener. The listener is read through a weak reference at click time, so a row whose
 * listener is gone ignores the tap. The tint is applied once in the constructor, and bind only
 * updates the text and the click handler.
 */
package im.crisp.client.internal.helpdesk;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.z.ThemeHelper.ThemeColor;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.util.ColorUtils;

import java.lang.ref.WeakReference;

public final class HelpdeskArticleViewHolder extends RecyclerView.ViewHolder  {

    private final ImageView icon;
    private final MaterialTextView title;
    private final MaterialTextView description;
    private final WeakReference<ArticleClickListener> listenerRef;

    public HelpdeskArticleViewHolder(@NonNull View itemView,
                                     ArticleClickListener listener) {
        super(itemView);

        this.icon = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_icon);
        this.title = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_title);
        this.description = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_description);
        this.listenerRef = new WeakReference<>(listener);

        Context context = itemView.getContext();
        // Tinting in the constructor means the color is read once per holder, so only newly
        // created rows pick up a later theme color.
        tintIcon(context);
    }

    private void tintIcon(@NonNull Context context) {
        @ColorInt int color = ThemeColor.getThemeColor().getRegular(context);
        icon.setImageTintList(ColorUtils.toColorStateList(color));
    }

    public void bind(StateEvent.Article article) {
        title.setText(article.getTitle());
        description.setText(article.getDescription());

        // Each bind replaces the click listener with one that captures this article, so a recycled
        // row opens the article it now shows.
        itemView.setOnClickListener(v -> {
            ArticleClickListener listener = listenerRef.get();
            // A null here means the listener was collected or was never given, and the tap is
            // dropped.
            if (listener != null) {
                listener.onArticleClick(article);
            }
        });
    }

    public interface ArticleClickListener {
        void onArticleClick(@NonNull StateEvent.Article article);
    }

}
