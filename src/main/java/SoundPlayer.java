/*
 * Plays ten MIDI tracks from memory through a single Player and chooses among requests by a weight
 * per track. queueTrack keeps the heaviest request made since the last playQueued, and playQueued
 * starts it when it outweighs the track last started or nothing is playing, then empties the
 * queue. pause stops a playing track and records it, and resume restarts it. loadTracks has to run
 * first, since it fills the track bytes and builds the first Player. Every public method does
 * nothing when sound is not supported.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    /**
     * Weight of each track by index; a heavier request takes over from a lighter one that is
     * playing.
     */
    private byte[] trackWeights = new byte[]{4,3,5,5,3,3,5,4,3,4};
    private Player player;
    private byte[][] trackData = new byte[10][];
    /**
     * Weight of the track last started; it stays set after that track ends, so playQueued also
     * checks the player state.
     */
    private int playedWeight = 0;
    private int queuedWeight = 0;
    private int currentTrack = -1;
    private int queuedTrack = -1;
    private int loadedTrack = -1;
    private int pendingTrack = -1;
    private MainCanvas canvas;

    public final void pause() {
        if (!canvas.soundSupported) {
            return;
        }
        // A playing track is remembered in pendingTrack for resume.
        if (currentTrack != -1 && player.getState() == Player.STARTED) {
            try {
                player.stop();
                pendingTrack = currentTrack;

                queuedTrack = -1;
                queuedWeight = 0;
            } catch (Exception e) {
            }
        }
    }
    
    public final void resume() {
        if (!canvas.soundSupported) {
            return;
        }
        if (!MainCanvas.soundOn) {
            return;
        }
        // Restarts only a track that pause stopped, once: resume and playQueued clear pendingTrack.
        if (pendingTrack != -1 && player.getState() != Player.STARTED) {
            try {
                player.start();
                pendingTrack = -1;
            } catch (Exception e) {
            }
        }
    }

    public final void queueTrack(int index) {
        if (!canvas.soundSupported) {
            return;
        }
        if (!MainCanvas.soundOn) {
            return;
        }
        // A strictly greater weight wins and a tie keeps the earlier request: queuing track 0 (4)
        // then 2 (5) picks 2, and a later 7 (4) is ignored.
        if (trackWeights[index] > queuedWeight) {
            queuedTrack = index;
            queuedWeight = trackWeights[index];
        }
    }

    public final void playQueued() {
        if (!canvas.soundSupported) {
            return;
        }
        if (!MainCanvas.soundOn) {
            return;
        }
        if (queuedTrack != -1) {
            // With track 2 (weight 5) playing, a queued track 1 (weight 3) is dropped; once the
            // player has stopped it would play.
            if (queuedWeight > playedWeight || player.getState() != Player.STARTED) {
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                } catch (Exception e) {
                    System.out.println(" in stop play sound :"+e);
                }
                try {
                    // Reuses the prefetched player when the track is already loaded. Otherwise it
                    // closes the player and builds a new one; should that fail, no track is loaded
                    // and the next request builds it again.
                    if (queuedTrack != loadedTrack) {
                        if (player != null) {
                            player.close();
                        }
                        loadedTrack = -1;
                        player = Manager.createPlayer(new ByteArrayInputStream(trackData[queuedTrack]), "audio/midi");
                        player.realize();
                        player.prefetch();
                    }
                    player.start();
                    currentTrack = queuedTrack;
                    loadedTrack = queuedTrack;
                    playedWeight = queuedWeight;
                    pendingTrack = -1;
                } catch (Exception e) {
                }
            }
            // The queue empties whether or not its track was started.
            queuedTrack = -1;
            queuedWeight = 0;
        }
    }

    public final void loadTracks() {
        int bytesHave;
        int bytesRead;
        InputStream is;
        if (!canvas.soundSupported) {
            return;
        }
        try {
            // Shared read buffer: at most 4000 bytes of each file are kept.
            byte[] buf = new byte[4000];
            for (int t = 0; t < 10; t++) {
                bytesHave = 0;
                String resName = "/s" + t + ".mid";
                is = resName.getClass().getResourceAsStream(resName);
                do {
                    // Reading repeats until the stream ends or the buffer is full, since one read
                    // may return only part of the file.
                    bytesRead = is.read(buf, bytesHave, buf.length - bytesHave);
                    if (bytesRead != -1) {
                        bytesHave += bytesRead;
                    }
                } while (bytesRead != -1 && bytesHave < buf.length);

                // Each track is copied out at its exact length so the buffer can be reused for the
                // next file.
                trackData[t] = new byte[bytesHave];
                System.arraycopy(buf, 0, trackData[t], 0, bytesHave);
                is.close();
            }
        } catch (Exception ex) {
        }
        try {
            // Track 8 is prefetched up front. playedWeight takes its weight, 3.
            player = Manager.createPlayer(new ByteArrayInputStream(trackData[8]), "audio/midi");
            player.realize();
            player.prefetch();
            loadedTrack = 8;
            playedWeight = trackWeights[loadedTrack];
        } catch (Exception ex) {
        }
        // Asks for a collection once the shared buffer is no longer in use.
        System.gc();
    }

    public SoundPlayer(MainCanvas main) {
        canvas = main;
    }
}
