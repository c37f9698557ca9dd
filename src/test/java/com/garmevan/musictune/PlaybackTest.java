/*
 * Drives the playback plugins through the bridge and checks their effect on the player shared
 * through PlayerHolder: queue editing and transport, the loudness effect, the sleep timer, and the
 * foreground service with its media session. Each test sends MusicTune commands, then reads state
 * back through the TVPlayback snapshot and sleepState calls or straight from
 * PlayerHolder.get(activity). Order inside a test matters, because each assertion reads the queue,
 * index or play flag that the earlier commands left behind.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class PlaybackTest extends BridgeCase {

    /**
     * Joins the snapshot queue's titles with spaces, so a whole queue order can be compared as one
     * string such as "a.wav b.wav c.wav"; trim drops the trailing space, and an empty queue gives
     * an empty string.
     */
    private String queue() throws Exception {
        JSONArray q = ok("TVPlayback", "snapshot", null).getJSONArray("queue");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < q.length(); i++) s.append(q.getJSONObject(i).getString("title")).append(' ');
        return s.toString().trim();
    }

    @Test public void queueAndTransport() throws Exception {
        // The state listener is registered before setQueue, so the state event that setQueue
        // triggers is among the replies searched below for one that carries data with a count.
        String states = listen("state");
        ok("MusicTune", "setQueue", o("tracks", tracks(2, "a.wav", "b.wav", "c.wav"), "repeat", "all"));
        awaitPlayer(Player.STATE_READY);
        assertTrue(reply(states, r -> r.optJSONObject("data") != null).getJSONObject("data").has("count"));
        JSONObject snap = ok("TVPlayback", "snapshot", null);
        // Titles, repeat mode, shuffle flag and count are joined into one string, so one assert
        // shows any mismatch: repeat "all" as sent, shuffle still off, three tracks.
        assertEquals("a.wav b.wav c.wav|all|false|3", queue() + "|" + snap.getString("repeat") + "|"
                + snap.getBoolean("shuffle") + "|" + snap.getInt("count"));
        // Tracks built by tracks(...) are expected back in the queue with sid "local".
        assertEquals("local", snap.getJSONArray("queue").getJSONObject(0).getString("sid"));
        ok("MusicTune", "next", null);
        assertEquals(1, ok("TVPlayback", "snapshot", null).getInt("index"));
        ok("MusicTune", "prev", null);
        ok("MusicTune", "seek", o("positionMs", 1500));
        snap = ok("TVPlayback", "snapshot", null);
        // next moved to index 1 and prev returned to 0, and seek then sets the position inside
        // that track, so the snapshot reads index 0 at 1500 ms.
        assertEquals("0|1500", snap.getInt("index") + "|" + snap.getLong("positionMs"));
        // Under Robolectric a track plays far faster than in real time: pause before reading the index.
        ok("MusicTune", "play", null);
        // play and toggle are checked on the player's playWhenReady flag rather than on the
        // snapshot: play sets it and toggle clears it.
        assertTrue(PlayerHolder.get(activity).player().getPlayWhenReady());
        ok("MusicTune", "toggle", null);
        assertFalse(PlayerHolder.get(activity).player().getPlayWhenReady());
        ok("MusicTune", "jump", o("index", 2));
        assertEquals(2, ok("TVPlayback", "snapshot", null).getInt("index"));
        // Worked order: from a b c, moving index 0 to 2 gives b c a; removing index 0 gives c a;
        // inserting d at 1 gives c d a; appending e gives c d a e.
        ok("MusicTune", "queueMove", o("from", 0, "to", 2));
        assertEquals("b.wav c.wav a.wav", queue());
        ok("MusicTune", "queueRemove", o("index", 0));
        ok("MusicTune", "queueInsert", o("index", 1, "tracks", tracks(2, "d.wav")));
        ok("MusicTune", "queueAdd", o("tracks", tracks(2, "e.wav")));
        assertEquals("c.wav d.wav a.wav e.wav", queue());
        ok("MusicTune", "setRepeat", o("mode", "one"));
        ok("MusicTune", "setShuffle", o("on", true));
        snap = ok("TVPlayback", "snapshot", null);
        // Repeat changes from all to one and shuffle turns on, and both read back through the
        // snapshot.
        assertEquals("one|true", snap.getString("repeat") + "|" + snap.getBoolean("shuffle"));
        ok("MusicTune", "stop", null);
        // stop must leave the player in STATE_IDLE, not just paused.
        assertEquals(Player.STATE_IDLE, PlayerHolder.get(activity).player().getPlaybackState());

        // A queued file that is absent, requested with play true, must raise an error event whose
        // message names the file.
        String errors = listen("error");
        JSONArray missing = new JSONArray().put(o("sid", "local", "path", "Music/none.wav"));
        ok("MusicTune", "setQueue", o("tracks", missing, "play", true));
        assertTrue(reply(errors, r -> r.optJSONObject("data") != null).getJSONObject("data").getString("message").contains("none.wav"));
    }

    /**
     * The effect sits in PlayerHolder's private loudness field, read by reflection. Mode 2 must
     * enable it with a target gain of twice NORMALIZE_STEP_MB, within 0.1, and mode 0 must disable
     * that same instance.
     */
    @Test public void normalizeTurnsLoudnessEffectOnAndOff() throws Exception {
        ok("MusicTune", "setNormalize", o("mode", 2));
        java.lang.reflect.Field field = PlayerHolder.class.getDeclaredField("loudness");
        field.setAccessible(true);
        LoudnessEnhancer effect = (LoudnessEnhancer) field.get(PlayerHolder.get(activity));
        assertTrue(effect.getEnabled());
        assertEquals(2 * PlayerHolder.NORMALIZE_STEP_MB, effect.getTargetGain(), 0.1);
        ok("MusicTune", "setNormalize", o("mode", 0));
        assertFalse(effect.getEnabled());
    }

    /**
     * A one-minute timer starts with more than 50000 ms left and min 1. Moving the shadow clock 61
     * s past it must leave 0 ms and clear playWhenReady. A call without minutes, or with 91, must
     * be rejected with a message that mentions sleep.
     */
    @Test public void sleepTimerPausesPlayback() throws Exception {
        ok("MusicTune", "setQueue", o("tracks", tracks(2, "a.wav"), "play", true));
        JSONObject s = ok("TVPlayback", "setSleep", o("minutes", 1));
        assertTrue(s.getLong("remainingMs") > 50000 && s.getInt("min") == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        JSONObject after = ok("TVPlayback", "sleepState", null);
        assertEquals(0, after.getLong("remainingMs"));
        assertFalse(PlayerHolder.get(activity).player().getPlayWhenReady());
        assertTrue(rejected("TVPlayback", "setSleep", null).contains("sleep"));
        assertTrue(rejected("TVPlayback", "setSleep", o("minutes", 91)).contains("sleep"));
    }

    /**
     * setQueue must start PlaybackService. The test builds the service from the captured intent
     * and checks that its first session wraps the same ExoPlayer. Once playback runs, it waits for
     * the foreground notification and checks its small icon.
     */
    @Test public void serviceHoldsSessionAndNotification() throws Exception {
        ok("MusicTune", "setQueue", o("tracks", tracks(30, "a.wav")));
        Intent started = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        PlaybackService service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1).get();
        ExoPlayer player = PlayerHolder.get(activity).player();
        assertSame(player, service.getSessions().get(0).getPlayer());
        awaitPlayer(Player.STATE_READY);
        ok("MusicTune", "play", null);
        // Stops as soon as a foreground notification appears, or after 500 rounds of idle(10).
        for (int i = 0; i < 500 && shadowOf(service).getLastForegroundNotification() == null; i++) idle(10);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(R.drawable.ic_stat_note, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // While playing, removing the task keeps the service running; after pause, the same call
        // must stop it.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ok("MusicTune", "pause", null);
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
