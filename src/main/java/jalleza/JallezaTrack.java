/*
 * Holds one voice track's notes and four control-point lists, and turns them into the text
 * sections that JallezaSystem.write stores in the MIDI file. getCommonData gives the [Common]
 * section. getEventListData gives [EventList], then the event and handle sections for a fixed
 * Singer entry followed by each note, then any non-empty control-point lists. Notes are written in
 * the order they were added, and ids are reassigned from that order on every call.
 */
package jalleza;

import java.util.ArrayList;
import java.util.List;

public class JallezaTrack {
	public static final String VOICE = "Voice";
	/**
	 * Kept in insertion order; nothing here sorts by start tick, and getNotes returns this same
	 * list.
	 */
	private List<JallezaNote> notes = new ArrayList<JallezaNote>();
	
	private List<ListValue> dynamicsBPList = new ArrayList<ListValue>();
	private List<ListValue> pitchBendBPList = new ArrayList<ListValue>();
	private List<ListValue> pitchBendSensBPList = new ArrayList<ListValue>();
	private List<ListValue> genderFactorBPList = new ArrayList<ListValue>();

	public void addNote(JallezaNote note) {
		notes.add(note);
	}
	
	public List<JallezaNote> getNotes(){
		return notes;
	}
	
	// DMとしてのフィールド
	// コモン
	private String version = "DSB301";
	private String name = "Voice1";
	/**
	 * Written as decimal components, so the Common section reads Color=181,162,123.
	 */
	private int color[] = {0xb5,0xa2,0x7b};
	private int dynamicsMode = 1;
	private int playMode = 1;
	// マスター
	private int feder = 0;
	private int panpot = 0;
	private int mute = 0;
	private int solo = 0;
	public int getFeder() {
		return feder;
	}
	public void setFeder(int feder) {
		this.feder = feder;
	}
	public int getPanpot() {
		return panpot;
	}
	public void setPanpot(int panpot) {
		this.panpot = panpot;
	}
	public int getMute() {
		return mute;
	}
	public void setMute(int mute) {
		this.mute = mute;
	}
	public int getSolo() {
		return solo;
	}
	public void setSolo(int solo) {
		this.solo = solo;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Builds the [Common] section from the version, name, color and mode fields; the mixer fields
	 * above are not part of it.
	 */
	public String getCommonData(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("[Common]\n");
		buffer.append("Version=" + version + "\n");
		buffer.append("Name=" + name + "\n");
		buffer.append("Color=" + color[0] + "," + color[1] + "," + color[2] + "\n");
		buffer.append("DynamicsMode=" + dynamicsMode + "\n");
		buffer.append("PlayMode=" + playMode + "\n");
		return buffer.toString();
	}
	
	public String getEventListData(){
		StringBuffer buffer = new StringBuffer();
		int current  = 0;
		int id = 0;
		buffer.append("[EventList]\n");
		// The first EventList entry is always 0=ID#0000, the Singer event with icon handle h#0000,
		// so notes are numbered from 1.
		buffer.append(current + "=ID#" + toId(id) + "\n");
		StringBuffer noteEvents = new StringBuffer();
		noteEvents.append("[ID#0000]\n");
		noteEvents.append("Type=Singer\n");
		noteEvents.append("IconHandle=h#0000\n");
		// Event sections and handle sections are kept in separate buffers, so all [ID#...] blocks
		// come before all [h#...] blocks in the output.
		StringBuffer lyricEvents = new StringBuffer();
		lyricEvents.append("[h#0000]\n");
		lyricEvents.append("IconID=$07010000\n");
		lyricEvents.append("IDS=Miku\n");
		lyricEvents.append("Original=0\n");
		lyricEvents.append("Caption=\n");
		lyricEvents.append("Length=1\n");
		lyricEvents.append("Language=0\n");
		lyricEvents.append("Program=0\n");
		id++;
		for(int i = 0; i < notes.size(); i++){
			current = notes.get(i).getStart();
			buffer.append(current + "=ID#" + toId(id) + "\n");
			// After the loop, current is the end of the last note in list order, which becomes the
			// EOS tick. Notes at 480 (length 240) and 960 (length 480) give 0=ID#0000,
			// 480=ID#0001, 960=ID#0002 and 1440=EOS; with no notes, EOS is 0.
			current = current + notes.get(i).getLength();
			noteEvents.append(notes.get(i).getNoteData(id));
			lyricEvents.append(notes.get(i).getLyricData(id));
			id++;
		}
		buffer.append(current + "=EOS" + "\n");
		buffer.append(noteEvents);
		buffer.append(lyricEvents);
		// Each list is written only when non-empty, one element per line through its toString.
		if(dynamicsBPList.size() > 0){
			buffer.append("[DynamicsBPList]\n");
			for(int i = 0; i < dynamicsBPList.size(); i++){
				buffer.append(dynamicsBPList.get(i) + "\n");
			}
		}
		if(pitchBendBPList.size() > 0){
			buffer.append("[PitchBendBPList]\n");
			for(int i = 0; i < pitchBendBPList.size(); i++){
				buffer.append(pitchBendBPList.get(i) + "\n");
			}
		}
		if(pitchBendSensBPList.size() > 0){
			buffer.append("[PitchBendSensBPList]\n");
			for(int i = 0; i < pitchBendSensBPList.size(); i++){
				buffer.append(pitchBendSensBPList.get(i) + "\n");
			}
		}
		if(genderFactorBPList.size() > 0){
			buffer.append("[GenderFactorBPList]\n");
			for(int i = 0; i < genderFactorBPList.size(); i++){
				buffer.append(genderFactorBPList.get(i) + "\n");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Same four-digit zero padding as in JallezaSystem. The note and handle ids depend on this
	 * width.
	 */
	private String toId(int id) {
		String v = "" + id;
		while (v.length() < 4) {
			v = "0" + v;
		}
		return v;
	}
	
	/**
	 * These getters return the live lists, so points a caller adds show up in the next
	 * getEventListData output.
	 */
	public List<ListValue> getDynamicsBPList() {
		return dynamicsBPList;
	}
	public List<ListValue> getPitchBendBPList() {
		return pitchBendBPList;
	}
	public List<ListValue> getPitchBendSensBPList() {
		return pitchBendSensBPList;
	}
	public List<ListValue> getGenderFactorBPList() {
		return genderFactorBPList;
	}

}
