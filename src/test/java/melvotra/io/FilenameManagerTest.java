/*
 * Checks FilenameManager: file names kept per registered type and saved to and loaded from
 * Properties, lookups that may or may not prompt, file chooser filters built from extension and
 * description pairs, and the static path helpers.
 */
package melvotra.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.gui.guiFileChooser;

public class FilenameManagerTest {
  @Rule
  public TemporaryFolder d_tmp = new TemporaryFolder();

  private static final FileFilter TXT = new ExampleFileFilter(new String[] { "txt" }, "Text");

  @Test
  public void recentFileIsKeptInThePreferences() {
    FilenameManager fm = new FilenameManager();
    fm.addFileType("model", TXT);
    // Three sets with one name repeated leave one.txt current, and storing writes two properties.
    fm.setFilename("model", "/a/one.txt");
    fm.setFilename("model", "/a/two.txt");
    fm.setFilename("model", "/a/one.txt");
    assertEquals("/a/one.txt", fm.getFilename("model"));
    Properties p = new Properties();
    fm.store(p);
    assertEquals(2, p.size());

    FilenameManager next = new FilenameManager();
    // The reading manager must register the type, here with a default name, before load() restores
    // one.txt; a type never registered gives null.
    next.addFileType("model", TXT, "default.txt");
    next.load(p);
    assertEquals("/a/one.txt", next.getFilename("model"));
    assertNull(next.getFilename("other"));
  }

  @Test
  public void knownFileIsAnsweredWithoutPrompt() throws Exception {
    FilenameManager fm = new FilenameManager();
    fm.addFileType("model", TXT);
    String existing = d_tmp.newFile("m.txt").getPath();
    fm.setFilename("model", existing);
    // An existing file is returned at once even though prompting is allowed.
    assertEquals(existing, fm.getFilename("model", FilenameManager.ALLOW_PROMPT, FilenameManager.OPEN_FILE));
    fm.setFilename("model", new File(d_tmp.getRoot(), "gone.txt").getPath());
    // A missing file gives null when prompting is off, and an unknown type gives null even when it
    // is on.
    assertNull(fm.getFilename("model", FilenameManager.NO_PROMPT, FilenameManager.SAVE_FILE));
    assertNull(fm.getFilename("unknown", FilenameManager.ALLOW_PROMPT, FilenameManager.OPEN_FILE));
  }

  @Test
  public void chooserOffersTheExtensionFilters() throws Exception {
    FilenameManager fm = new FilenameManager();
    // Arguments after the directory alternate extension and description; two pairs give a combined
    // filter first and selected, one filter per pair, and the accept-all filter last.
    guiFileChooser chooser = fm.getFileChooser("Open", (File) null, "txt", "Text", "csv", "Data");
    FileFilter[] filters = chooser.getChoosableFileFilters();
    assertEquals(4, filters.length);
    assertEquals("All Supported Types (*.txt, *.csv)", filters[0].getDescription());
    assertEquals("Text (*.txt)", filters[1].getDescription());
    assertEquals("Data (*.csv)", filters[2].getDescription());
    assertEquals(chooser.getAcceptAllFileFilter(), filters[3]);
    assertEquals(filters[0], chooser.getFileFilter());
    FileFilter all = filters[0];
    // Matching ignores case, and a directory is accepted whatever its name.
    assertTrue(all.accept(new File(d_tmp.getRoot(), "A.TXT")));
    assertTrue(all.accept(new File(d_tmp.getRoot(), "b.Csv")));
    assertTrue(all.accept(d_tmp.newFolder("folder.doc")));
    assertFalse(all.accept(new File(d_tmp.getRoot(), "c.doc")));

    // Two extensions with the same description share one filter, and no combined filter is added,
    // so only two filters remain.
    chooser = fm.getFileChooser("Save", (File) null, "txt", "Text", "text", "Text");
    filters = chooser.getChoosableFileFilters();
    assertEquals(2, filters.length);
    assertEquals("Text (*.txt, *.text)", chooser.getFileFilter().getDescription());
  }

  @Test
  public void pathHelpers() {
    // The result is relative to the first file's directory, e.g. from /a/b to /a/d/e.txt gives
    // "../d/e.txt"; a null base gives null.
    assertEquals("../d/e.txt", FilenameManager.getRelativeFilename("/a/b/c.txt", "/a/d/e.txt", true, true));
    assertEquals("e.txt", FilenameManager.getRelativeFilename("/a/b/c.txt", "/a/b/e.txt", true, true));
    assertEquals("c/d/e.txt", FilenameManager.getRelativeFilename("/a/b.txt", "/a/c/d/e.txt", true, true));
    assertNull(FilenameManager.getRelativeFilename(null, "/a", true, true));
    // Only the extension after the name's last dot changes, so the dot in the folder "a.b" stays;
    // a name with no extension gets one added.
    assertEquals("/a.b/c.csv", FilenameManager.changeExtension("/a.b/c.txt", "csv"));
    assertEquals("c.csv", FilenameManager.changeExtension("c", "csv"));
    // Splits at the last dot; a trailing dot stays with the base ("a." gives "a." and ""), and a
    // name with no dot gives an empty extension.
    assertArrayEquals(new String[] { "a.b", "c" }, FilenameManager.splitFilename("a.b.c"));
    assertArrayEquals(new String[] { "a.", "" }, FilenameManager.splitFilename("a."));
    assertArrayEquals(new String[] { "a", "" }, FilenameManager.splitFilename("a"));
    // ".." is resolved, so /a/x/.. counts as /a; whole path parts are compared, so /a/b is not an
    // ancestor of /a/bc.
    assertTrue(FilenameManager.isAncestor(new File("/a/x/.."), new File("/a/b/c")));
    assertFalse(FilenameManager.isAncestor(new File("/a/b/c"), new File("/a")));
    assertFalse(FilenameManager.isAncestor(new File("/a/b"), new File("/a/bc")));
  }
}
