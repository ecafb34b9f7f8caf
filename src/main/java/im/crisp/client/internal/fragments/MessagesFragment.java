/*
 * Shows the chat message list in a RecyclerView and ties its scrolling to the ChatController
 * singleton. The adapter is built in onAttach from the AppComponents chat and session storage, set
 * on the list in onCreateView and dropped in onDetach. The scroll listener lives with the view,
 * and the controller listener is registered only between onResume and onPause. When scrolling
 * settles, the accumulated offset and the last fully visible message go to the controller. On
 * session join the saved offset is restored once, and two flags keep that restoring scroll from
 * being written back as a user offset.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.ui.MessagesAdapter;
import im.crisp.client.internal.util.DimensionUtils;
import im.crisp.client.internal.z.EdgeEffectColorFactory;
import im.crisp.client.internal.z.SdkUtils;

import java.util.Collections;

public final class MessagesFragment extends Fragment {

    /**
     * Assigned in onCreateView, so it is null before the first view exists.
     */
    private RecyclerView recyclerView;
    /**
     * Lives from onAttach to onDetach; the scroll helpers return early when it is null.
     */
    MessagesAdapter adapter;
    /**
     * Static, so it is shared by every instance. It holds 15dp in pixels, computed by the first
     * onAttach, and is the base that setTopInset adds to.
     */
    private static int topInset = 0;
    /**
     * Set when scrollOnSessionJoined starts the restore scroll, and cleared on the first idle
     * after it.
     */
    private boolean pendingInitialScroll;
    /**
     * Once true, scrollOnSessionJoined does nothing, so the offset is restored at most once per
     * fragment instance.
     */
    private boolean initialScrollDone;

    /**
     * A listener listening for scroll events
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Running sum of vertical pixel deltas since the listener was created, and it is never
        // reset. For example, scrolling 300px down and then 100px up leaves 200.
        private int scrolledDistance = 0;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                // The first idle after the restore scroll only flips the flags, so the restored
                // offset is not saved back through setScrollOffset.
                if (pendingInitialScroll && !initialScrollDone) {
                    pendingInitialScroll = false;
                    initialScrollDone = true;
                } else {
                    // The pixel total is saved in dp, the same unit that scrollOnSessionJoined
                    // reads back from the session settings.
                    final int scrolledDistanceInDp = DimensionUtils.pxToDp(recyclerView.getContext(), scrolledDistance);
                    final ChatController controller = ChatController.getInstance();
                    controller.setScrollOffset(scrolledDistanceInDp);
                }
                // Runs on every idle, including the one that ends the restore scroll.
                updateReadState();
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            scrolledDistance += dy;
        }
    };

    /**
     * Reports the item at the last fully visible position as the last visible message. When that
     * item is the final one, the scroll-to-bottom control is hidden. For example, with 20 items
     * and position 19 visible it is hidden; with position 15 it is left unchanged.
     */
    private void updateReadState() {
        final ChatController controller = ChatController.getInstance();
        final int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        controller.setLastVisibleMessage(adapter.getItem(position));

        if (position == adapter.getItemCount() - 1) {
            controller.setScrollToBottomVisible(false);
        }
    }

    private void attachScrollListener() {
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void detachScrollListener() {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_messages, container, false);

        recyclerView = view.findViewById(R.id.crisp_sdk_fragment_messages);
        // The adapter is non-null here because onAttach runs before onCreateView.
        recyclerView.setAdapter(adapter);

        applyEdgeEffect(requireContext());
        attachScrollListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with attachScrollListener in onCreateView, so each view the fragment creates gets
        // exactly one instance of this listener.
        detachScrollListener();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The list is null when no view was ever created. Nulling the adapter afterwards makes
        // scrollToBottom and scrollToMessageWithAction return early.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only the first attach computes the value; later instances reuse it.
        if (topInset == 0) topInset = DimensionUtils.dpToPx(context, 15);

        final AppComponents components = AppComponents.getInstance(context);
        adapter = new MessagesAdapter(components.getChatStorage(), components.getSessionStorage());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller listener is added only while the fragment is resumed, and onPause removes
        // it.
        ChatController.getInstance().addListener(messageListener);
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(messageListener);
        super.onPause();
    }

    /**
     * Only special messages are handled. A message at or above the last fully visible position is
     * marked read at once; otherwise the scroll-to-bottom control is shown. For example, with
     * position 10 the last fully visible and the message at 12, the control is shown.
     */
    void handleMessageVisibility(ChatMessage message) {
        if (!message.isSpecial()) return;

        long messageId = message.getId();
        final int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
            .findLastCompletelyVisibleItemPosition();
        int messagePosition = adapter.getPositionForId(messageId);
        if (messagePosition <= lastVisiblePosition) {
            ChatController.getInstance().markMessagesAsRead(Collections.singletonList(messageId));
        } else {
            ChatController.getInstance().setScrollToBottomVisible(true);
        }
    }

    final void scrollToBottom() {
        // Returns early once onDetach has cleared the adapter.
        if (adapter == null) return;

        final int lastPosition = adapter.getItemCount() - 1;
        // An empty list gives -1, so no scroll is started.
        if (lastPosition > -1) recyclerView.smoothScrollToPosition(lastPosition);
    }

    /**
     * Top padding is the shared base plus the given inset; for example, a 30px base with an inset
     * of 50 gives 80. The call is ignored when there is no view yet.
     */
    public void setTopInset(int inset) {
        if (recyclerView != null) {
            recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                topInset + inset,
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom()
            );
        }
    }

    public void setBottomInset(int inset) {
        if (recyclerView == null) return;

        // Replaces the bottom padding outright; it does not add to it.
        recyclerView.setPadding(
            recyclerView.getPaddingLeft(),
            recyclerView.getPaddingTop(),
            recyclerView.getPaddingRight(),
            inset
        );

        if (inset > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            final int last = layoutManager.findLastVisibleItemPosition();
            final int count = layoutManager.getItemCount();
            // Re-scrolls only if the last item was already in view, so it stays visible above the
            // new padding. With 20 items and 19 visible it scrolls; with 15 visible it does not.
            // The -1 check skips an empty list.
            if (last > -1 && last >= count - 1) {
                recyclerView.smoothScrollToPosition(last);
            }
        }
    }

    /**
     * Scroll the list to a given {@link ChatMessage} identifier
     *
     * @param id the identifier of the message
     */
    private void scrollToMessage(long id) {
        scrollToMessageWithAction(id, null);
    }

    /**
     * Scroll the list to a special {@link ChatMessage}
     *
     * @param type the type of the message to scroll to
     */
    void scrollToSpecialMessage(@NonNull ChannelType type) {
        // Special messages are looked up by the fixed identifier SdkUtils.SPECIAL_ID_2; the
        // channel type selects how the item is highlighted.
        scrollToMessageWithAction(SdkUtils.SPECIAL_ID_2, type);
    }

    /**
     * Scroll the list to a given {@link ChatMessage} identifier and highlight it,
     * with the given {@link ChannelType} if it is not null
     *
     * @param id the identifier of the message
     * @param channelType the type of the special message to scroll to
     */
    private void scrollToMessageWithAction(long id, ChannelType channelType) {
        if (adapter == null) return;

        // A position of -1 means the identifier is not in the adapter, and nothing happens.
        final int position = adapter.getPositionForId(id);
        if (position != -1) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            final View view = layoutManager.findViewByPosition(position);

            // The true argument requires the row to be fully visible, so a clipped or unbound row
            // takes the scrolling branch.
            if (view != null && layoutManager.isViewPartiallyVisible(view, true, false)) {
                if (channelType != null) {
                    adapter.highlightMessage(position, channelType);
                } else {
                    adapter.highlightMessage(position);
                }
            } else {
                // The one-shot listener is added before the scroll starts so that it catches the
                // idle state ending that scroll.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                            // Removes itself first, so the highlight is applied once and the
                            // listener does not pile up.
                            recyclerView.removeOnScrollListener(this);
                            if (channelType != null) {
                                adapter.highlightMessage(position, channelType);
                            } else {
                                adapter.highlightMessage(position);
                            }
                        }
                    }
                });
                recyclerView.smoothScrollToPosition(position);
            }
        }
    }

    void scrollOnSessionJoined(Context context, SessionJoinedEvent event) {
        // Both flags must be false, so a second session join while a restore is pending or
        // finished is ignored.
        if (!initialScrollDone && !pendingInitialScroll) {
            pendingInitialScroll = true;
            // The saved offset in dp, from the join event's settings, is converted to pixels. Its
            // difference from getScrollY is the distance scrolled; for example, 400px with a
            // current value of 0 scrolls by 400.
            int scrolledDistanceInPx = DimensionUtils.dpToPx(context, event.getSettings().getScrollOffset());
            int scrolledDistance = recyclerView.getScrollY();
            // Posting with no delay runs the scroll on a later turn of the main thread's message
            // loop instead of inside this call.
            recyclerView.postDelayed(() -> smoothScrollBy(scrolledDistanceInPx, scrolledDistance), 0);
        }
    }

    private void smoothScrollBy(int targetOffset, int currentOffset) {
        int distance = targetOffset - currentOffset;
        recyclerView.smoothScrollBy(0, distance);
    }

    private void applyEdgeEffect(@NonNull Context context) {
        recyclerView.setEdgeEffectFactory(new EdgeEffectColorFactory(context));
    }

    /**
     * A listener for the events dispatched by {@link ChatController}
     */
    private final ChatController.ChatEventListener messageListener = new ChatMessageListener(MessagesFragment.this);
}
