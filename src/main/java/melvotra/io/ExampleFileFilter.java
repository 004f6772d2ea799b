/*
 * Filters a Swing file chooser's list. accept keeps every directory so the user can browse, and
 * keeps files whose extension, as FilenameManager.getExtension finds it, matches a listed one in
 * any case. getDescription builds the label and appends the extensions while the flag is on.
 */
package melvotra.io;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files with one of the given extensions, in any case.
 */
public class ExampleFileFilter extends FileFilter {
  private final String[] d_extensions;
  private final String d_description;
  private boolean d_extensionListInDescription = true;

  public ExampleFileFilter(String[] extensions, String description) {
    d_extensions = extensions;
    d_description = description;
  }

  @Override
  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }
    final String ext = FilenameManager.getExtension(f.getName());
    // With an empty extension array, only directories pass.
    for (String e : d_extensions) {
      if (e.equalsIgnoreCase(ext)) {
        return true;
      }
    }
    return false;
  }

  public void setExtensionListInDescription(boolean include) {
    d_extensionListInDescription = include;
  }

  @Override
  public String getDescription() {
    if (!d_extensionListInDescription) {
      return d_description;
    }
    StringBuilder list = new StringBuilder();
    for (String e : d_extensions) {
      // Extensions {"TXT","csv"} and description "Text" give "Text (*.txt, *.csv)".
      list.append(list.length() == 0 ? "" : ", ").append("*.").append(e.toLowerCase(Locale.ROOT));
    }
    return d_description + " (" + list + ")";
  }
}
