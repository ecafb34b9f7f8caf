/*
 * Renders an audio message bubble with a play toggle, a progress bar, a speed button and a
 * duration label, and drives a shared AudioPlayer keyed by the message's audio URI. bind stores
 * the URI and duration and resets the speed and controls. attachPlayer then registers this holder
 * as the player's listener for that URI and wires the buttons, and detachPlayer undoes both steps
 * in reverse. Player callbacks flip the play toggle, swap the duration label for the speed button
 * while playing, move the progress bar and disable the controls on error. setAlignment recolors
 * the bubble for the sender's side.
 */
package im.crisp.client.internal.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.ThemeHelper.ThemeColor;
import im.crisp.client.internal.picker.AudioItem;
import im.crisp.client.internal.util.AudioPlayer;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.DimensionUtils;

final class AudioMessageViewHolder extends MessageViewHolder implements AudioPlayer.PlaybackListener {

    /**
     * Alpha for the disabled state of text and icon colors.
     */
    private static final float ICON_DISABLED_ALPHA = 0.38f;
    /**
     * Alpha for the disabled state of button backgrounds and of the progress and thumb tints.
     */
    private static final float BACKGROUND_ALPHA = 0.12f;

    private final MaterialButton playButton;
    private final AppCompatSeekBar seekBar;
    private final MaterialButton speedButton;
    private final TextView durationText;
    private final MaterialCardView card;

    /**
     * Both listener registration and removal with the player use this key, so bind must set it
     * before attachPlayer and it must not change before detachPlayer.
     */
    private Uri audioUri;
    private int durationSeconds;
    private PlaybackSpeed speed = PlaybackSpeed.ONE;

