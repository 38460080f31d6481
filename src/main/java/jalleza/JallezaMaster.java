package jalleza;

/**
 * The song's [Master] section, written into the first voice track.
 */
public class JallezaMaster {
	private int preMeasure = 4;

	public int getPreMeasure() {
		return preMeasure;
	}
	public void setPreMeasure(int preMeasure) {
		this.preMeasure = preMeasure;
	}

	public String getMasterData() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[Master]\n");
		buffer.append("PreMeasure=" + preMeasure + "\n");
		return buffer.toString();
	}
}
