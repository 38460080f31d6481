package jalleza;

/**
 * One point of a control curve: a tick and the value from that tick on.
 */
public class ListValue {
	private int tick;
	private int value;

	public ListValue(int tick, int value) {
		this.tick = tick;
		this.value = value;
	}

	public String toString() {
		return tick + "=" + value;
	}
}
