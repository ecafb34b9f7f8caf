package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideExperiments$Builder;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Executors;
import com.google.android.gms.dynamite.zze;

import im.crisp.client.internal.link.LinkPlugin;
import im.crisp.client.internal.markdown3.SmileyPlugin;
import im.crisp.client.internal.markdown4.UnderlinePlugin;

import io.flutter.FlutterInjector;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.BlockHandlerDef;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonConfiguration$Builder;
import io.noties.markwon.MarkwonImpl;
import io.noties.markwon.RenderPropsImpl;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.MarkwonTheme$Builder;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoaderNoOp;
import io.noties.markwon.image.ImageSizeResolverDef;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin$GlideStore;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.socket.client.Manager$5;
import io.socket.parser.IOParser$Decoder;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Dispatcher;

import okio.ByteString$Companion;

import org.commonmark.node.Image;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser$Builder;

public final class MarkdownRenderer {

    /**
     * Builds a Markwon instance. All table tints come from the message text color, and every
     * plugin can override the defaults set here.
     */
    public static Markwon createMarkwon(final Context context,
                                        final View messageView,
                                        final int digitalMessageTextColor,
                                        final int digitalLinkColor,
                                        final int digitalBackgroundColor) {
        final int codeTextRed = Color.red(digitalMessageTextColor);
        final int codeTextGreen = Color.green(digitalMessageTextColor);
        final int codeTextBlue = Color.blue(digitalMessageTextColor);

        final float factorPx = context.getResources().getDisplayMetrics().density;
        // Rounds dp to whole pixels. At density 2.75, 1dp is (int) 3.25 = 3px and 4dp is (int)
        // 11.5 = 11px.
        final int _1dp = (int) (1.0f * factorPx + 0.5f);
        final int _4dp = (int) (4.0f * factorPx + 0.5f);
        // 0x40 is 64/255, about 25% opacity; 0x26 is 38/255, about 15%.
        final int _25percentAlpha = 0x40;
        final int _15percentAlpha = 0x26;

        final TableTheme tableThemeBuilder = new TableTheme();
        tableThemeBuilder.tableBorderWidth = -1;
        tableThemeBuilder.tableCellPadding = _4dp;
        tableThemeBuilder.tableBorderWidth = _1dp;
        // Odd rows use alpha 0, so they are fully transparent. Only the header row is tinted, at
        // 15%, and borders are drawn at 25%.
        tableThemeBuilder.tableOddRowBackgroundColor = Color.argb(0, codeTextRed, codeTextGreen, codeTextBlue);
        tableThemeBuilder.tableHeaderRowBackgroundColor = Color.argb(_15percentAlpha, codeTextRed, codeTextGreen, codeTextBlue);
        tableThemeBuilder.tableBorderColor = Color.argb(_25percentAlpha, codeTextRed, codeTextGreen, codeTextBlue);

        final int tableCellPadding = tableThemeBuilder.tableCellPadding;
        final int tableBorderColor = tableThemeBuilder.tableBorderColor;
        final int tableBorderWidth = tableThemeBuilder.tableBorderWidth;
        final int tableOddRowBackgroundColor = tableThemeBuilder.tableOddRowBackgroundColor;
        final int tableHeaderRowBackgroundColor = tableThemeBuilder.tableHeaderRowBackgroundColor;
        // TablePlugin receives this second theme; the first one only supplies values.
        final TableTheme tablePluginTheme = new TableTheme();
        tablePluginTheme.tableCellPadding = tableCellPadding;
        tablePluginTheme.tableBorderColor = tableBorderColor;
        tablePluginTheme.tableBorderWidth = tableBorderWidth;
        tablePluginTheme.tableOddRowBackgroundColor = tableOddRowBackgroundColor;
        tablePluginTheme.tableHeaderRowBackgroundColor = tableHeaderRowBackgroundColor;

        final ArrayList plugins = new ArrayList<>(3);
        final TextView.BufferType bufferType = TextView.BufferType.SPANNABLE;
        plugins.add(UnderlinePlugin.create());
        plugins.add(SmileyPlugin.createWithColor(context, digitalMessageTextColor));
        plugins.add(LinkPlugin.create(messageView));
        plugins.add(new CorePlugin());
        plugins.add(createGlideImagesPlugin(context));
        plugins.add(MarkwonColorPlugin.create(context, digitalMessageTextColor, digitalLinkColor, digitalBackgroundColor));
        plugins.add(new LinkifyPlugin());
        plugins.add(new TablePlugin(tablePluginTheme));
        if (plugins.isEmpty()) {
            throw new IllegalStateException("No plugins were added to this builder. Use #usePlugin method to add them");
        }

        // Resolve plugin dependencies and ordering
        final FlutterInjector pluginRegistry = new FlutterInjector(plugins);
        for (AbstractMarkwonPlugin plugin : (ArrayList<AbstractMarkwonPlugin>) plugins) {
            pluginRegistry.configure(plugin);
        }
        // The later passes run over the list held by pluginRegistry after the configure pass, not
        // over plugins directly.
        final ArrayList orderedPlugins = (ArrayList) pluginRegistry.flutterJniFactory;

        final Parser$Builder parserBuilder = new Parser$Builder();
        final float themeFactorPx = context.getResources().getDisplayMetrics().density;
        final MarkwonTheme$Builder themeBuilder = new MarkwonTheme$Builder();
        themeBuilder.headingBreakHeight = -1;
        themeBuilder.thematicBreakHeight = -1;
        // Example at density 2: code block margin 16px, block margin 48px, quote width 8px.
        themeBuilder.codeBlockMargin = (int) (8 * themeFactorPx + 0.5F);
        themeBuilder.blockMargin = (int) (24 * themeFactorPx + 0.5F);
        themeBuilder.blockQuoteWidth = (int) (4 * themeFactorPx + 0.5F);
        themeBuilder.bulletListItemStrokeWidth = (int) (1 * themeFactorPx + 0.5F);
        themeBuilder.headingBreakHeight = (int) (1 * themeFactorPx + 0.5F);
        themeBuilder.thematicBreakHeight = (int) (4 * themeFactorPx + 0.5F);
        final MarkwonConfiguration$Builder configurationBuilder = new MarkwonConfiguration$Builder();
        final GlideExperiments$Builder visitorBuilder = new GlideExperiments$Builder(3);
        final RenderPropsImpl spansFactoryBuilder = new RenderPropsImpl(1);
        // Each plugin runs all five hooks before the next one starts, so a later plugin overwrites
        // what an earlier one set. MarkwonColorPlugin, for example, sets headingBreakHeight to 0,
        // replacing the 1dp value above.
        for (AbstractMarkwonPlugin plugin : (ArrayList<AbstractMarkwonPlugin>) orderedPlugins) {
            plugin.configureParser(parserBuilder);
            plugin.configureTheme(themeBuilder);
            plugin.configureConfiguration(configurationBuilder);
            plugin.configureVisitor(visitorBuilder);
            plugin.configureSpansFactory(spansFactoryBuilder);
        }

        final MarkwonTheme theme = new MarkwonTheme(themeBuilder);
        // The spans factory sees an unmodifiable view of the collected factories, so it cannot be
        // used to change them.
        final Manager$5 spansFactory = new Manager$5(17, Collections.unmodifiableMap(spansFactoryBuilder.values));
        configurationBuilder.theme = theme;
        configurationBuilder.spansFactory = spansFactory;
        // Fall back to defaults for anything no plugin has set
        if (configurationBuilder.asyncDrawableLoader == null) {
            configurationBuilder.asyncDrawableLoader = new AsyncDrawableLoaderNoOp();
        }
        if (configurationBuilder.syntaxHighlight == null) {
            configurationBuilder.syntaxHighlight = new BlockHandlerDef();
        }
        if (configurationBuilder.linkResolver == null) {
            configurationBuilder.linkResolver = new ByteString$Companion();
        }
        if (configurationBuilder.imageDestinationProcessor == null) {
            configurationBuilder.imageDestinationProcessor = new zze();
        }
        if (configurationBuilder.imageSizeResolver == null) {
            configurationBuilder.imageSizeResolver = new ImageSizeResolverDef();
        }
        final MarkwonConfiguration configuration = new MarkwonConfiguration(configurationBuilder);
        final IOParser$Decoder visitorFactory = new IOParser$Decoder(visitorBuilder, 23, configuration);
        // The plugin list is exposed read-only.
        return new MarkwonImpl(new Dispatcher(parserBuilder), visitorFactory, Collections.unmodifiableList(orderedPlugins));
    }

