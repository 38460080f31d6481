package jalleza;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

/**
 * One song: title, tempo, time signature, master and mixer parts and its voice tracks.
 */
public class JallezaMIDI {
	private int perTick = 480;
	private String title = "";
	private double tempo = 120;
	private int meterNumerator = 4;
	// The note value, 4 for a quarter note, not its power of two.
	private int meterDenominator = 4;
	private int metronome = 24;
	private int quarterNotes = 8;
	private List<JallezaTrack> tracks = new ArrayList<JallezaTrack>();
	private JallezaMaster master = new JallezaMaster();
	private JallezaMixer mixer = new JallezaMixer();

	public int getPerTick() {
		return perTick;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public double getTempo() {
		return tempo;
	}
	public void setTempo(double tempo) {
		this.tempo = tempo;
	}
	public int getMeterNumerator() {
		return meterNumerator;
	}
	public void setMeterNumerator(int meterNumerator) {
		this.meterNumerator = meterNumerator;
	}
	public int getMeterDenominator() {
		return meterDenominator;
	}
	public void setMeterDenominator(int meterDenominator) {
		this.meterDenominator = meterDenominator;
	}
	public int getMetronome() {
		return metronome;
	}
	public void setMetronome(int metronome) {
		this.metronome = metronome;
	}
	public int getQuarterNotes() {
		return quarterNotes;
	}
	public void setQuarterNotes(int quarterNotes) {
		this.quarterNotes = quarterNotes;
	}

	public void addTrack(JallezaTrack track) {
		tracks.add(track);
	}
	public List<JallezaTrack> getTracks() {
		return tracks;
	}
	public JallezaMaster getMaster() {
		return master;
	}
	public JallezaMixer getMixer() {
		return mixer;
	}

	/**
	 * The track name event. The text is Shift_JIS, like the DM text.
	 */
	public static MetaMessage getTitleMessage(String title) {
		return toMessage(0x03, title.getBytes(Charset.forName("SJIS")));
	}

	/**
	 * Microseconds per quarter note in three bytes: 120 gives 500000 (0x07A120).
	 */
	public MetaMessage getTempoMessage() {
		int temp = (int) Math.round(60000000 / tempo);
		return toMessage(0x51, new byte[] { (byte) (temp >> 16), (byte) (temp >> 8), (byte) temp });
	}

	/**
	 * The denominator is stored as its power of two: 4/4 gives {4, 2, 24, 8}.
	 */
	public MetaMessage getTimeSignatureMessage() {
		return toMessage(0x58, new byte[] { (byte) meterNumerator,
				(byte) Integer.numberOfTrailingZeros(meterDenominator), (byte) metronome,
				(byte) quarterNotes });
	}

	public static MetaMessage getTrackEndMessage() {
		return toMessage(0x2F, new byte[0]);
	}

	private static MetaMessage toMessage(int type, byte[] data) {
		MetaMessage message = new MetaMessage();
		try {
			message.setMessage(type, data, data.length);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return message;
	}
}
