/*
 * Converts between the in-memory JallezaMIDI model and a standard MIDI file. write puts the title,
 * tempo and time signature in the first MIDI track. It then gives each JallezaTrack its own MIDI
 * track, whose INI-style text is encoded as SJIS and cut into numbered "DM:nnnn:" text meta
 * events. read does the reverse: toMasterTrack turns the first MIDI track into the JallezaMIDI
 * header, and addTrack parses each later track, turning EventList entries into notes through
 * toNote. Malformed note and PreMeasure entries are logged and skipped rather than thrown.
 */
package jalleza;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes JALLEZA sequence files as standard MIDI. Track 0 carries title, tempo and time
 * signature. Each later track carries its text data split into "DM:nnnn:" meta text events.
 */
public class JallezaSystem {

	/**
	 * Shared logger that the read path uses to warn about entries it skips or replaces with a
	 * default.
	 */
	public static Log log = LogFactory.getLog(JallezaSystem.class);

	/**
	 * Byte length of the "DM:nnnn:" prefix (three characters, four digits, a colon); each chunk's
	 * payload starts at this offset.
	 */
	private static final int DM_HEADER_SIZE = 8;
	
	public static final String META_TITLE = "meta-title";
	public static final String META_TEMPO = "meta-tempo";
	public static final String META_METOR = "meta-metor";
	public static final String META_TRACK_END = "meta-track-end";

