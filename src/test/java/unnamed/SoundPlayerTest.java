/*
 * Checks that the sound player plays music stored in the resource cache, keeps the current track
 * when asked for a name never stored, and clears it on stopAll. The test builds a one-note MIDI
 * file in memory, stores it, then drives the shared Game.soundPlayer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundPlayerTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** One note as a standard MIDI file (the machine has no audio line for sampled sound). */
    static byte[] midi() throws Exception {
        // PPQ timing at 24 ticks per quarter note, so the note-off at tick 24 ends the note after
        // one beat.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // File type 0 is the single-track MIDI format, which fits the one track built here.
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    /** Music played from the resource cache becomes the current sound until everything stops. */
    @Test
    public void musicFromTheCachePlaysAndStops() throws Exception {
        Game.resourceCache.store("test_theme.mid", 1, 1, midi());
        Game.soundPlayer.play("test_theme.mid", true);
        assertEquals("test_theme.mid", Game.soundPlayer.currentName());
        // A name with no cached resource leaves the playing theme as the current sound.
        Game.soundPlayer.play("test_missing.mid", true);
        assertEquals("test_theme.mid", Game.soundPlayer.currentName());
        Game.soundPlayer.stopAll();
        assertNull(Game.soundPlayer.currentName());
    }
}
