/*
 * Builds the [Mixer] section text. The master fader, panpot, mute and output mode stay at 0
 * because nothing here sets them. A Tracks count follows, then four numbered lines for each track,
 * taken in list order.
 */
package jalleza;

import java.util.List;

/**
 * The song's [Mixer] section, written into the first voice track with each track's settings.
 */
public class JallezaMixer {
	private int masterFeder = 0;
	private int masterPanpot = 0;
	private int masterMute = 0;
	private int outputMode = 0;

	public String getMixerData(List<JallezaTrack> tracks) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[Mixer]\n");
		buffer.append("MasterFeder=" + masterFeder + "\n");
		buffer.append("MasterPanpot=" + masterPanpot + "\n");
		buffer.append("MasterMute=" + masterMute + "\n");
		buffer.append("OutputMode=" + outputMode + "\n");
		buffer.append("Tracks=" + tracks.size() + "\n");
		// The suffix is the track's position in the list, so Feder0 belongs to the first track. An
		// empty list gives Tracks=0 and no per-track lines.
		for (int i = 0; i < tracks.size(); i++) {
			JallezaTrack track = tracks.get(i);
			buffer.append("Feder" + i + "=" + track.getFeder() + "\n");
			buffer.append("Panpot" + i + "=" + track.getPanpot() + "\n");
			buffer.append("Mute" + i + "=" + track.getMute() + "\n");
			buffer.append("Solo" + i + "=" + track.getSolo() + "\n");
		}
		return buffer.toString();
	}
}