	/**
	 * Builds a Sequence at the model's ticks-per-quarter resolution and writes it as MIDI file
	 * type 1, returning the byte count from MidiSystem.write. Every event, header and data alike,
	 * is placed at tick 0.
	 */
	public static final int write(JallezaMIDI midi, File outFile)
			throws IOException {
		Sequence seq = null;
		try {
			seq = new Sequence(Sequence.PPQ, midi.getPerTick());
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}

		// The master track holds only header data: title, tempo and time signature, closed by a
		// track-end event.
		Track masterTrack = seq.createTrack();
		masterTrack.add(new MidiEvent(JallezaMIDI.getTitleMessage(midi
				.getTitle()), 0));
		masterTrack.add(new MidiEvent(midi.getTempoMessage(), 0));
		masterTrack.add(new MidiEvent(midi.getTimeSignatureMessage(), 0));
		masterTrack.add(new MidiEvent(JallezaMIDI.getTrackEndMessage(), 0));

		List<JallezaTrack> tracks = midi.getTracks();

		for (int i = 0; i < tracks.size(); i++) {
			Track voiceTrack = seq.createTrack();
			JallezaTrack jallezaTrack = tracks.get(i);
			String jallezaData = jallezaTrack.getCommonData();
			// オーナートラックにマスタートラックの内容を加える
			if (i == 0) {
				// Only the first voice track carries the Master and Mixer sections. The mixer text
				// is built from the whole track list, so it sees every track, and EventList always
				// comes last in the text.
				jallezaData += midi.getMaster().getMasterData();
				jallezaData += midi.getMixer().getMixerData(tracks);
			}
			jallezaData += jallezaTrack.getEventListData();
			try {
				// The text is encoded to SJIS bytes before splitting, and the split is by byte
				// count, so a two-byte character can straddle two DM events; a reader has to join
				// the payloads before decoding.
				byte[] bytes = jallezaData.getBytes("SJIS");
				int current = 0;
				int index = 0;
				// Each voice track opens with its name as a title event, ahead of the data chunks.
				voiceTrack.add(new MidiEvent(JallezaMIDI
						.getTitleMessage(jallezaTrack.getName()), 0));
				while (current < bytes.length) {
					// At most 119 payload bytes go in each event, keeping each chunk at 127 bytes.
					// For 300 bytes of text this gives chunks of 119, 119 and 62 bytes, tagged
					// DM:0000:, DM:0001: and DM:0002:.
					int size = 127 - DM_HEADER_SIZE;
					size = Math.min(size, bytes.length - current);
					// The header is plain ASCII, so the default encoding gives one byte per
					// character; it fills exactly DM_HEADER_SIZE bytes while index is below 10000.
					byte[] header = ("DM:" + toId(index) + ":").getBytes();
					byte[] chunk = new byte[DM_HEADER_SIZE + size];
					for (int j = 0; j < header.length; j++) {
						chunk[j] = header[j];
					}
					for (int j = 0; j < size; j++) {
						chunk[DM_HEADER_SIZE + j] = bytes[current + j];
					}
					MetaMessage message = new MetaMessage();
					try {
						// Meta type 1 is the standard MIDI text event.
						message.setMessage(1, chunk, chunk.length);
					} catch (InvalidMidiDataException e) {
						e.printStackTrace();
					}
					voiceTrack.add(new MidiEvent(message, 0));
					current += size;
					index++;
				}
				voiceTrack.add(new MidiEvent(JallezaMIDI.getTrackEndMessage(),
						0));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// File type 1 stores the tracks as separate parallel track chunks.
		return MidiSystem.write(seq, 1, outFile);
	}

	/**
	 * Left-pads with zeros to four digits: 7 gives "0007" and 123 gives "0123"; numbers of five or
	 * more digits come back unchanged.
	 */
	static String toId(int id) {
		String v = "" + id;
		while (v.length() < 4) {
			v = "0" + v;
		}
		return v;
	}

	/**
	 * Joins the three tempo bytes into microseconds per quarter note. 0x07A120 (500000) gives 120.
	 * The fraction is kept, and all-zero bytes give infinity.
	 */
	static double toTempo(int v1, int v2, int v3) {
		int temp = v1 << 16 | v2 << 8 | v3;
		return 60000000.0 / temp;
	}

	/**
	 * Parses a time signature string of the form "n/d m/q" into {n, d, m, q}; for example "4/4
	 * 24/8" gives {4, 4, 24, 8}. A string that is not exactly two space-separated parts, or a part
	 * that does not split in two on "/", leaves the matching slots at 0. A non-numeric part throws
	 * NumberFormatException to the caller.
	 */
	private static int[] toMeters(String value) {
		int[] ret = new int[4];
		String[] v1 = value.split(" ");
		if (v1.length == 2) {
			String[] v2 = v1[0].split("/");
			if (v2.length == 2) {
				ret[0] = Integer.parseInt(v2[0]);
				ret[1] = Integer.parseInt(v2[1]);
			}
			String[] v3 = v1[1].split("/");
			if (v3.length == 2) {
				ret[2] = Integer.parseInt(v3[0]);
				ret[3] = Integer.parseInt(v3[1]);
			}
		}
		return ret;
	}

	/**
	 * Decodes one voice track. The new JallezaTrack is added to the model before parsing, so a
	 * track with no readable notes still appears, empty. From the Master section only PreMeasure
	 * is used; from EventList each "tick=ID" entry becomes a note.
	 */
	private static void addTrack(JallezaMIDI jallezaMIDI, Track track) {
		JallezaMetaTextData metaText = new JallezaMetaTextData(track);
		JallezaTrack vtrack = new JallezaTrack();
		jallezaMIDI.addTrack(vtrack);
		String master = metaText.getText("Master");
		if (master != null) {
			JallezaMetaTextData.NameAndValue[] nv = JallezaMetaTextData.toNameAndValues(master);
			for (int i = 0; i < nv.length; i++) {
				if (nv[i].getName().equals("PreMeasure")) {
					// A PreMeasure that fails to parse falls back to 4 with a warning; if several
					// appear, the last one wins.
					int premeasure = 4;
					try {
						premeasure = Integer.parseInt(nv[i].getValue());
					} catch (Exception e) {
						log.warn("invalid PreMeasure:" + nv[i].getName() + ","
								+ nv[i].getValue());
					}
					jallezaMIDI.getMaster().setPreMeasure(premeasure);
				}
			}
		}
		String EventList = metaText.getText("EventList");
		if (EventList != null) {
			JallezaMetaTextData.NameAndValue[] nv = JallezaMetaTextData.toNameAndValues(EventList);
			for (int i = 0; i < nv.length; i++) {
				// -1 marks a tick name that failed to parse; such entries are skipped, and so is a
				// literal "-1".
				int start = -1;
				try {
					start = Integer.parseInt(nv[i].getName());
				} catch (Exception e) {
					log.warn("invalid value:" + nv[i].getName());
				}
				if (start == -1) {
					continue;
				}
				String id = nv[i].getValue();
				JallezaNote note = toNote(id, start, metaText);
				if (note != null) {
					vtrack.addNote(note);
				}	
			}
		}
	}

	/**
	 * Looks up the ID section, reads Length, Note# and Dynamics from it, then follows LyricHandle
	 * to a second section whose L0 entry holds the quoted label and phonetics. Returns null when
	 * the ID section is missing, when start is 0, or when any of those four keys is missing or
	 * invalid.
	 */
	private static JallezaNote toNote(String id, int start,
			JallezaMetaTextData metaTextData) {
		JallezaNote vnote = null;
		String idValue = metaTextData.getText(id);
		int note = 0;
		int length = 0;
		int dynamics = 0;
		String label = null;
		String phonetics = null;
		// Entries at tick 0 never become notes. write always emits the Singer event as 0=ID#0000,
		// so this check drops it, and with it any note that starts at tick 0.
		if (idValue != null && start != 0) {
			Map<String, String> vMap = JallezaMetaTextData
					.toNameAndValueMap(idValue);
			String LyricHandle = null;
			// A missing key makes parseInt receive null and throw NumberFormatException, which the
			// catch below handles, so the whole note is skipped.
			try {
				String lengthValue = vMap.get("Length");
				length = Integer.parseInt(lengthValue);
				String noteValue = vMap.get("Note#");
				note = Integer.parseInt(noteValue);
				String dynamicsValue = vMap.get("Dynamics");
				dynamics = Integer.parseInt(dynamicsValue);
				String LyricHandleValue = vMap.get("LyricHandle");
				if (LyricHandleValue == null) {
					throw new IOException("invalid LyricHandleValue");
				}
				LyricHandle = metaTextData.getText(LyricHandleValue);
				if(LyricHandle == null){
					throw new IOException("invalid LyricHandle:" + LyricHandleValue);
				}
			} catch (Exception e) {
				log.warn(e.getMessage() + " idValue=" + idValue);
				return null;
			}
			Map<String, String> lMap = JallezaMetaTextData
					.toNameAndValueMap(LyricHandle);
			// L0 is split on commas; for example "a","a",0 gives label a and phonetics a. With
			// fewer than two fields both stay null, and an unquoted field is logged and left null.
			String pv = lMap.get("L0");
			String[] pvs = pv.split(",");
			if (pvs.length > 1) {
				String labelValue = pvs[0];
				if (labelValue.startsWith("\"") && labelValue.endsWith("\"")) {
					label = labelValue.substring(1, labelValue.length() - 1);
				} else {
					log.warn("invalid label:" + labelValue);
				}
				String phoneticsValue = pvs[1];
				if (phoneticsValue.startsWith("\"")
						&& phoneticsValue.endsWith("\"")) {
					phonetics = phoneticsValue.substring(1, phoneticsValue
							.length() - 1);
				} else {
					log.warn("invalid phonetics:" + phoneticsValue);
				}
			}
			// The note is still built when label or phonetics could not be read.
			vnote = new JallezaNote(note, start, length, label, phonetics);
			vnote.setDynamics(dynamics);
		}
		return vnote;
	}

	/**
	 * Returns null when the file has one track or none, because track 0 is taken as the header and
	 * the rest as voices. InvalidMidiDataException is rethrown as an IOException carrying only its
	 * message.
	 */
	public static JallezaMIDI read(File file) throws IOException {
		JallezaMIDI jallezaMIDI = null;
		try {
			Sequence seq = MidiSystem.getSequence(file);
			Track[] tracks = seq.getTracks();
			if (tracks.length > 1) {
				jallezaMIDI = toMasterTrack(tracks[0]);
				for (int i = 1; i < tracks.length; i++) {
					addTrack(jallezaMIDI, tracks[i]);
				}
			}
		} catch (InvalidMidiDataException e) {
			throw new IOException(e.getMessage());	
		}
		return jallezaMIDI;
	}

	/**
	 * Builds the model header from track 0: the title, the tempo, and the four time-signature
	 * numbers from toMeters, in numerator, denominator, metronome, quarter-notes order.
	 */
	private static JallezaMIDI toMasterTrack(Track track) {

		JallezaMIDI jallezaMIDI = new JallezaMIDI();
		JallezaMetaTextData metaText = new JallezaMetaTextData(track);
		jallezaMIDI.setTitle(metaText.getTitle());
		jallezaMIDI.setTempo(metaText.getTempo());
		String meter = metaText.getMetor();
		int meters[] = toMeters(meter);
		jallezaMIDI.setMeterNumerator(meters[0]);
		jallezaMIDI.setMeterDenominator(meters[1]);
		jallezaMIDI.setMetronome(meters[2]);
		jallezaMIDI.setQuarterNotes(meters[3]);

		return jallezaMIDI;
	}
}
