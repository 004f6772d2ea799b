package melvotra.util;

import java.util.Properties;

/**
 * Program preferences. Values are kept as text so that a stored file reads back.
 */
public class TeciProps extends Properties {
	public TeciProps() {
	}

	public TeciProps(Properties defaults) {
		super(defaults);
	}

	public String getString(TypedProp<String> prop) {
		return getProperty(prop.getName(), prop.getDefault());
	}

	public boolean getBoolean(TypedProp<Boolean> prop) {
		final String value = getProperty(prop.getName());
		return value != null ? Boolean.parseBoolean(value) : prop.getDefault();
	}

	public boolean getBoolean(String name, boolean dflt) {
		final String value = getProperty(name);
		return value != null ? Boolean.parseBoolean(value) : dflt;
	}

	public int getInt(TypedProp<Integer> prop) {
		final Integer value = get(prop);
		return value != null ? value : 0;
	}

	/** The value, or the default; null when neither is there or the value is no number */
	public Integer get(TypedProp<Integer> prop) {
		final String value = getProperty(prop.getName());
		if (value == null)
			return prop.getDefault();
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return prop.getDefault();
		}
	}

	public <T> void set(TypedProp<T> prop, T value) {
		setProperty(prop.getName(), String.valueOf(value));
	}

	public void set(String name, boolean value) {
		setProperty(name, Boolean.toString(value));
	}
}
