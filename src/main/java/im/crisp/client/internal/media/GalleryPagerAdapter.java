package im.crisp.client.internal.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.zoom.ZoomableImageView;

import java.net.URL;
import java.util.List;

/**
 * The gallery's pages: one zoomable image per image of the conversation.
 */
public final class GalleryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<AttachmentMessageParams> items;
    private final ZoomableImageView.Listener listener;

    public GalleryPagerAdapter(@NonNull Context context, @NonNull List<AttachmentMessageParams> items, @NonNull ZoomableImageView.Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ZoomableImageView page = new ZoomableImageView(context);
        page.setListener(listener);
        page.setPosition(position);
        // The tag finds the page again when it must be reloaded.
        page.setTag(position);
        URL url = items.get(position).getUrl();
        page.setImageURL(url != null ? url.toExternalForm() : null);
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Lays out the page again from its unzoomed state (after the window's insets changed).
     */
    public void refreshPage(@NonNull ViewPager pager, int position) {
        View page = pager.findViewWithTag(position);
        if (page instanceof ZoomableImageView) ((ZoomableImageView) page).reset();
    }
}
