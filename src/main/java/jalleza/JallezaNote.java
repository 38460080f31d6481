/*
 * Holds one note: its pitch, start tick, length, label and phonetics, all fixed at construction,
 * plus a settable dynamics that defaults to 64. It renders two DM text sections for a given id,
 * the note event and its lyric. Call both with the same id, because the note's LyricHandle line
 * names the h# section with that id.
 */
package jalleza;

/**
 * One note with its lyric: the [ID#nnnn] and [h#nnnn] sections of the DM text.
 */
public class JallezaNote {
	private int note;
	private int start;
	private int length;
	private String label;
	private String phonetics;
	private int dynamics = 64;

	public JallezaNote(int note, int start, int length, String label, String phonetics) {
		this.note = note;
		this.start = start;
		this.length = length;
		this.label = label;
		this.phonetics = phonetics;
	}

	public int getNote() {
		return note;
	}
	public int getStart() {
		return start;
	}
	public int getLength() {
		return length;
	}
	public String getLabel() {
		return label;
	}
	public String getPhonetics() {
		return phonetics;
	}
	public int getDynamics() {
		return dynamics;
	}
	public void setDynamics(int dynamics) {
		this.dynamics = dynamics;
	}

	public String getNoteData(int id) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ID#" + JallezaSystem.toId(id) + "]\n");
		buffer.append("Type=Anote\n");
		buffer.append("Length=" + length + "\n");
		buffer.append("Note#=" + note + "\n");
		buffer.append("Dynamics=" + dynamics + "\n");
		// These lines are the same for every note; only length, note number and dynamics vary.
		buffer.append("PMBendDepth=8\n");
		buffer.append("PMBendLength=0\n");
		buffer.append("PMbPortamentoUse=0\n");
		buffer.append("DEMdecGainRate=50\n");
		buffer.append("DEMaccent=50\n");
		buffer.append("LyricHandle=h#" + JallezaSystem.toId(id) + "\n");
		return buffer.toString();
	}

	public String getLyricData(int id) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[h#" + JallezaSystem.toId(id) + "]\n");
		// Label and phonetics go inside double quotes, followed by fixed fields. For example, "か"
		// with "k a" gives L0="か","k a",0.000000,64,0,0.
		buffer.append("L0=\"" + label + "\",\"" + phonetics + "\",0.000000,64,0,0\n");
		return buffer.toString();
	}
}
