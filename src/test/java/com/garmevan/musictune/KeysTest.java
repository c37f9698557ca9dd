/*
 * Sends synthetic key presses straight to MainActivity.onKeyDown with a 60-second WAV queued,
 * checking that fast-forward and rewind move the shared player and that MENU, pressed and then
 * repeated, reaches the page as exactly one "menu" event.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;

public class KeysTest extends BridgeCase {

    private boolean press(int key, int repeat) {
        return activity.onKeyDown(key, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, repeat));
    }

    @Test public void remoteKeysSeekAndOpenMenu() throws Exception {
        ok("MusicTune", "setQueue", o("tracks", tracks(60, "long.wav")));
        awaitPlayer(Player.STATE_READY);
        ExoPlayer player = PlayerHolder.get(activity).player();
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0));
        // One press moves 15 s; the repeat press with count 3 lands at 30000.
        assertEquals(15000, player.getCurrentPosition());
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 3));
        assertEquals(30000, player.getCurrentPosition());
        player.seekTo(5000);
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_REWIND, 0));
        // Rewind from 5000 stops at 0 rather than going negative.
        assertEquals(0, player.getCurrentPosition());

        String menu = listen("menu");
        assertTrue(press(KeyEvent.KEYCODE_MENU, 0));
        assertTrue(press(KeyEvent.KEYCODE_MENU, 1));
        reply(menu, r -> r.has("data"));
        idle(200);
        // After more idling no other script carries the menu callback id, so the repeat sent
        // nothing.
        synchronized (Page.scripts) {
            for (String s : Page.scripts) assertTrue(s, !s.contains("\"callbackId\":\"" + menu + "\""));
        }
    }
}
