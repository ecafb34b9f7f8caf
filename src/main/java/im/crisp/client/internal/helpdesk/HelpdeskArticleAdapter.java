/*
 * Lists helpdesk articles in a RecyclerView and passes a click listener to each view holder it
 * creates. The adapter starts with an empty list and shows a new one only when setArticles
 * replaces it, which redraws every row. The listener is held weakly, so the adapter alone does not
 * keep it alive.
 */
package im.crisp.client.internal.helpdesk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.event.StateEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class HelpdeskArticleAdapter extends RecyclerView.Adapter<HelpdeskArticleViewHolder> {

    private final WeakReference<HelpdeskArticleViewHolder.ArticleClickListener> listener;
    private List<StateEvent.Article> articles;

    public HelpdeskArticleAdapter(@NonNull HelpdeskArticleViewHolder.ArticleClickListener listener) {
        this.listener = new WeakReference<>(listener);
        this.articles = new ArrayList<>();
    }

    public void setArticles(List<StateEvent.Article> articles) {
        // The list is held by reference and must not be null, since getItemCount reads its size.
        this.articles = articles;
        // A full data-set change rebinds every row, because no per-item differences are computed.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final HelpdeskArticleViewHolder holder,
                                 final int position) {
        holder.bind(articles.get(position));
    }

    @NonNull
    @Override
    public HelpdeskArticleViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                        final int viewType) {
        Context context = parent.getContext();
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context)
                .inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false);

        // If the listener has already been collected, holders receive null and their clicks do
        // nothing.
        return new HelpdeskArticleViewHolder(view, listener.get());
    }

}
