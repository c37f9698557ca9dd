/*
 * Exposes three Capacitor calls to the web layer, each posted to the main looper and then
 * resolving or rejecting its call. snapshot combines the holder's state object with a queue built
 * from the player's media items, the repeat and shuffle modes and the sleep timer. setSleep sets
 * the timer through PlaybackExtras, and sleepState reports it; both answer with the same
 * remainingMs and min fields.
 */
package com.garmevan.musictune;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Reports the active player's state, queue and sleep timer, and sets the sleep timer.
 */
@CapacitorPlugin(name = "TVPlayback")
public class TVPlaybackPlugin extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * remainingMs is measured against elapsedRealtime at the moment of the call.
   */
  static JSObject sleepState() {
    JSObject value = new JSObject();
    value.put("remainingMs", PlaybackExtras.sleep.remaining(SystemClock.elapsedRealtime()));
    value.put("min", PlaybackExtras.sleep.minutes());
    return value;
  }

  @PluginMethod
  public void snapshot(final PluginCall call) {
    main.post(() -> {
      try {
        PlaybackExtras.checkNow();
        PlayerHolder holder = PlayerHolder.get(getContext());
        Player player = holder.player();
        JSObject output = JSObject.fromJSONObject(holder.state());
        JSArray queue = new JSArray();
        for (int index = 0; index < player.getMediaItemCount(); index++) {
          MediaItem item = player.getMediaItemAt(index);
          // Media ids take the form "sid|path"; a missing separator, or one at index 0, rejects
          // the whole snapshot. Example: "srv1|Music/a.mp3" gives sid "srv1", path "Music/a.mp3"
          // and name "a.mp3".
          int separator = item.mediaId.indexOf('|');
          if (separator < 1) {
            throw new IllegalStateException("Unrecognized queue item");
          }
          String path = item.mediaId.substring(separator + 1);
          JSONObject value = new JSONObject();
          value.put("sid", item.mediaId.substring(0, separator));
          value.put("path", path);
          value.put("name", path.substring(path.lastIndexOf('/') + 1));
          // Missing title, artist or album become empty strings.
          value.put("title", item.mediaMetadata.title == null ? "" : item.mediaMetadata.title.toString());
          value.put("artist", item.mediaMetadata.artist == null ? "" : item.mediaMetadata.artist.toString());
          value.put("album", item.mediaMetadata.albumTitle == null ? "" : item.mediaMetadata.albumTitle.toString());
          queue.put(value);
        }
        output.put("queue", queue);
        // Maps the player's repeat mode to "one", "all" or "off", using "off" for any other value.
        output.put("repeat", player.getRepeatMode() == Player.REPEAT_MODE_ONE ? "one"
            : player.getRepeatMode() == Player.REPEAT_MODE_ALL ? "all" : "off");
        output.put("shuffle", player.getShuffleModeEnabled());
        output.put("sleep", sleepState());
        call.resolve(output);
      } catch (Exception ex) {
        call.reject("Cannot read active playback", ex);
      }
    });
  }

  @PluginMethod
  public void setSleep(final PluginCall call) {
    main.post(() -> {
      try {
        // getInt gives null when "minutes" is absent or not an integer, and that case is rejected.
        Integer minutes = call.getInt("minutes");
        if (minutes == null) {
          throw new IllegalArgumentException("Missing duration");
        }
        PlaybackExtras.set(getContext(), minutes);
        call.resolve(sleepState());
      } catch (Exception ex) {
        call.reject("Cannot set sleep timer", ex);
      }
    });
  }

  @PluginMethod
  public void sleepState(final PluginCall call) {
    main.post(() -> {
      PlaybackExtras.checkNow();
      call.resolve(sleepState());
    });
  }
}
