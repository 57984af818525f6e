/*
 * Keeps one static MediaPlayer and the TWXSound loaded into it, so every caller plays through the
 * same player. When createAudio gets a sound with a new id, it replaces the player's source,
 * prepares it synchronously and registers a start with an optional delay in seconds. When it gets
 * the already loaded id, it toggles between pause and start instead. stopSound clears both fields,
 * but only while the player is playing.
 */
package com.allalin.twixlreader.views.detail.article.uibase;

import android.media.MediaPlayer;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TWXUISound {

    /**
     * Null until the first createAudio call, and again after stopSound or after a playing stream
     * is replaced.
     */
    public static MediaPlayer audiostream;

    /**
     * Matched by id to decide between loading and toggling. It is set to null when loading fails,
     * so the next call with the same sound loads again.
     */
    public static TWXSound mSound;

    public static void createAudio(final TWXDetailPageArticle detailPage, final TWXSound sound, final int delay) {
        // Any movie is stopped before audio is loaded or toggled.
        detailPage.stopMovieBecauseSoundStarted(0);

        // Compare against the id of the sound currently loaded

        if (mSound == null || sound.getId() != mSound.getId()) {
            mSound = sound;
            // A playing stream is discarded and a new MediaPlayer is created; a stream that is not
            // playing is reset and reused.
            if (audiostream != null && audiostream.isPlaying()) {
                audiostream.stop();
                audiostream.reset();
                audiostream = null;
            }
            if (audiostream == null) {
                audiostream = new MediaPlayer();
            } else {
                audiostream.reset();
            }
            try {
                loadSoundFromStorage(detailPage, sound);
                // prepare() loads the source synchronously on the calling thread.
                audiostream.prepare();

                trackAnalytics(sound);

                audiostream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (delay > 0) {
                            // delay is in seconds; for example, a delay of 2 schedules start 2000
                            // ms later on a Timer thread.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    audiostream.start();
                                }
                            }, delay * 1000);
                        } else {
                            audiostream.start();
                        }
                        mp.setLooping(sound.isLoop());
                    }
                });
            } catch (Exception e) {
                TWXLogger.error("Error in creating audio stream");
                // Because mSound is cleared, the next call with this sound takes the loading path
                // again, not the toggle path.
                mSound = null;
            }
        } else {
            if (audiostream != null) {
                if (audiostream.isPlaying()) {
                    audiostream.pause();
                } else {
                    // Same delay rule as above: the loaded sound is resumed after delay seconds,
                    // or at once when delay is 0 or less.
                    if (delay > 0) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                audiostream.start();
                            }
                        }, delay * 1000);
                    } else {
                        audiostream.start();
                    }
                }
            }
        }
    }

    public static void stopSound() {
        // A paused or stopped player is left in place, together with mSound.
        if (audiostream != null && audiostream.isPlaying()) {
            audiostream.stop();
            audiostream.reset();
            audiostream = null;
            mSound = null;
        }

    }

    private static void trackAnalytics(TWXSound s) {
        String name = s.getAnalyticsName();
        String id = Integer.toString(s.getId());
    }

    private static void loadSoundFromStorage(TWXDetailPageArticle twxDetailPageArticle, TWXSound s) throws IOException {
        // The sound's URL is resolved to a file path relative to the article file.
        audiostream.setDataSource(TWXFileLocator.getPathForUrl(s.getUrl(), twxDetailPageArticle.articleFile).toString());
    }
}
