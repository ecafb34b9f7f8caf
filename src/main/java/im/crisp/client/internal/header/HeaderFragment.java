/*
 * Chat header that redraws itself from the stored session and settings. refresh() reads the joined
 * session's operators and the settings from AppComponents, rebuilds the avatar list's adapter,
 * sets the website title, shows the channels button when any channel is enabled and colours the
 * header from the theme. It runs when the view is created, on each resume and on every settings or
 * session-joined event. The listener is registered with the shared ChatController only between
 * onResume and onPause, so events while paused are missed and the refresh in onResume catches up.
 */
package im.crisp.client.internal.header;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.decoration.OverlapItemDecoration;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.z.ThemeHelper;

import java.util.Collections;
import java.util.List;

/**
 * The chat's header, above the sheet's content: who answers (the avatars of the session's
 * operators, overlapping, then the website's) and the website's name.
 */
public final class HeaderFragment extends Fragment {

    /**
     * Overlap of two neighbouring avatars, in dp.
     */
    private static final int AVATAR_OVERLAP_DP = 8;

    private View root;
    private RecyclerView operatorsList;
    private TextView titleText;
    private View channelsButton;

    /**
     * Both events lead to the same full refresh, not a partial update.
     */
    private final ChatController.ChatEventListener listener = new ChatController.ChatEventListener() {
        @Override
        public void onSettings(@NonNull SettingsEvent settings) {
            refresh();
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            refresh();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.crisp_sdk_fragment_header, container, false);
        operatorsList = root.findViewById(R.id.crisp_sdk_header_operators);
        // The decoration is added once per created view; adding it in refresh() would stack one
        // more offset on each call.
        operatorsList.addItemDecoration(new OverlapItemDecoration(AVATAR_OVERLAP_DP));
        titleText = root.findViewById(R.id.crisp_sdk_header_title);
        channelsButton = root.findViewById(R.id.crisp_sdk_header_channels);
        channelsButton.setOnClickListener(v -> ChatController.getInstance().openChannels());
        refresh();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(listener);
        refresh();
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no event reaches the fragment once it starts pausing.
        ChatController.getInstance().removeListener(listener);
        super.onPause();
    }

    /**
     * Shows the operators of the joined session and the website's name, in the theme's colour.
     */
    void refresh() {
        if (!FragmentUtils.isActive(this)) return;
        Context context = requireContext();
        AppComponents components = AppComponents.getInstance(context);
        SessionJoinedEvent session = components.getSessionJoinedEvent();
        List<Operator> operators = session != null ? session.getOperators() : null;
        if (operators == null) operators = Collections.emptyList();
        // A new adapter is set on each refresh. With no session or no operators it gets an empty
        // list and 0; with three operators, the list and 3.
        operatorsList.setAdapter(new OperatorAdapter(operators, operators.size()));

        SettingsEvent settings = components.getSettingsEvent();
        // With no settings yet the title is shown empty.
        titleText.setText(settings != null ? settings.getWebsite() : null);
        // The contact channels are offered when the website enables any.
        boolean hasChannels = settings != null && !settings.settings.getEnabledChannels().isEmpty();
        channelsButton.setVisibility(hasChannels ? View.VISIBLE : View.GONE);
        // The colours are read from the theme on each refresh, so a change shows on the next event
        // or resume.
        ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        root.setBackgroundColor(themeColor.getRegular(context));
        titleText.setTextColor(themeColor.getReverse(context));
    }
}
