/*
 * Tests JallezaSystem write and read through real files in a temporary folder. The write test
 * checks the layout: a type 1 file with a track for title, tempo and time signature, then one DM
 * text track per voice. Other tests check that read returns the song it was given, and how it
 * handles a file without voice tracks, a non-MIDI file and bad sections. song() is the shared
 * fixture, and dmText() adds split characters into cuts.
 */
package jalleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JallezaSystemTest {
	// Long enough to cross the 119-byte cuts of write() in the middle of a two-byte character.
	private static final String LONG_LYRIC = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをん";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Counts DM events whose payload does not survive SJIS decoding on its own. JUnit makes a new
	 * instance for each test, so the count starts at 0 every time.
	 */
	private int cuts;

	private JallezaMIDI song() {
		JallezaMIDI midi = new JallezaMIDI();
		midi.setTitle("うた");
		// A tempo that is not a whole number checks that rounding to microseconds still reads
		// back. With the default denominator, the numerator 3 makes 3/4.
		midi.setTempo(128.5);
		midi.setMeterNumerator(3);
		midi.getMaster().setPreMeasure(1);
		JallezaTrack first = new JallezaTrack();
		first.addNote(new JallezaNote(60, 1440, 480, "か", "k a"));
		first.addNote(new JallezaNote(62, 1920, 960, LONG_LYRIC, "a"));
		first.getNotes().get(1).setDynamics(90);
		first.getDynamicsBPList().add(new ListValue(1440, 80));
		JallezaTrack second = new JallezaTrack();
		second.setName("Voice2");
		second.addNote(new JallezaNote(67, 2400, 240, "ら", "4 a"));
		midi.addTrack(first);
		midi.addTrack(second);
		return midi;
	}

	/**
	 * Joins a track's DM payloads as bytes, checking each event's size and header, and counts the
	 * events that end inside a character.
	 */
	private String dmText(Track track) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int index = 0;
		for (int i = 0; i < track.size(); i++) {
			MetaMessage message = (MetaMessage) track.get(i).getMessage();
			if (message.getType() == 0x01) {
				byte[] data = message.getData();
				// "DM:0000:" is 8 bytes, so a 119-byte payload makes events of at most 127 bytes.
				assertTrue(data.length <= 127);
				// Only text events advance the index, so their ids must run 0000, 0001 and on in
				// event order.
				assertEquals(String.format("DM:%04d:", index++), new String(data, 0, 8, "US-ASCII"));
				byte[] payload = Arrays.copyOfRange(data, 8, data.length);
				// A character split at the payload's edge decodes to something that re-encodes to
				// different bytes, and that is how a cut is found.
				if (!Arrays.equals(new String(payload, "SJIS").getBytes("SJIS"), payload)) {
					cuts++;
				}
				text.write(payload);
			}
		}
		return text.toString("SJIS");
	}

	/**
	 * Returns the data of the first event of that type, or null if the track has none.
	 */
	private byte[] meta(Track track, int type) {
		for (int i = 0; i < track.size(); i++) {
			MetaMessage message = (MetaMessage) track.get(i).getMessage();
			if (message.getType() == type) {
				return message.getData();
			}
		}
		return null;
	}

	@Test
	public void writeMakesMasterTrackAndDmTextPerVoice() throws Exception {
		File file = folder.newFile("song.mid");
		JallezaSystem.write(song(), file);

		assertEquals(1, MidiSystem.getMidiFileFormat(file).getType());
		Track[] tracks = MidiSystem.getSequence(file).getTracks();
		assertEquals(3, tracks.length);
		assertEquals("うた", new String(meta(tracks[0], 0x03), "SJIS"));
		byte[] tempo = meta(tracks[0], 0x51);
		// 60000000 / 128.5 is 466926.07, which rounds to 466926.
		assertEquals(466926, (tempo[0] & 0xff) << 16 | (tempo[1] & 0xff) << 8 | tempo[2] & 0xff);
		// Numerator 3, denominator 4 stored as its power of two, 2, then the defaults 24 and 8.
		assertArrayEquals(new byte[] { 3, 2, 24, 8 }, meta(tracks[0], 0x58));

		String text = dmText(tracks[1]);
		// Proves the long lyric really split a character across events, so the joined decoding is
		// exercised.
		assertTrue(cuts > 0);
		assertTrue(text.startsWith("[Common]\n"));
		assertTrue(text.contains("[Master]\nPreMeasure=1\n[Mixer]\n"));
		assertTrue(text.contains("Tracks=2\nFeder0=0\n"));
		// The entry at tick 0 takes id 0000, so the notes get 0001 and 0002 in order. EOS falls at
		// the end of the last note: 1920 + 960 = 2880.
		assertTrue(text.contains("[EventList]\n0=ID#0000\n1440=ID#0001\n1920=ID#0002\n2880=EOS\n"));
		assertTrue(text.contains("[ID#0002]\nType=Anote\nLength=960\nNote#=62\nDynamics=90\n"));
		assertTrue(text.contains("[h#0001]\nL0=\"か\",\"k a\",0.000000,64,0,0\n[h#0002]\nL0=\"" + LONG_LYRIC));
		assertTrue(text.endsWith("[DynamicsBPList]\n1440=80\n"));
		// Only the first voice track carries [Master] and [Mixer].
		text = dmText(tracks[2]);
		assertFalse(text.contains("[Master]"));
		assertFalse(text.contains("[Mixer]"));
	}

	@Test
	public void readGivesBackTheSongWritten() throws Exception {
		File file = folder.newFile("song.mid");
		JallezaSystem.write(song(), file);
		JallezaMIDI midi = JallezaSystem.read(file);

		assertEquals("うた", midi.getTitle());
		// 60000000 / 466926 gives 128.50002, within the tolerance.
		assertEquals(128.5, midi.getTempo(), 0.001);
		assertEquals(3, midi.getMeterNumerator());
		// The stored power 2 comes back as the note value 4.
		assertEquals(4, midi.getMeterDenominator());
		assertEquals(24, midi.getMetronome());
		assertEquals(8, midi.getQuarterNotes());
		assertEquals(1, midi.getMaster().getPreMeasure());
		assertEquals(2, midi.getTracks().size());
		List<JallezaNote> notes = midi.getTracks().get(0).getNotes();
		assertEquals(2, notes.size());
		assertNote(notes.get(0), 60, 1440, 480, 64, "か", "k a");
		assertNote(notes.get(1), 62, 1920, 960, 90, LONG_LYRIC, "a");
		notes = midi.getTracks().get(1).getNotes();
		assertEquals(1, notes.size());
		assertNote(notes.get(0), 67, 2400, 240, 64, "ら", "4 a");
	}

	private void assertNote(JallezaNote note, int number, int start, int length, int dynamics,
			String label, String phonetics) {
		assertEquals(number, note.getNote());
		assertEquals(start, note.getStart());
		assertEquals(length, note.getLength());
		assertEquals(dynamics, note.getDynamics());
		assertEquals(label, note.getLabel());
		assertEquals(phonetics, note.getPhonetics());
	}

	@Test
	public void readRejectsOrSkipsWhatItCannotUse() throws Exception {
		// A file with only title, tempo and time signature events and no voice track makes read
		// return null.
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track master = seq.createTrack();
		master.add(new MidiEvent(JallezaMIDI.getTitleMessage("t"), 0));
		master.add(new MidiEvent(new JallezaMIDI().getTempoMessage(), 0));
		master.add(new MidiEvent(new JallezaMIDI().getTimeSignatureMessage(), 0));
		File file = folder.newFile("master.mid");
		MidiSystem.write(seq, 1, file);
		assertNull(JallezaSystem.read(file));

		File text = folder.newFile("text.mid");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not a MIDI file".getBytes("US-ASCII"));
		out.close();
		try {
			JallezaSystem.read(text);
			fail();
		} catch (IOException e) {
		}

		// PreMeasure=x is not a number, and read keeps the default 4. ID#0000 has no section of
		// its own.
		byte[] dm = ("DM:0000:[Master]\nPreMeasure=x\n[EventList]\n0=ID#0000\n480=ID#0001\n"
				+ "960=ID#0002\n1440=EOS\n[ID#0001]\nLength=480\nNote#=60\nLyricHandle=h#0001\n"
				+ "[ID#0002]\nLength=480\nNote#=62\nDynamics=70\nLyricHandle=h#0002\n"
				+ "[h#0001]\nL0=\"a\",\"a\",0.000000,64,0,0\n[h#0002]\nL0=a,\"a\",0.000000,64,0,0\n")
				.getBytes("SJIS");
		MetaMessage message = new MetaMessage();
		message.setMessage(0x01, dm, dm.length);
		seq.createTrack().add(new MidiEvent(message, 0));
		// The reused sequence now has a voice track after the master track, and it is written over
		// the same file.
		MidiSystem.write(seq, 1, file);
		JallezaMIDI midi = JallezaSystem.read(file);
		assertEquals(4, midi.getMaster().getPreMeasure());
		List<JallezaNote> notes = midi.getTracks().get(0).getNotes();
		assertEquals(1, notes.size());
		// Of the two notes, only ID#0002 is returned, with its Dynamics of 70. Its lyric line has
		// an unquoted label, which comes back as null, while the quoted phonetics gives "a".
		assertNote(notes.get(0), 62, 960, 480, 70, null, "a");
	}

	@Test
	public void sectionLinesSplitAtFirstEqualsInFileOrder() {
		// Duplicate names stay as separate entries in order, an empty value is kept, and only the
		// first '=' splits, so the quoted "=" stays in the value.
		JallezaMetaTextData.NameAndValue[] nv = JallezaMetaTextData
				.toNameAndValues("480=ID#0001\n480=ID#0002\nCaption=\nL0=\"=\"\n");
		assertEquals(4, nv.length);
		assertEquals("ID#0002", nv[1].getValue());
		assertEquals("", nv[2].getValue());
		assertEquals("L0", nv[3].getName());
		assertEquals("\"=\"", nv[3].getValue());
	}
}
