package melvotra.util;

/**
 * A named preference with its type and default value (null when it has none).
 */
public class TypedProp<T> {
	private final String d_name;
	private final T d_default;

	public TypedProp(String name, T defaultValue) {
		d_name = name;
		d_default = defaultValue;
	}

	/** A preference without a default */
	public TypedProp(String name, Class<T> type) {
		this(name, (T) null);
	}

	public String getName() {
		return d_name;
	}

	public T getDefault() {
		return d_default;
	}
}
