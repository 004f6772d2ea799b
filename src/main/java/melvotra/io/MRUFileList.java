package melvotra.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The most recently used file names, newest first, stored under the keys prefix + index.
 */
public class MRUFileList {
  private static final int MAX_ENTRIES = 10;

  private String d_prefix = "MRU Entry #";
  private final List<String> d_files = new ArrayList<String>();

  public void setEntryPrefix(String prefix) {
    d_prefix = prefix;
  }

  /** Puts the name on top, once; an empty name is no entry */
  public void usedFile(String filename) {
    if (filename == null || filename.isEmpty()) {
      return;
    }
    d_files.remove(filename);
    d_files.add(0, filename);
    while (d_files.size() > MAX_ENTRIES) {
      d_files.remove(d_files.size() - 1);
    }
  }

  public int getNumEntries() {
    return d_files.size();
  }

  public String getFilename(int i) {
    return d_files.get(i);
  }

  public void load(Properties p) {
    List<String> loaded = new ArrayList<String>();
    for (int i = 0; i < MAX_ENTRIES; i++) {
      final String name = p.getProperty(d_prefix + i);
      if (name != null && !name.isEmpty()) {
        loaded.add(name);
      }
    }
    if (!loaded.isEmpty()) {
      d_files.clear();
      d_files.addAll(loaded);
    }
  }

  public void store(Properties p) {
    for (int i = 0; i < d_files.size(); i++) {
      p.setProperty(d_prefix + i, d_files.get(i));
    }
  }
}
