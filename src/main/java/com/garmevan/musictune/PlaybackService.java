/*
 * Hosts a Media3 session around the player from PlayerHolder, so the media notification and
 * external controllers drive the same player the plugin controls. onCreate builds that session
 * with a tap-to-open activity intent and a trimmed notification provider. Every controller
 * receives the one session, and onDestroy releases it.
 */
package com.garmevan.musictune;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.collect.ImmutableList;

// MediaSessionService that owns the shared player's session and its media
// notification, shown with the app's own small icon.
public class PlaybackService extends MediaSessionService {

    private MediaSession session;

    // The default provider without timestamp, chronometer or large icon,
    // alerting only once.
    private static class PlainNotification extends DefaultMediaNotificationProvider {
        PlainNotification(Context context) { super(context); }

        @Override protected int[] addNotificationActions(
                MediaSession mediaSession,
                ImmutableList<CommandButton> buttons,
                NotificationCompat.Builder builder,
                MediaNotification.ActionFactory actionFactory) {
            // Drops the timestamp, chronometer and large artwork and stops re-alerting on each
            // update, before the default provider adds its action buttons.
            builder.setShowWhen(false)
                    .setUsesChronometer(false)
                    .setLargeIcon((Bitmap) null)
                    .setOnlyAlertOnce(true);
            return super.addNotificationActions(
                    mediaSession, buttons, builder, actionFactory);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // Wraps the shared player instead of creating one, so playback state lives in one place.
        ExoPlayer player = PlayerHolder.get(this).player();
        // Tapping the notification brings the activity back.
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require a mutability flag, so the intent is immutable; SINGLE_TOP
        // reuses the activity already on top instead of stacking a new one.
        PendingIntent content = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE);
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(content)
                .build();
        PlainNotification provider = new PlainNotification(this);
        provider.setSmallIcon(R.drawable.ic_stat_note);
        setMediaNotificationProvider(provider);
        // Hands the session to the service, which then manages its notification.
        addSession(session);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo info) {
        // Every controller gets the same session, whatever its info; it is null before onCreate
        // and after onDestroy.
        return session;
    }

    // Keep running after the task is removed only while playback is active
    // with a non-empty queue.
    @Override public void onTaskRemoved(Intent rootIntent) {
        Player player = session == null ? null : session.getPlayer();
        // Playing with 5 queued items keeps the service alive; paused, or playing with an empty
        // queue, it stops.
        if (player != null && player.getPlayWhenReady()
                && player.getMediaItemCount() != 0) return;
        stopSelf();
    }

    @Override public void onDestroy() {
        if (session != null) {
            // Cleared after release, so a later onTaskRemoved finds no player and stops the
            // service.
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
