/*
 * Turns the message store into RecyclerView rows. rebuild drops removed messages, sorts the rest
 * by time, puts a Date before each new local day, sets each message's streak and read-mark flags,
 * and appends a typing marker while the operator types. getItemViewType maps each entry to one of
 * thirteen view types, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills
 * it. Most changes rebuild everything and call notifyDataSetChanged; only updateMessage refreshes
 * a single row, and only for a message already listed.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.data.chat.ChatState.GameAction;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.AudioItem;
import im.crisp.client.internal.picker.GifItem;
import im.crisp.client.internal.picker.InputMessage;
import im.crisp.client.internal.picker.MessageContent;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.picker.TargetsItem;
import im.crisp.client.internal.picker.TextContent;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.z.SdkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The rows of the conversation: the session's messages in time order, a date separator before
 * the first message of each day, and the operator's typing indicator at the end while they type.
 * Each content kind has its own row.
 */
public final class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One view type per row kind. RecyclerView reuses a holder only for rows of the same type, so
     * rows that share a layout (image and GIF, game and rating) still get distinct holders.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_TYPING = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_IMAGE = 3;
    private static final int TYPE_FILE = 4;
    private static final int TYPE_ANIMATION = 5;
    private static final int TYPE_AUDIO = 6;
    private static final int TYPE_PICKER = 7;
    private static final int TYPE_ASK = 8;
    private static final int TYPE_GAME = 9;
    private static final int TYPE_RATING = 10;
    private static final int TYPE_FIELD = 11;
    private static final int TYPE_CAROUSEL = 12;

    /**
     * Content alpha of a message still being delivered; delivered messages are drawn at 1.
     */
    private static final float DELIVERING_ALPHA = .5f;

    private final MessageCache chatStorage;
    private final AppComponents sessionStorage;
    /**
     * A {@link Date} for a separator, a {@link ChatMessage}, or {@link #TYPING} for the indicator.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Marker for the typing row, compared by identity. As a plain Object it is neither a Date nor
     * a ChatMessage, so the other type checks pass over it.
     */
    private static final Object TYPING = new Object();
    private boolean operatorTyping;

    public MessagesAdapter(@NonNull MessageCache chatStorage, @NonNull AppComponents sessionStorage) {
        this.chatStorage = chatStorage;
        this.sessionStorage = sessionStorage;
        rebuild();
    }

    // ==== Content ====

    /**
     * Reads the conversation again from the store.
     */
    public void reload() {
        rebuild();
        // A rebuild can add, move or remove rows, separators and the typing row among them, so the
        // whole data set is reported as changed.
        notifyDataSetChanged();
    }

    /**
     * Adds a new message, or refreshes it when it is already listed.
     */
    public void addMessage(@NonNull ChatMessage message) {
        // A new message can change its neighbours' streak flags, the read mark and the day
        // separators, so the whole list is rebuilt rather than one row inserted.
        reload();
    }

    /**
     * Refreshes the row of a message (content, delivery or read state).
     */
    public void updateMessage(@NonNull ChatMessage message) {
        int position = getPositionForId(message.getId());
        if (position == -1) {
            // A message not in the list needs a full rebuild to get its separator and its
            // neighbours' flags.
            reload();
        } else {
            // Only this row is refreshed; the streak flags and read marks of the other rows stay
            // as the last rebuild set them.
            items.set(position, message);
            notifyItemChanged(position);
        }
    }

    public void setOperatorTyping(boolean typing) {
        if (operatorTyping == typing) return;
        operatorTyping = typing;
        reload();
    }

    private void rebuild() {
        items.clear();
        List<ChatMessage> messages = new ArrayList<>();
        for (ChatMessage message : chatStorage.getMessages()) {
            // Removed messages get no row and take no part in the streak or read-mark computation.
            if (!message.isRemoved()) messages.add(message);
        }
        // Sorts a copy, so the store's own list keeps its order.
        messages.sort((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()));
        Calendar lastDay = null;
        ChatMessage previous = null;
        for (ChatMessage message : messages) {
            // Calendar.getInstance uses the device's default time zone, so day boundaries follow
            // local time.
            Calendar day = dayOf(message.getTimestamp());
            boolean newDay = lastDay == null || !sameDay(lastDay, day);
            if (newDay) {
                items.add(message.getTimestamp());
                lastDay = day;
            }
            // A streak is a run of messages by one author on one day. A day change always breaks
            // it, so the first message after a separator starts a new streak.
            boolean streak = !newDay && previous != null && sameAuthor(previous, message);
            message.setFirstMessageStreak(!streak);
            if (previous != null) previous.setLastMessageStreak(!streak);
            // Provisional: the next message overwrites it when it continues the streak, so the
            // newest message always keeps true.
            message.setLastMessageStreak(true);
            items.add(message);
            previous = message;
        }
        // Runs on the sorted messages without separators, so "last" means latest in time.
        markRead(messages);
        if (operatorTyping) items.add(TYPING);
    }

    /**
     * The read mark shows under the last message of the visitor, once the operator has read it.
     */
    private static void markRead(List<ChatMessage> messages) {
        boolean marked = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            // Example: visitor A (read), operator B, visitor C (unread). C is the latest visitor
            // message and gets no mark because it is unread; A gets none either, because C already
            // set marked.
            boolean mark = !marked && message.isFromVisitor() && message.isRead();
            message.setDisplayReadMark(mark);
            if (message.isFromVisitor()) marked = true;
        }
    }

    private static boolean sameAuthor(ChatMessage a, ChatMessage b) {
        if (a.isFromVisitor() != b.isFromVisitor()) return false;
        // All visitor messages count as one author; operator messages match by operator id, and
        // two null ids count as equal.
        return a.isFromVisitor() || Objects.equals(a.getOperatorId(), b.getOperatorId());
    }

    private static Calendar dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Comparing the day of year alone would join 1 March of two different years; the year
        // check keeps them apart.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return the message at the position, or null for a separator, the typing row or a position
     * outside the list (such as -1).
     */
    @Nullable
    public ChatMessage getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        Object item = items.get(position);
        return item instanceof ChatMessage ? (ChatMessage) item : null;
    }

    /**
     * @return the position of the message with this id, or -1.
     */
    public int getPositionForId(long id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ChatMessage && ((ChatMessage) item).getId() == id) return i;
        }
        return -1;
    }

    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Draws the eye to a row with a short fade.
     */
    public void highlightMessage(int position) {
        // Only a row that is laid out has a holder, so an off-screen position is not animated.
        RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
        if (holder == null) return;
        View view = holder.itemView;
        // Cancels a running fade, so a repeated highlight starts again from .3 for 600 ms.
        view.animate().cancel();
        view.setAlpha(.3f);
        view.animate().alpha(1f).setDuration(600).start();
    }

    /**
     * Highlights the contact picker and opens its field for the channel.
     */
    public void highlightMessage(int position, @NonNull ChannelType channelType) {
        highlightMessage(position);
        // Looked up again after the highlight; a position without a bound holder, or a row of
        // another type, leaves the channel unselected.
        RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
        if (holder instanceof AskViewHolder) {
            ((AskViewHolder) holder).onChannelSelected(channelType);
        }
    }

    // ==== Rows ====

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item == TYPING) return TYPE_TYPING;
        if (item instanceof Date) return TYPE_DATE;
        // Anything other than the marker or a Date is a ChatMessage, since rebuild adds nothing
        // else.
        ChatMessage message = (ChatMessage) item;
        MessageContent content = message.getContent();
        switch (message.getContentType()) {
            case FILE:
                // Files are split by MIME type: "image/png" shows as an image row, while
                // "application/pdf" or a missing type shows as a download row.
                String mime = ((AttachmentMessageParams) content).getMimeType();
                return mime != null && mime.startsWith("image/") ? TYPE_IMAGE : TYPE_FILE;
            case ANIMATION:
                return TYPE_ANIMATION;
            case AUDIO:
                return TYPE_AUDIO;
            case PICKER:
                return getPickerType(message.getId(), (Picker) content);
            case FIELD:
                return TYPE_FIELD;
            case CAROUSEL:
                return TYPE_CAROUSEL;
            case TEXT:
            // Text and any content type not listed above use the text row, which binds non-text
            // content as an empty string.
            default:
                return TYPE_TEXT;
        }
    }

    /**
     * The contact picker has its reserved id; the game and rating invitations are told by the
     * value of their first choice.
     */
    private static int getPickerType(long id, Picker picker) {
        // The reserved id is checked before the choices, so the contact picker is never typed as a
        // game or rating row.
        if (id == SdkUtils.SPECIAL_ID_2) return TYPE_ASK;
        List<Picker.Choice> choices = picker.getChoices();
        // A null or empty choice list, or a null first value, falls through to the plain picker
        // row.
        String first = choices != null && !choices.isEmpty() ? choices.get(0).getValue() : null;
        if (first != null) {
            if (first.equals(GameAction.getPickValue(GameAction.POSSIBLE))) return TYPE_GAME;
            if (first.equals(FeedbackState.getPickValue(FeedbackState.RATE))) return TYPE_RATING;
        }
        return TYPE_PICKER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_DATE:
                return new DateViewHolder(inflater.inflate(R.layout.crisp_sdk_row_date, parent, false));
            case TYPE_TYPING:
                return new TypingViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_typing, parent, false));
            case TYPE_IMAGE:
                return new ImageAttachmentViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_image, parent, false));
            case TYPE_FILE:
                return new DownloadViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_download, parent, false));
            case TYPE_ANIMATION:
                return new GifMessageViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_image, parent, false));
            case TYPE_AUDIO:
                return new AudioMessageViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_audio, parent, false));
            case TYPE_PICKER:
                return new PickerViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_picker, parent, false));
            case TYPE_ASK:
                return new AskViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_ask, parent, false));
            case TYPE_GAME:
                return new GameInviteViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_pick, parent, false));
            case TYPE_RATING:
                return new RatingViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_pick, parent, false));
            case TYPE_FIELD:
                return new TextInputViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_field, parent, false));
            case TYPE_CAROUSEL:
                return new TargetsViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_targets, parent, false));
            case TYPE_TEXT:
            default:
                return new TextMessageViewHolder(inflater.inflate(R.layout.crisp_sdk_row_message_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Separators bind their Date and return before the cast to MessageViewHolder below.
        if (holder instanceof DateViewHolder) {
            ((DateViewHolder) holder).bind((Date) item);
            return;
        }
        Context context = holder.itemView.getContext();
        MessageViewHolder row = (MessageViewHolder) holder;
        // The typing row has no message. It is drawn as an operator row that ends both its streak
        // and its day, with the avatar shown and false passed for every status; onViewRecycled
        // stops its animations.
        if (holder instanceof TypingViewHolder) {
            TypingViewHolder typing = (TypingViewHolder) holder;
            typing.setAlignment(false);
            typing.applyMargins(true, true);
            typing.setAvatarVisible(true);
            typing.updateStatusVisibility(false, false, false, false);
            typing.startAnimations();
            return;
        }
        ChatMessage message = (ChatMessage) item;
        boolean isVisitor = message.isFromVisitor();
        // A message is last of its day when the next entry is a separator or there is none. While
        // the typing row shows, the newest message is followed by TYPING and so does not count as
        // last.
        boolean lastOfDay = position + 1 >= items.size() || items.get(position + 1) instanceof Date;

        row.bindStatusTexts(context);
        // The alignment sets the colours that rendering reads, so it comes first.
        row.setAlignment(isVisitor);
        row.applyMargins(message.isLastMessageStreak(), lastOfDay);
        row.bind(message, message.isAutomated());
        // The avatar shows once per run of operator messages, under the last message of the run.
        row.setAvatarVisible(!isVisitor && message.isLastMessageStreak());
        row.updateStatusVisibility(message.isDisplayReadMark(), true, message.isDeliveryFailed(), false);
        // Always set, so a reused holder does not keep the dimmed state of its previous message.
        row.contentLayout.setAlpha(message.isDelivering() ? DELIVERING_ALPHA : 1f);

        MessageContent content = message.getContent();
        if (holder instanceof TextMessageViewHolder) {
            TextMessageViewHolder text = (TextMessageViewHolder) holder;
            text.setTextContent(content instanceof TextContent ? ((TextContent) content).getText() : "");
            List<im.crisp.client.internal.attachment.MessageAttachment> preview = message.getPreview();
            // Only the first preview attachment is shown; null is passed when there is none.
            text.bind(preview != null && !preview.isEmpty() ? preview.get(0) : null);
        } else if (holder instanceof ImageAttachmentViewHolder) {
            ((ImageAttachmentViewHolder) holder).bind((AttachmentMessageParams) content);
        } else if (holder instanceof DownloadViewHolder) {
            ((DownloadViewHolder) holder).bind((AttachmentMessageParams) content);
        } else if (holder instanceof GifMessageViewHolder) {
            ((GifMessageViewHolder) holder).bind((GifItem) content);
        } else if (holder instanceof AudioMessageViewHolder) {
            AudioMessageViewHolder audio = (AudioMessageViewHolder) holder;
            audio.bind((AudioItem) content);
            audio.attachPlayer();
        } else if (holder instanceof PickViewHolder) {
            ((PickViewHolder) holder).bind((Picker) content, message.getId());
        } else if (holder instanceof PickerViewHolder) {
            ((PickerViewHolder) holder).bind((Picker) content, message.getId());
        } else if (holder instanceof TextInputViewHolder) {
            ((TextInputViewHolder) holder).bind((InputMessage) content, message.getId());
        } else if (holder instanceof TargetsViewHolder) {
            ((TargetsViewHolder) holder).bind((TargetsItem) content);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Undoes what binding started: the typing animations or the audio player attached in
        // onBindViewHolder.
        if (holder instanceof TypingViewHolder) {
            ((TypingViewHolder) holder).stopAnimations();
        } else if (holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).detachPlayer();
        }
    }
}
