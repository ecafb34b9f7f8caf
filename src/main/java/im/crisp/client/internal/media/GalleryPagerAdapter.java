/*
 * ViewPager adapter that makes one ZoomableImageView per attachment and loads its image from the
 * attachment's URL. Each page serves as its own key object. It is tagged with its position so that
 * refreshPage can find it in the pager again and reset its zoom after a size change.
 */
package im.crisp.client.internal.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.zoom.ZoomableImageView;

import java.util.List;

/**
 * The pages of the image gallery: one zoomable image per picture of the conversation.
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

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself, so a page matches only its own view.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ZoomableImageView image = new ZoomableImageView(context);
        // refreshPage looks pages up by this tag; a page the pager has not built, or has
        // destroyed, is not found and is skipped.
        image.setTag(position);
        image.setListener(listener);
        image.setPosition(position);
        image.setImageURL(items.get(position).getUrl().toString());
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removing the view is all destroy needs; the pager builds a new one when the page comes
        // back into range.
        container.removeView((View) object);
    }

    /**
     * Shows the page's image again at its fitting scale, after the window's size changed.
     */
    public void refreshPage(@NonNull ViewPager pager, int position) {
        // findViewWithTag compares with equals, so the boxed position matches the Integer tag set
        // in instantiateItem.
        View page = pager.findViewWithTag(position);
        if (page instanceof ZoomableImageView) ((ZoomableImageView) page).reset();
    }
}
