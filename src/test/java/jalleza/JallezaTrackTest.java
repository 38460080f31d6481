/*
 * Checks getEventListData. An empty track puts EOS at tick 0. With notes, EOS falls where the last
 * note ends, 960 + 240 = 1200. Only curves that have points are written.
 */
package jalleza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JallezaTrackTest {

	@Test
	public void eventListEndsAtLastNoteAndWritesOnlyFilledCurves() {
		JallezaTrack track = new JallezaTrack();
		assertTrue(track.getEventListData().contains("\n0=EOS\n"));
		track.addNote(new JallezaNote(60, 480, 480, "a", "a"));
		track.addNote(new JallezaNote(62, 960, 240, "a", "a"));
		track.getPitchBendBPList().add(new ListValue(480, 100));
		String text = track.getEventListData();
		assertTrue(text.contains("\n1200=EOS\n"));
		assertTrue(text.contains("[PitchBendBPList]\n480=100\n"));
		assertFalse(text.contains("[DynamicsBPList]"));
	}
}
