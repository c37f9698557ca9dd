/*
 * Key presses screened by SeekKeys either move the shared player to a position SeekKeys computes
 * or, for MENU, go to the page through MusicTunePlugin; anything not consumed takes the default
 * path.
 */
package com.garmevan.musictune;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.BridgeActivity;

// The activity Android starts: hosts the Capacitor bridge with both plugins
// and maps the TV remote's MENU and seek keys.
public class MainActivity extends BridgeActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate builds the bridge that loads them.
        registerPlugin(MusicTunePlugin.class);
        registerPlugin(TVPlaybackPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean menu = keyCode == KeyEvent.KEYCODE_MENU;
        if (menu || SeekKeys.isSeek(keyCode)) {
            // Presses SeekKeys rejects, such as some repeats, are still consumed, so the default
            // handler never sees them.
            if (!SeekKeys.acts(keyCode, event.getRepeatCount())) return true;
            if (!menu) {
                PlayerHolder holder = PlayerHolder.get(this);
                ExoPlayer player = holder.player();
                holder.seek(SeekKeys.target(keyCode,
                        player.getCurrentPosition(), player.getDuration()));
                return true;
            }
            if (MusicTunePlugin.fireMenu()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
