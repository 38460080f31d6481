package jalleza;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Track;

/**
 * What one MIDI track carries: its "DM:nnnn:" text split into [Name] sections, and its title,
 * tempo, time signature and track end events.
 */
public class JallezaMetaTextData {
	private Map<String, String> texts = new HashMap<String, String>();
	private Map<String, MetaMessage> metas = new HashMap<String, MetaMessage>();

	public JallezaMetaTextData(Track track) {
		// Payloads are joined as bytes before decoding, since a two-byte character can be cut
		// between two events.
		ByteArrayOutputStream dm = new ByteArrayOutputStream();
		for (int i = 0; i < track.size(); i++) {
			MidiMessage message = track.get(i).getMessage();
			if (!(message instanceof MetaMessage)) {
				continue;
			}
			MetaMessage meta = (MetaMessage) message;
			byte[] data = meta.getData();
			if (meta.getType() == 0x01 && new String(data).startsWith("DM:")) {
				// The header ends at the colon after the id, which may have more than four digits.
				int header = 3;
				while (header < data.length && data[header] != ':') {
					header++;
				}
				header = Math.min(header + 1, data.length);
				dm.write(data, header, data.length - header);
			} else if (meta.getType() == 0x03) {
				metas.put(JallezaSystem.META_TITLE, meta);
			} else if (meta.getType() == 0x51) {
				metas.put(JallezaSystem.META_TEMPO, meta);
			} else if (meta.getType() == 0x58) {
				metas.put(JallezaSystem.META_METOR, meta);
			} else if (meta.getType() == 0x2F) {
				metas.put(JallezaSystem.META_TRACK_END, meta);
			}
		}
		String name = null;
		String[] lines = new String(dm.toByteArray(), Charset.forName("SJIS")).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("[") && lines[i].endsWith("]")) {
				name = lines[i].substring(1, lines[i].length() - 1);
				texts.put(name, "");
			} else if (name != null) {
				texts.put(name, texts.get(name) + lines[i] + "\n");
			}
		}
	}

	/**
	 * The lines of section [name], or null when the track has no such section.
	 */
	public String getText(String name) {
		return texts.get(name);
	}

	public String getTitle() {
		MetaMessage meta = metas.get(JallezaSystem.META_TITLE);
		return meta == null ? null : new String(meta.getData(), Charset.forName("SJIS"));
	}

	public double getTempo() {
		byte[] data = metas.get(JallezaSystem.META_TEMPO).getData();
		return JallezaSystem.toTempo(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff);
	}

	/**
	 * The time signature as "n/d m/q", with the denominator as a note value: 3/4 24/8.
	 */
	public String getMetor() {
		byte[] data = metas.get(JallezaSystem.META_METOR).getData();
		return data[0] + "/" + (1 << data[1]) + " " + data[2] + "/" + data[3];
	}

	/**
	 * A section's "name=value" lines in file order, each split at its first '='.
	 */
	public static NameAndValue[] toNameAndValues(String text) {
		List<NameAndValue> ret = new ArrayList<NameAndValue>();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int index = lines[i].indexOf('=');
			if (index >= 0) {
				ret.add(new NameAndValue(lines[i].substring(0, index), lines[i].substring(index + 1)));
			}
		}
		return ret.toArray(new NameAndValue[ret.size()]);
	}

	public static Map<String, String> toNameAndValueMap(String text) {
		Map<String, String> ret = new HashMap<String, String>();
		NameAndValue[] nv = toNameAndValues(text);
		for (int i = 0; i < nv.length; i++) {
			ret.put(nv[i].getName(), nv[i].getValue());
		}
		return ret;
	}

	public static class NameAndValue {
		private String name;
		private String value;

		public NameAndValue(String name, String value) {
			this.name = name;
			this.value = value;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
	}
}
