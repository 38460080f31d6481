/*
 * Builds a one-track song with three notes and one dynamics point, writes it with
 * JallezaSystem.write to the path given as the first argument, then reads that same file back and
 * prints what the reader recovered. The read has to come after the write, because both use the
 * same path.
 */
import java.io.File;

import jalleza.JallezaMIDI;
import jalleza.JallezaNote;
import jalleza.JallezaSystem;
import jalleza.JallezaTrack;
import jalleza.ListValue;

/**
 * Writes a short song to the file given on the command line, reads it back and prints it.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		JallezaMIDI midi = new JallezaMIDI();
		midi.setTitle("Example");
		midi.setTempo(140);
		JallezaTrack track = new JallezaTrack();
		// The arguments are note number, start tick, length in ticks, label and phonetics. With
		// the default of 480 ticks per quarter note, 1920 is four quarters in and 960 is a half
		// note.
		track.addNote(new JallezaNote(60, 1920, 480, "さ", "s a"));
		track.addNote(new JallezaNote(62, 2400, 480, "la", "l a"));
		track.addNote(new JallezaNote(64, 2880, 960, "la", "l a"));
		track.getDynamicsBPList().add(new ListValue(1920, 80));
		midi.addTrack(track);
		JallezaSystem.write(midi, new File(args[0]));

		JallezaMIDI read = JallezaSystem.read(new File(args[0]));
		System.out.println("title: " + read.getTitle());
		System.out.println("tempo: " + read.getTempo());
		System.out.println("meter: " + read.getMeterNumerator() + "/" + read.getMeterDenominator());
		System.out.println("pre-measure: " + read.getMaster().getPreMeasure());
		for (JallezaNote note : read.getTracks().get(0).getNotes()) {
			System.out.println("note " + note.getNote() + " at " + note.getStart() + ", length "
					+ note.getLength() + ": " + note.getLabel() + " [" + note.getPhonetics() + "]");
		}
	}
}