    @SuppressLint("ClickableViewAccessibility")
    public AudioMessageViewHolder(@NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.crisp_sdk_message_content);
        playButton = itemView.findViewById(R.id.crisp_sdk_audio_control_state);
        seekBar = itemView.findViewById(R.id.crisp_sdk_audio_seek);
        // The seek bar only displays progress. Touches are swallowed, so it can't be dragged.
        seekBar.setOnTouchListener(AudioMessageViewHolder::consumeTouch);
        speedButton = itemView.findViewById(R.id.crisp_sdk_audio_control_speed);
        // Sets the bottom padding equal to the top padding, keeping the speed label's vertical
        // padding symmetric.
        speedButton.setPadding(speedButton.getPaddingLeft(), speedButton.getPaddingTop(),
                speedButton.getPaddingRight(), speedButton.getPaddingTop());
        durationText = itemView.findViewById(R.id.crisp_sdk_audio_duration);
    }

    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        // Consume (disable) the touch event, to prevent the user from controlling the SeekBar
        return true;
    }

    /**
     * bind passes durationSeconds here, so the value it receives is the message length in seconds.
     */
    private void showDuration(long elapsed) {
        this.durationText.setText(MessageFormatter.formatDuration(elapsed));
    }

    private void setControlsEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        speedButton.setEnabled(enabled);
    }

    private void attachListeners() {
        // The checked state drives playback: checking plays this URI at the current speed, and
        // unchecking pauses it. Player callbacks that call setChecked also reach this listener
        // when they change the state.
        playButton.addOnCheckedChangeListener((view, checked) -> {
            if (checked) {
                AudioPlayer.getInstance(itemView.getContext()).play(audioUri, AudioMessageViewHolder.this, speed.value);
            } else {
                AudioPlayer.getInstance(itemView.getContext()).pause(audioUri);
            }
        });
        speedButton.setOnClickListener(this::onSpeedClicked);
    }

    private void detachListeners() {
        // This removes every checked-change listener on the button, not only the one added in
        // attachListeners.
        playButton.clearOnCheckedChangeListeners();
        speedButton.setOnClickListener(null);
    }

    public void attachPlayer() {
        final AudioPlayer player = AudioPlayer.getInstance(itemView.getContext());
        // Registering with the player before the buttons are wired lets player callbacks reach
        // this holder before a tap can start playback.
        player.addListener(this.audioUri, this);
        this.attachListeners();
    }

    public void detachPlayer() {
        // Buttons are unwired before removal, so no tap can start playback for a holder that is no
        // longer registered.
        this.detachListeners();
        final AudioPlayer player = AudioPlayer.getInstance(itemView.getContext());
        player.removeListener(this.audioUri, this);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        playButton.setChecked(isPlaying);
        // While playing, the speed button takes the place of the duration label. INVISIBLE keeps
        // both views' space, so the layout doesn't shift.
        durationText.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        speedButton.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        playButton.setChecked(false);
        speedButton.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.VISIBLE);
        // Passing -1 sends the bar back to zero.
        updateProgress(-1L);
    }

    @Override
    public void onCompletion() {
        // Completion is handled exactly like a stop.
        this.onStop();
    }

    private void updateProgress(long position) {
        int progress;

        // A position of -1 resets the progress
        if (position != -1L) {
            // The position is scaled against durationSeconds * 1000. For example, position 15000 with
            // durationSeconds 30 gives 1500000 / 30000 = 50. A duration of zero or less shows a full
            // bar.
            progress = durationSeconds > 0
                    ? (int) ((position * 100) / (durationSeconds * 1000))
                    : 100;
        } else {
            progress = 0;
        }

        seekBar.setProgress(progress, true);
    }

    private void onSpeedClicked(View view) {
        // next cycles 1 → 1.5 → 2 → 1. The label is updated before the player is given the new
        // rate.
        this.setSpeed(PlaybackSpeed.next(speed));

        AudioPlayer player = AudioPlayer.getInstance(itemView.getContext());
        player.setSpeed(audioUri, speed.value);
    }

    @Override
    public void onError() {
        // Disabling switches every color list below to its low-alpha entry. onReady or a new bind
        // enables the controls again.
        setControlsEnabled(false);
    }

    @Override
    public void setAlignment(boolean me) {
        super.setAlignment(me);
        // The colors depend on the side, so they are reapplied each time the alignment is set.
        applyTheme(itemView.getContext(), me);
    }

    private void applyTheme(@NonNull Context context, boolean me) {
        bindStatusTexts(context);
        ThemeColor theme = ThemeColor.getThemeColor();
        @ColorInt int colorPrimary = theme.getRegular(context);

        @ColorInt int defaultPrimaryInv = theme.getShade900(context);
        @ColorInt int defaultTextInv = theme.getReverse(context);

        Resources res = context.getResources();
        @ColorInt int mineFgColor = res.getColor(R.color.crisp_sdk_chat_messages_audio_mine_foreground);
        @ColorInt int mineBgColor = res.getColor(R.color.crisp_sdk_surfaceVariant);
        // Own messages use the surface-variant background, and others use the theme's regular
        // color.
        this.card.setCardBackgroundColor(me ? mineBgColor : colorPrimary);

        // The first matching state wins, so the enabled state comes first and the empty set serves
        // as the disabled fallback.
        int[][] enabledDisabledStates = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        };

        int[] textClickableWithAlphaColor = new int[]{
                defaultTextInv,
                ColorUtils.withAlpha(defaultTextInv, ICON_DISABLED_ALPHA)};
        ColorStateList textClickableWithAlpha = new ColorStateList(enabledDisabledStates, textClickableWithAlphaColor);
        playButton.setIconTint(textClickableWithAlpha);
        speedButton.setTextColor(textClickableWithAlpha);

        // On own messages the controls use the theme's regular color. On others, which sit on that
        // regular color, they use the theme's 900 shade.
        int[] spectrumColorsWithAlphaColor = new int[]{
                me ? colorPrimary : defaultPrimaryInv,
                ColorUtils.withAlpha(me ? colorPrimary : defaultPrimaryInv, BACKGROUND_ALPHA)
        };
        ColorStateList spectrumColorsWithAlpha = new ColorStateList(enabledDisabledStates, spectrumColorsWithAlphaColor);
        playButton.setBackgroundTintList(spectrumColorsWithAlpha);
        speedButton.setBackgroundTintList(spectrumColorsWithAlpha);
        seekBar.setProgressTintList(spectrumColorsWithAlpha);
        seekBar.setThumbTintList(spectrumColorsWithAlpha);

        int[] textSecondaryWithAlphaColor = new int[]{
                me ? mineFgColor : defaultTextInv,
                ColorUtils.withAlpha(me ? mineFgColor : defaultTextInv, ICON_DISABLED_ALPHA)
        };
        ColorStateList textSecondaryWithAlpha = new ColorStateList(enabledDisabledStates, textSecondaryWithAlphaColor);
        seekBar.setProgressBackgroundTintList(textSecondaryWithAlpha);
        durationText.setTextColor(textSecondaryWithAlpha);
    }

    @MainThread
    public void bind(@NonNull final AudioItem item) {
        // The URL is converted to its string form and parsed into a Uri, which becomes the player
        // key.
        this.audioUri = Uri.parse(item.getUrl().toString());
        this.durationSeconds = item.getDuration();
        // Each bind resets the speed to 1x and re-enables the controls, so a recycled row carries
        // no earlier message's speed or error state.
        this.setSpeed(PlaybackSpeed.ONE);
        this.setControlsEnabled(true);
        this.showDuration(this.durationSeconds);
    }

    private void setSpeed(@NonNull final PlaybackSpeed speed) {
        this.speed = speed;
        this.speedButton.setText(speed.getText(itemView.getContext()));
    }

    @Override
    public void onReady() {
        setControlsEnabled(true);
    }

    @Override
    public void onProgress(long position) {
        updateProgress(position);
    }

    /**
     * Each value is passed to the player as a rate multiplier.
     */
    public enum PlaybackSpeed {
        ONE(1.0f),
        ONE_HALF(1.5f),
        TWO(2.0f);

        private final float value;

        PlaybackSpeed(final float value) {
            this.value = value;
        }

        @StringRes
        private int getText(@NonNull Context context) {
            // Labels are looked up by resource name at run time. ONE shares the default branch.
            switch (this) {
                case ONE_HALF:
                    return DimensionUtils.getStringResourceId(context, "crisp_sdk_audio_speed_1_5");
                case TWO:
                    return DimensionUtils.getStringResourceId(context, "crisp_sdk_audio_speed_2");
                case ONE:
                default:
                    return DimensionUtils.getStringResourceId(context, "crisp_sdk_audio_speed_1");
            }
        }

        @NonNull
        private static PlaybackSpeed next(@NonNull PlaybackSpeed speed) {
            // The speeds cycle, so TWO wraps back to ONE.
            switch (speed) {
                case ONE:
                    return ONE_HALF;
                case ONE_HALF:
                    return TWO;
                case TWO:
                default:
                    return ONE;
            }
        }
    }

}
