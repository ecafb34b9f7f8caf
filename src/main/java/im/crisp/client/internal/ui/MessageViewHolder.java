/*
 * Base holder for one chat message row. It finds the row views, and its methods set the avatar,
 * nickname and automated tag (bind), the bottom spacing, the side alignment, the avatar spacing,
 * the read or error status, and the markdown text. setAlignment also picks the code background
 * that renderMarkdown reads later, so alignment has to be set before rendering for the colors to
 * match the side. Avatar size and the minimum width for image bubbles are static and are computed
 * once from the first holder's context.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.image.AvatarPlaceholderLoader;
import im.crisp.client.internal.link.HighlightLinkMovementMethod;
import im.crisp.client.internal.markdown.MarkdownRenderer;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.AvatarUrlBuilder;
import im.crisp.client.internal.util.DimensionUtils;
import im.crisp.client.internal.util.ViewUtils;

import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonPlugin;

import java.net.URL;
import java.util.Objects;

import org.commonmark.node.Node;

/**
 * Message
 */
class MessageViewHolder extends RecyclerView.ViewHolder {
  protected final AppCompatImageView avatar;
  /**
   * Glide target wrapping the avatar view, kept for each holder so that a pending load can be
   * cleared when the holder is bound again.
   */
  private final AvatarPlaceholderLoader avatarTarget;

  private final LinearLayoutCompat messageLine;

  protected final ViewGroup operatorLayout;
  private final TextView tagText;
  private final TextView nicknameText;

  protected final ViewGroup contentLayout;
  private final ViewGroup statusLayout;
  private final ViewGroup errorStatusLayout;
  private final TextView errorText;
  private final ViewGroup readStatusLayout;
  private final TextView readText;

  /**
   * Shared by all holders; 0 means not yet computed, and the constructor fills both from the first
   * context it sees.
   */
  private static int avatarSize = 0;
  private static int maxBubbleWidth = 0;
  /**
   * Set by setAlignment; stays 0 until that is called.
   */
  private int markdownBackground;

	/**
	 * @param itemView {@link #itemView}
	 */
	public MessageViewHolder(View itemView) {
		super(itemView);

		if (avatarSize == 0 || maxBubbleWidth == 0) {
      Context context = itemView.getContext();
			// At density 3, 32 dp becomes 96 px, the size requested for avatars, and 140 dp
			// becomes 420 px, the minimum content width for markdown that contains images.
			avatarSize = DimensionUtils.dpToPx(context, 32);
      maxBubbleWidth = DimensionUtils.dpToPx(context, 140);
		}
		avatar = itemView.findViewById(R.id.crisp_sdk_message_operator_avatar);
		avatarTarget = new AvatarPlaceholderLoader(avatar);
		messageLine = itemView.findViewById(R.id.crisp_sdk_message_line);
		operatorLayout = itemView.findViewById(R.id.crisp_sdk_message_operator);
		nicknameText = itemView.findViewById(R.id.crisp_sdk_message_operator_nickname);
		tagText = itemView.findViewById(R.id.crisp_sdk_message_operator_tag);
		contentLayout = itemView.findViewById(R.id.crisp_sdk_message_content);
		statusLayout = itemView.findViewById(R.id.crisp_sdk_message_status);
		errorStatusLayout = itemView.findViewById(R.id.crisp_sdk_message_status_error);
		errorText = itemView.findViewById(R.id.crisp_sdk_message_status_error_text);
		readStatusLayout = itemView.findViewById(R.id.crisp_sdk_message_status_read);
		readText = itemView.findViewById(R.id.crisp_sdk_message_status_read_text);
	}

	public void bindStatusTexts(Context context) {
		readText.setText(ThemeHelper.StringResources.messageReadStatus(context));
    errorText.setText(MessageFormatter.formatText(ThemeHelper.StringResources.messageErrorStatus(context)));
	}

