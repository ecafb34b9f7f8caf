/*
 * Builds the Markwon instance that turns chat message markdown into styled text, and checks parsed
 * markdown trees for images. createMarkwon derives table colors from the message text color and
 * table sizes from screen density, then passes the SDK's own plugins together with Markwon core,
 * Glide images, linkify and tables to one builder. Images in rendered text load through a
 * GlideStore bound to the given context, whose request manager starts GIFs once they are ready.
 * containsImage walks a commonmark node tree on its own.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import im.crisp.client.internal.link.LinkPlugin;
import im.crisp.client.internal.markdown3.SmileyPlugin;
import im.crisp.client.internal.markdown4.UnderlinePlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin.GlideStore;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.util.ArrayList;

import org.commonmark.node.Image;
import org.commonmark.node.Node;

public final class MarkdownRenderer {

    public static Markwon createMarkwon(final Context context,
                                        final View messageView,
                                        final int messageTextColor,
                                        final int linkColor,
                                        final int backgroundColor) {
        // Only the RGB parts are kept, and each table color below applies its own alpha to them,
        // so table borders and header rows follow the text color at reduced strength.
        final int textRed = Color.red(messageTextColor);
        final int textGreen = Color.green(messageTextColor);
        final int textBlue = Color.blue(messageTextColor);

        final float factorPx = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 1dp is 3.25
        // and becomes 3, and 4dp is 11.5 and becomes 12.
        final int _1dp = (int) (1.0f * factorPx + 0.5f);
        final int _4dp = (int) (4.0f * factorPx + 0.5f);
        final int _25percentAlpha = 0x40;
        final int _15percentAlpha = 0x26;

        final TableTheme.Builder tableThemeBuilder = TableTheme.emptyBuilder();
        tableThemeBuilder.tableCellPadding(_4dp);
        tableThemeBuilder.tableBorderWidth(_1dp);
        // Alpha 0 makes odd rows fully transparent, so they show whatever lies behind the text.
        tableThemeBuilder.tableOddRowBackgroundColor(Color.argb(0, textRed, textGreen, textBlue));
        tableThemeBuilder.tableHeaderRowBackgroundColor(Color.argb(_15percentAlpha, textRed, textGreen, textBlue));
        tableThemeBuilder.tableBorderColor(Color.argb(_25percentAlpha, textRed, textGreen, textBlue));
        final TableTheme tablePluginTheme = tableThemeBuilder.build();

        // 3 is only the starting capacity; the list grows to hold all eight plugins.
        final ArrayList<MarkwonPlugin> plugins = new ArrayList<>(3);
        plugins.add(UnderlinePlugin.create());
        plugins.add(SmileyPlugin.createWithColor(context, messageTextColor));
        plugins.add(LinkPlugin.create(messageView));
        plugins.add(CorePlugin.create());
        plugins.add(createGlideImagesPlugin(context));
        plugins.add(MarkwonColorPlugin.create(context, messageTextColor, linkColor, backgroundColor));
        plugins.add(LinkifyPlugin.create());
        plugins.add(TablePlugin.create(tablePluginTheme));

        // Markwon orders the plugins (CorePlugin first), then runs each plugin's configure hooks in
        // turn on its parser, theme (density-based defaults), configuration, visitor and spans
        // factory builders, so a later plugin overwrites what an earlier one set.
        // MarkwonColorPlugin, for example, sets headingBreakHeight to 0.
        return Markwon.builder(context).bufferType(TextView.BufferType.SPANNABLE).usePlugins(plugins).build();
    }

    /**
     * Recurses into the first child and then the next sibling, so on a root it covers the whole
     * tree, and on a node inside a list it also scans that node's later siblings but not earlier
     * ones. Both recursions run even when the node itself is an image, so the whole remainder is
     * always walked.
     */
    public static boolean containsImage(Node node) {
        final boolean isImage = node instanceof Image;
        final Node firstChild = node.getFirstChild();
        final Node next = node.getNext();
        final boolean isImageInFirstChild = firstChild != null && containsImage(firstChild);
        final boolean isImageInNext = next != null && containsImage(next);
        return isImage || isImageInFirstChild || isImageInNext;
    }

    /**
     * The anonymous GlideStore keeps one RequestManager for the given context; cancel clears the
     * request on the target Markwon passes in, and load requests the image node's destination
     * string.
     */
    private static GlideImagesPlugin createGlideImagesPlugin(final Context context) {
        final GlideStore glideStore = new GlideStore() {
            private final RequestManager requestManager;

            {
                requestManager = Glide.with(context);
                // Starts animated GIFs as soon as they are loaded
                final RequestListener gifAutoStartListener = new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target target, boolean isFirstResource) {
                        // Returning false leaves Glide's normal failure handling in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model,
                                                   Target target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        if (resource instanceof GifDrawable) {
                            final GifDrawable gif = (GifDrawable) resource;
                            if (!gif.isRunning()) {
                                gif.start();
                            }
                        }
                        // Returning false lets Glide still deliver the resource to its target.
                        return false;
                    }
                };
                // As a default listener it applies to every request made through this manager,
                // including each load below.
                requestManager.addDefaultRequestListener(gifAutoStartListener);
            }


            @Override
            public void cancel(Target target) {
                requestManager.clear(target);
            }

            @Override
            public RequestBuilder load(AsyncDrawable drawable) {
                return requestManager.load(drawable.getDestination());
            }
        };
        return GlideImagesPlugin.create(glideStore);
    }
}
