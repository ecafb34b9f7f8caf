/*
 * Plays one recording at a time through a single MediaPlayer owned by a process-wide instance, and
 * passes each state change to every listener registered for that recording's Uri. play() either
 * resumes the prepared current player or releases it and prepares a new one asynchronously. The
 * prepared callback starts playback, which drives a progress loop on the main-thread handler until
 * pause, completion, error or release cancels it. The player, current Uri, prepared flag and speed
 * are shared mutable state without locking, so calls belong on the main thread.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the audio messages of the conversation, one at a time, and tells the rows showing each
 * recording (by its Uri) of its state on the main thread.
 */
public final class AudioPlayer {

    /**
     * Told on the main thread of the state of one recording.
     */
    public interface PlaybackListener {
        void onIsPlayingChanged(boolean isPlaying);

        void onStop();

        void onCompletion();

        void onError();

        void onReady();

        /**
         * @param positionMs the position in the recording, in milliseconds
         */
        void onProgress(long positionMs);
    }

    private static final String TAG = "CrispAudio";
    /**
     * Delay between onProgress calls, so about five reports a second while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * The static field only ever holds an instance built with getApplicationContext(), not an
     * activity context.
     */
    @SuppressLint("StaticFieldLeak")
    private static AudioPlayer instance;

    private final Context context;
    /**
     * Lists stay in the map after playback ends; a listener leaves only through removeListener.
     */
    private final Map<Uri, List<PlaybackListener>> listeners = new HashMap<>();
    @Nullable
    private MediaPlayer player;
    @Nullable
    private Uri current;
    /**
     * True from the prepared callback until the next release; pause, setSpeed and reportProgress
     * check it before touching the player.
     */
    private boolean prepared;
    private float speed = 1f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = this::reportProgress;

    private AudioPlayer(Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized AudioPlayer getInstance(@NonNull Context context) {
        if (instance == null) instance = new AudioPlayer(context.getApplicationContext());
        return instance;
    }

    @MainThread
    public void addListener(@NonNull Uri uri, @NonNull PlaybackListener listener) {
        List<PlaybackListener> list = listeners.get(uri);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(uri, list);
        }
        // Duplicate adds are ignored, so a listener registered twice still gets each callback
        // once.
        if (!list.contains(listener)) list.add(listener);
    }

    @MainThread
    public void removeListener(@Nullable Uri uri, @NonNull PlaybackListener listener) {
        List<PlaybackListener> list = listeners.get(uri);
        if (list != null) list.remove(listener);
    }

    /**
     * Plays the recording from where it was paused, or from its start; another recording playing
     * is stopped first.
     */
    @MainThread
    public void play(@NonNull Uri uri, @NonNull PlaybackListener listener, float speed) {
        addListener(uri, listener);
        this.speed = speed;
        // Same Uri and already prepared: resume from the paused position. A matching Uri that is
        // still preparing falls through and is prepared again from scratch.
        if (uri.equals(current) && player != null && prepared) {
            start();
            return;
        }
        // Sends onStop to the previous recording's listeners before current changes.
        release();
        current = uri;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // Each callback addresses uri as captured here, the recording this player was created for.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            for (PlaybackListener playbackListener : listenersOf(uri)) playbackListener.onReady();
            start();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTask);
            for (PlaybackListener playbackListener : listenersOf(uri)) playbackListener.onCompletion();
            // release() then also sends onStop to the same listeners and resets the state, so the
            // next play() starts from the beginning.
            release();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            for (PlaybackListener playbackListener : listenersOf(uri)) playbackListener.onError();
            release();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Crisp.logError(TAG, e);
            for (PlaybackListener playbackListener : listenersOf(uri)) playbackListener.onError();
            release();
        }
    }

    @MainThread
    public void pause(@NonNull Uri uri) {
        // Does nothing unless this Uri is the one loaded and prepared, so another row cannot pause
        // it.
        if (!uri.equals(current) || player == null || !prepared) return;
        player.pause();
        handler.removeCallbacks(progressTask);
        for (PlaybackListener playbackListener : listenersOf(uri)) playbackListener.onIsPlayingChanged(false);
    }

    @MainThread
    public void setSpeed(@NonNull Uri uri, float speed) {
        this.speed = speed;
        // When the player is not playing, the new speed is only stored, and the next start()
        // applies it.
        if (uri.equals(current) && player != null && prepared && player.isPlaying()) applySpeed();
    }

    private void start() {
        if (player == null) return;
        player.start();
        applySpeed();
        for (PlaybackListener playbackListener : listenersOf(current)) playbackListener.onIsPlayingChanged(true);
        reportProgress();
    }

    private void applySpeed() {
        if (player == null) return;
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    private void reportProgress() {
        // Ends the loop: once release clears the player or the prepared flag, no new post is made.
        if (player == null || !prepared) return;
        long position = player.getCurrentPosition();
        for (PlaybackListener playbackListener : listenersOf(current)) playbackListener.onProgress(position);
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MS);
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        // Kept before current is cleared so that onStop reaches the right listeners; it is sent
        // only when a player existed.
        Uri released = current;
        if (player != null) {
            player.release();
            player = null;
            if (released != null) {
                for (PlaybackListener playbackListener : listenersOf(released)) playbackListener.onStop();
            }
        }
        prepared = false;
        current = null;
    }

    private List<PlaybackListener> listenersOf(@Nullable Uri uri) {
        List<PlaybackListener> list = uri != null ? listeners.get(uri) : null;
        // A copy, so a listener may add or remove listeners during the callback without breaking
        // the iteration.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }
}