    /**
     * Precondition: node is non-null. Returns true if node, its subtree, or any following sibling
     * and its subtree is an Image; earlier siblings are not checked. All three parts are computed
     * before they are combined, so the rest of the tree is walked even after a match. Recursion
     * depth grows with the number of siblings and nesting levels.
     */
    public static boolean containsImage(Node node) {
        final boolean isImage = node instanceof Image;
        final Node firstChild = node.getFirstChild();
        final Node next = node.getNext();
        final boolean isImageInFirstChild = firstChild != null && containsImage(firstChild);
        final boolean isImageInNext = next != null && containsImage(next);
        return isImage || isImageInFirstChild || isImageInNext;
    }

    private static GlideImagesPlugin createGlideImagesPlugin(final Context context) {
        final GlideImagesPlugin$GlideStore glideStore = new GlideImagesPlugin$GlideStore() {
            private final RequestManager requestManager;

            {
                Executors.checkNotNull(context,
                        "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                // A single RequestManager is taken from the context here and shared by load and
                // cancel.
                requestManager = Glide.get(context).requestManagerRetriever.get(context);
                // Starts animated GIFs as soon as they are loaded
                final RequestListener gifAutoStartListener = new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target target, boolean isFirstResource) {
                        // Returning false keeps Glide's normal failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model,
                                                   Target target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        if (resource instanceof GifDrawable) {
                            final GifDrawable gif = (GifDrawable) resource;
                            // Already running GIFs are left alone so they are not restarted.
                            if (!gif.isRunning) {
                                gif.start();
                            }
                        }
                        // Returning false lets Glide still deliver the resource to the target.
                        return false;
                    }
                };
                // As a default listener, it applies to every request made through this
                // RequestManager, not only markdown images.
                requestManager.defaultRequestListeners.add(gifAutoStartListener);
            }


            @Override
            public void cancel(Target target) {
                // Clearing the target cancels its pending load and frees the resource it holds.
                requestManager.clear(target);
            }

            @Override
            public RequestBuilder load(AsyncDrawable drawable) {
                // The image is loaded from the drawable's destination string.
                return requestManager.load(drawable.getDestination());
            }
        };
        return new GlideImagesPlugin(glideStore);
    }
}
