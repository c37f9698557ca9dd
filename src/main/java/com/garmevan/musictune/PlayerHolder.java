/*
 * Owns the app's single ExoPlayer and turns plugin calls into queue and transport commands on it.
 * Track JSON becomes MediaItems whose id is "sid|path" and whose URI SmbDataSource.uriFor builds.
 * A player listener sends a state() snapshot or a SmbRepo.describe message to the one Events
 * receiver, which each setEvents call replaces. setQueue also starts PlaybackService, and
 * normalization attaches a LoudnessEnhancer to the player's audio session.
 */
package com.garmevan.musictune;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one ExoPlayer of the app, streaming through SmbDataSource. It is built
 * on the first player() call and used on the main thread only.
 */
public class PlayerHolder {

    /** Loudness target gain added per normalize mode, in millibels. */
    static final int NORMALIZE_STEP_MB = 300;

    public interface Events {
        void onState(JSONObject s);
        void onError(String m);
    }

    private static PlayerHolder INSTANCE;

    public static synchronized PlayerHolder get(Context ctx) {
        if (INSTANCE == null)
            INSTANCE = new PlayerHolder(ctx.getApplicationContext());
        return INSTANCE;
    }

    private final Context app;
    private ExoPlayer player;
    /**
     * Only one receiver is held at a time; while it is null, state and error events are dropped.
     */
    private Events events;
    /**
     * Made on the first positive normalize mode and then kept; mode 0 only disables it.
     */
    private LoudnessEnhancer loudness;

    private PlayerHolder(Context app) {
        this.app = app;
    }

    public void setEvents(Events events) {
        this.events = events;
    }

    public ExoPlayer player() {
        // Every other method goes through player(), so the first command of any kind builds the
        // player.
        if (player != null)
            return player;
        AudioAttributes music = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // The true flag of setAudioAttributes lets ExoPlayer manage audio focus, and
        // SmbDataSource.Factory supplies the bytes the media sources read.
        player = new ExoPlayer.Builder(app)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new SmbDataSource.Factory(app)))
                .setAudioAttributes(music, true)
                .build();
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player p, Player.Events e) {
                // onEvents receives a batch, and one snapshot is sent if any listed event is in
                // it, so plain playback progress sends nothing and positions are reported only on
                // play, pause, seeks and item changes.
                if (events != null && e.containsAny(
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_REPEAT_MODE_CHANGED,
                        Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                        Player.EVENT_PLAYBACK_STATE_CHANGED,
                        Player.EVENT_POSITION_DISCONTINUITY))
                    events.onState(state());
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (events != null)
                    events.onError(SmbRepo.describe(error));
            }
        });
        return player;
    }

    /** playing, index, count, positionMs and durationMs (0 while unknown). */
    public JSONObject state() {
        ExoPlayer p = player();
        long duration = p.getDuration();
        JSObject s = new JSObject();
        s.put("playing", p.isPlaying());
        s.put("index", p.getCurrentMediaItemIndex());
        s.put("count", p.getMediaItemCount());
        s.put("positionMs", p.getCurrentPosition());
        s.put("durationMs", duration == C.TIME_UNSET ? 0 : duration);
        return s;
    }

    // Track objects {sid, path, title?, artist?, album?} to media items.
    private static List<MediaItem> items(JSONArray tracks) {
        List<MediaItem> out = new ArrayList<>();
        // A null array gives an empty list, and entries that are not objects are skipped.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            if (t == null)
                continue;
            // A missing sid or path becomes an empty string, so {"path":"a.mp3"} gets the id
            // "|a.mp3"; null fallbacks below leave absent tags unset rather than empty.
            String sid = t.optString("sid", "");
            String path = t.optString("path", "");
            out.add(new MediaItem.Builder()
                    .setMediaId(sid + "|" + path)
                    .setUri(SmbDataSource.uriFor(sid, path))
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(t.optString("title", null))
                            .setArtist(t.optString("artist", null))
                            .setAlbumTitle(t.optString("album", null))
                            .build())
                    .build());
        }
        return out;
    }

    public void setQueue(JSONArray tracks, int index, int positionMs,
                         boolean play, String repeat, boolean shuffle) {
        ExoPlayer p = player();
        // Replaces the whole queue and starts at index and positionMs.
        p.setMediaItems(items(tracks), index, positionMs);
        applyRepeat(repeat);
        p.setShuffleModeEnabled(shuffle);
        // Preparing before setPlayWhenReady lets play=false load the queue paused.
        p.prepare();
        p.setPlayWhenReady(play);
        // The service holds the MediaSession and its notification.
        app.startService(new Intent(app, PlaybackService.class));
    }

    public void play() {
        ExoPlayer p = player();
        // After stop() or a playback error the player is idle and plays nothing until it is
        // prepared again.
        if (p.getPlaybackState() == Player.STATE_IDLE)
            p.prepare();
        p.play();
    }

    public void pause() {
        player().pause();
    }

    public void toggle() {
        // playWhenReady rather than isPlaying decides, so a buffering player that is about to play
        // gets paused.
        if (player().getPlayWhenReady())
            pause();
        else
            play();
    }

    public void stop() {
        player().stop();
    }

    public void next() {
        player().seekToNextMediaItem();
    }

    public void prev() {
        player().seekToPreviousMediaItem();
    }

    public void seek(long ms) {
        player().seekTo(ms);
    }

    public void jump(int index) {
        // Starts the item at its default position, not at the current one.
        player().seekToDefaultPosition(index);
    }

    public void applyRepeat(String mode) {
        // Any string other than "one" or "all", null included, turns repeat off.
        player().setRepeatMode("one".equals(mode) ? Player.REPEAT_MODE_ONE
                : "all".equals(mode) ? Player.REPEAT_MODE_ALL
                : Player.REPEAT_MODE_OFF);
    }

    public void setShuffle(boolean on) {
        player().setShuffleModeEnabled(on);
    }

    public void add(JSONArray tracks) {
        player().addMediaItems(items(tracks));
    }

    public void insert(int index, JSONArray tracks) {
        player().addMediaItems(index, items(tracks));
    }

    public void move(int from, int to) {
        player().moveMediaItem(from, to);
    }

    public void remove(int index) {
        player().removeMediaItem(index);
    }

    /** 0 turns loudness evening off; each higher mode raises the target gain one step. */
    public void setNormalize(int mode) {
        // The enhancer is only disabled, so a later positive mode reuses it.
        if (mode <= 0) {
            if (loudness != null)
                loudness.setEnabled(false);
            return;
        }
        if (loudness == null)
            loudness = new LoudnessEnhancer(player().getAudioSessionId());
        // Mode 2 sets 600 mB, a 6 dB target gain.
        loudness.setTargetGain(mode * NORMALIZE_STEP_MB);
        loudness.setEnabled(true);
    }
}
