package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound player, driven by the script host calls 4609 to 4623. A sound is a resource
 * file (MIDI, WAV, AMR or MP3) whose bytes come from the resource cache; each loaded sound keeps
 * one prefetched Player under its name. A looping sound is the current music, any other sound is
 * an effect, and each kind has its own volume below the master level.
 */
public final class SoundPlayer {

    private Hashtable players = new Hashtable();
    // Name of the music playing (or paused), null when none.
    private String current;
    private boolean enabled = true;
    private boolean muted;
    private int level = 100;
    private int musicVolume = 100;
    private int effectVolume = 100;

    /**
     * Volumes from 0 to 100 for music and for effects; the music playing takes its new volume at
     * once.
     */
    public final void setVolume(short music, short effects) {
        this.musicVolume = music;
        this.effectVolume = effects;
        this.applyVolume(this.current, this.musicVolume);
    }

    /**
     * A sound not yet in the resource cache is requested from the server, so a later load or play
     * finds it.
     */
    public final void load(String name) {
        if (name == null || this.players.containsKey(name)) {
            return;
        }
        byte[] data;
        if ((data = Game.resourceCache.getBytes(name)) == null) {
            Game.resourceCache.preload(name);
            return;
        }
        try {
            Player player;
            if ((player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(name))) != null) {
                player.realize();
                player.prefetch();
                this.players.put(name, player);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looping replaces the current music, unless that same music is already playing; an effect
     * restarts from its beginning and plays once. Nothing plays while sound is disabled.
     */
    public final void play(String name, boolean loop) {
        if (!this.enabled) {
            return;
        }
        this.load(name);
        Player player;
        if ((player = (Player) this.players.get(name)) == null) {
            return;
        }
        try {
            if (loop) {
                if (name.equals(this.current) && player.getState() == Player.STARTED) {
                    return;
                }
                this.pause();
                this.current = name;
            }
            player.stop();
            player.setLoopCount(loop ? -1 : 1);
            player.setMediaTime(0L);
            this.applyVolume(name, loop ? this.musicVolume : this.effectVolume);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void unload(String name) {
        Player player;
        if ((player = (Player) this.players.remove(name)) != null) {
            player.close();
        }
        if (name != null && name.equals(this.current)) {
            this.current = null;
        }
    }

    /**
     * Stops the music where it is; resume carries on from there.
     */
    public final void pause() {
        Player player;
        if (this.current != null && (player = (Player) this.players.get(this.current)) != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public final void resume() {
        Player player;
        if (this.enabled && this.current != null && (player = (Player) this.players.get(this.current)) != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops every sound and forgets the current music; the players stay loaded.
     */
    public final void stopAll() {
        for (Enumeration e = this.players.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).stop();
            } catch (Exception ex) {
            }
        }
        this.current = null;
    }

    public final String currentName() {
        return this.current;
    }

    /**
     * Master level from 0 to 100, applied on top of the music and effect volumes.
     */
    public final void setLevel(int level) {
        this.level = level;
        this.applyVolume(this.current, this.musicVolume);
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Closes and drops every loaded sound.
     */
    public final void release() {
        for (Enumeration e = this.players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        this.players.clear();
        this.current = null;
    }

    /**
     * Turning sound off stops everything that plays.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.stopAll();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void mute() {
        this.muted = true;
        this.applyMute();
    }

    public final void unmute() {
        this.muted = false;
        this.applyMute();
    }

    private void applyMute() {
        for (Enumeration e = this.players.keys(); e.hasMoreElements();) {
            VolumeControl control;
            if ((control = volumeOf((String) e.nextElement())) != null) {
                control.setMute(this.muted);
            }
        }
    }

    private void applyVolume(String name, int volume) {
        VolumeControl control;
        if ((control = volumeOf(name)) != null) {
            control.setLevel(this.level * volume / 100);
            control.setMute(this.muted);
        }
    }

    // Null when the sound is not loaded or its player has no volume control.
    private VolumeControl volumeOf(String name) {
        Player player;
        if (name == null || (player = (Player) this.players.get(name)) == null) {
            return null;
        }
        return (VolumeControl) player.getControl("VolumeControl");
    }

    private static String contentType(String name) {
        if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".amr")) {
            return "audio/amr";
        } else {
            return "audio/x-wav";
        }
    }
}
