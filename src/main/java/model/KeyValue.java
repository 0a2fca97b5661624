package model;

/** A name and its value, as signed and sent in payment requests. */
public class KeyValue {
	private final String key, value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() { return key; }
	public String getValue() { return value; }
}
