package melvotra.gui;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * All values of a Properties, its defaults too, which store() writes in the keys' order.
 */
public class OrderedProperties extends Properties {
	public OrderedProperties(Properties source) {
		for (String key : source.stringPropertyNames())
			setProperty(key, source.getProperty(key));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		final TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Object key : keySet())
			sorted.put(key, get(key));
		return sorted.entrySet();
	}
}