  /**
   * Apply margins.
   *
   * @param last true if this is the last message of the streak
   * @param lastOfDay true if this is the last message of the day
   */
  public void applyMargins(boolean last, boolean lastOfDay) {
    Resources resources = itemView.getResources();
    ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
    // lastOfDay wins: a message that ends both its streak and its day gets the lastOfDay margin.
    if (lastOfDay) {
      params.bottomMargin = resources.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
    } else if (last) {
      params.bottomMargin = resources.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfStreak_marginBottom);
    } else {
      params.bottomMargin = resources.getDimensionPixelSize(R.dimen.crisp_sdk_message_default_marginBottom);
    }
    itemView.setLayoutParams(params);
    itemView.invalidate();
  }

  /**
   * Set alignment.
   *
   * @param isVisitor true if alignment is to the end, false otherwise
   */
  public void setAlignment(boolean isVisitor) {
    messageLine.setGravity(isVisitor ? Gravity.END : Gravity.START);
    messageLine.invalidate();

    Resources resources = itemView.getResources();
    markdownBackground = isVisitor ?
      resources.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_visitor) :
      resources.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_operator);
  }

	/**
	 * Bind message data to the holder.
	 *
	 * @param message Message data
	 * @param isAutomated true if message is automated by an operator
	 */
	public final void bind(ChatMessage message, boolean isAutomated) {
		Context context = itemView.getContext();

    AppComponents components = AppComponents.getInstance(context);
		SettingsEvent settings = components.getSettingsEvent();

		// Without settings the avatar and nickname are left as the view last showed them; the
		// automated tag below is still updated.
		if (settings != null) {
			final boolean isMine = message.isFromVisitor();

      String avatarUrl = null;
      final URL url = message.getUrl();
      if (url != null) {
        avatarUrl = url.toExternalForm();
      }

      if (isMine) {
        // A visitor avatar is keyed by website id and an operator avatar by operator id; the
        // message URL, if there is one, and avatarSize are passed in as well.
        avatarUrl = AvatarUrlBuilder.buildAvatarUrl(AvatarUrlBuilder.AvatarSource.WEBSITE, settings.getWebsiteId(), avatarUrl, avatarSize);
      } else {
        // requireNonNull throws NullPointerException for an operator message that has no operator
        // id.
        avatarUrl = AvatarUrlBuilder.buildAvatarUrl(AvatarUrlBuilder.AvatarSource.OPERATOR, Objects.requireNonNull(message.getOperatorId()), avatarUrl, avatarSize);
      }

			RequestManager requestManager = Glide.with(itemView);
			// Clearing first cancels a load still running for an earlier message on this recycled
			// holder, so it cannot overwrite the new avatar; the placeholder shows until the new
			// image arrives.
			requestManager.clear(avatarTarget);
			avatarTarget.showPlaceholder();
			requestManager.load(avatarUrl)
				.circleCrop()
				.into(avatarTarget);

			String displayedNickname = message.getNickname();
			// A visitor nickname falls back to the website name when missing; an operator nickname
			// always goes through formatNickname.
			if (isMine) {
				if (displayedNickname == null) {
					displayedNickname = settings.getWebsite();
				}
			} else {
				displayedNickname = MessageFormatter.formatNickname(context, displayedNickname);
			}
			nicknameText.setText(displayedNickname);
		}

		if (isAutomated) {
			String tag = context.getResources().getString(R.string.crisp_sdk_chat_chat_message_tag_automated);
			tagText.setText(tag);
			tagText.setVisibility(View.VISIBLE);
		} else {
			tagText.setVisibility(View.GONE);
		}
	}

  /**
   * Sets reserved space for avatar.
   *
   * @param hasAvatar true if avatar should be displayed, false if space must be reserved
   */
  public void setAvatarVisible(boolean hasAvatar) {
    // INVISIBLE keeps the avatar's space so bubbles stay lined up, while GONE removes the operator
    // header entirely.
    avatar.setVisibility(hasAvatar ? View.VISIBLE : View.INVISIBLE);
    operatorLayout.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
  }

  /**
   * This never shows the read status, because isRead is passed as false.
   */
  public final void setStatus(boolean isError, boolean hasError) {
    updateStatusVisibility(false, false, isError, hasError);
  }

  public final void updateStatusVisibility(boolean isRead, boolean isCurrent, boolean isError, boolean hasError) {
    // Read takes precedence over error. The status row shows for read only on the current message,
    // and for error only when isError is set and hasError is not; for example isRead=false,
    // isError=true, hasError=true hides all three.
    if (isRead) {
      readStatusLayout.setVisibility(View.VISIBLE);
      errorStatusLayout.setVisibility(View.GONE);
      statusLayout.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
    } else if (isError && !hasError) {
      errorStatusLayout.setVisibility(View.VISIBLE);
      readStatusLayout.setVisibility(View.GONE);
      statusLayout.setVisibility(View.VISIBLE);
    } else {
      readStatusLayout.setVisibility(View.GONE);
      errorStatusLayout.setVisibility(View.GONE);
      statusLayout.setVisibility(View.GONE);
    }
  }

  public final void renderMarkdown(View htmlContainer, int color, int linkColor, TextView view, String markdown) {
    // Links, auto-link mask and movement method are reset first, so a recycled view does not keep
    // the fallback settings from an earlier failed render.
    view.setLinksClickable(false);

    try {
      view.setAutoLinkMask(0);
      view.setMovementMethod(null);
      Markwon markwon = MarkdownRenderer.createMarkwon(itemView.getContext(), htmlContainer, color, linkColor, markdownBackground);
      Node document = markwon.parse(markdown);
      if (MarkdownRenderer.containsImage(document)) {
        // Images need room: with 12 px padding on each side and maxBubbleWidth at 420 px, the
        // minimum width is 444 px; otherwise it is reset to 0 for reuse.
        view.setMinWidth(view.getPaddingStart() + maxBubbleWidth + view.getPaddingEnd());
      } else {
        view.setMinWidth(0);
      }
      Spanned spanned = markwon.render(document);
      // Calling each plugin's beforeSetText and afterSetText around setText lets the plugins
      // prepare the spans and then attach to the view.
      for (MarkwonPlugin plugin : markwon.getPlugins()) {
        plugin.beforeSetText(view, spanned);
      }
      view.setText(spanned, TextView.BufferType.SPANNABLE);
      for (MarkwonPlugin plugin : markwon.getPlugins()) {
        plugin.afterSetText(view);
      }
    } catch (Throwable ex) {
      // Fall back to plain text with auto-linked web URLs
      view.setAutoLinkMask(Linkify.WEB_URLS);
      // Any Throwable from building, parsing or rendering ends up here; the raw markdown is shown
      // as plain text, and its web URLs are linked through HighlightLinkMovementMethod with the
      // container.
      view.setMovementMethod(new HighlightLinkMovementMethod(htmlContainer));
      view.setMinWidth(0);
      view.setText(markdown);
      ViewUtils.enableLinks(view);
    }
  }

  public void onUnbind() {
    // To be implemented by subclasses
  }
}
