package melvotra.io;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.guiFileChooser;

//----------------------------------------------------------------------------
// FilenameManager
//	this class maintains MRUFileLists for each filetype in an application,
//  a set default file choosers for different file types, and other functions
//  helpful for file dialog maintianence
//----------------------------------------------------------------------------
public class FilenameManager
{
  // constants for getFilename
  public static final int OPEN_FILE = 0;
  public static final int SAVE_FILE = 1;

  /**
   * Modes for getFilename. FORCE_PROMPT always shows the dialog. ALLOW_PROMPT returns the newest
   * MRU file if it exists, otherwise prompts. NO_PROMPT never prompts and returns null when there
   * is no existing MRU file.
   */
  public static final int FORCE_PROMPT = 0;
  public static final int ALLOW_PROMPT = 1;
  public static final int NO_PROMPT = 2;


  // static data
  private Hashtable<String, Entry> d_fileTypes; // key -> Entry map
  private File d_defaultFolder;


  // dynamic data
  private guiFileChooser d_chooser;


  //----------------------------------------------------------------------------
  // default constructor
  //----------------------------------------------------------------------------
  public FilenameManager() {
    this(null);
  }

  //----------------------------------------------------------------------------
  // constructor specifying the default folder
  //----------------------------------------------------------------------------
  public FilenameManager(File defaultFolder) {
    d_fileTypes = new Hashtable<String, Entry>();
    d_defaultFolder = defaultFolder;
    d_chooser = null;
  }


  //----------------------------------------------------------------------------
  // getFileChooser - return a default file chooser set for this folder.
  //  This file chooser should be used to ensure that all file choosers
  //  maintain the same place in history
  //----------------------------------------------------------------------------
  public synchronized guiFileChooser getFileChooser() {
    // One chooser is created lazily and shared, so every dialog opens where the last one left off.
    if ( d_chooser == null ) {
      d_chooser = new guiFileChooser();
      if ( d_defaultFolder != null ) {
        d_chooser.setCurrentDirectory(d_defaultFolder);
      }
    }
    return d_chooser;
  }


  // allow caching of the file chooser to be reset
  public void setFileChooser() {
    // The next getFileChooser() call builds a new chooser at the default folder.
    d_chooser = null;
  }

  // convenience routine
  public guiFileChooser getFileChooser(String... filters) {
    return getFileChooser(null, filters);
  }

  public guiFileChooser getFileChooser(File initial_filename, String... filters) {
    return getFileChooser(null, initial_filename, filters);
  }

  //----------------------------------------------------------------------------
  // getFileChooser - return a default file chooser set for the given filetypes.
  //  the filters array contains pairs of "extension", "description"
  //----------------------------------------------------------------------------
  public guiFileChooser getFileChooser(String dialog_title, File initial_filename,
                                       String... filters) {
    // Only checked when assertions are enabled. Otherwise an odd length throws
    // ArrayIndexOutOfBoundsException at filters[i + 1].
    assert (filters.length % 2) == 0;

    // get the default chooser
    guiFileChooser chooser = getFileChooser();
    chooser.setDialogTitle(dialog_title);

    // always reset the chooser's filters
    chooser.resetChoosableFileFilters();
    ExampleFileFilter default_filter = null;

    // make a map of the filters and descriptions
    Map<String, List<String>> filter_map = new LinkedHashMap<String, List<String>>();
    for (int i = 0; i < filters.length; i += 2) {
      // get the extension and description
      String extension = filters[i];
      String description = filters[i + 1];

      // see if there is already a filter in map with this description
      List<String> extension_list = filter_map.get(description);
      if (extension_list == null) {
        extension_list = new ArrayList<String>(1);
        filter_map.put(description, extension_list);
      }
      extension_list.add(extension);
    }

    // if there is more than one filter,
    //	add a filter for all filetypes
    if (filter_map.size() > 1) {
      // get a list of all extensions
      String[] all_extensions = new String[filters.length/2];
      for (int i = 0; i < filters.length; i += 2) {
        all_extensions[i/2] = filters[i];
      }

      // create a filter for all file type
      ExampleFileFilter all_filetypes =
        new ExampleFileFilter(all_extensions, Intl.intl("All Supported Types"));
      // set the description size so the extension will be included
      //	if not too long
      all_filetypes.setExtensionListInDescription
        (all_extensions.length < 6);

      // set the filter
      chooser.addChoosableFileFilter(all_filetypes);
      // When added, the combined filter is preselected. Otherwise the first description's filter
      // is. With no pairs, default_filter stays null.
      default_filter = all_filetypes;
    }

    for (Map.Entry<String, List<String>> map_entry : filter_map.entrySet() ) {
      String description = map_entry.getKey();
      List<String> extensions = map_entry.getValue();

      // create a filter
      ExampleFileFilter filter =
        new ExampleFileFilter( extensions.toArray(new String[extensions.size()]),
                               description);
      // set the filter
      chooser.addChoosableFileFilter(filter);
      if ( default_filter == null ) {
        default_filter = filter;
      }
    }

    // allow the user to select 'all files'
    chooser.setAcceptAllFileFilterUsed(true);


    // set the default filter
    chooser.setFileFilter(default_filter);


    // set the selected filename
    if ( initial_filename == null ) {
      initial_filename = new File("");
    }
    // Because the chooser is shared, this replaces any selection left from an earlier dialog.
    chooser.setSelectedFile(initial_filename);

    return chooser;
  }

  //----------------------------------------------------------------------------
  //    convenience routines for getting filenames. the pairs is a set of
  //  extension-description pairs
  //----------------------------------------------------------------------------

  public File getOpenFile(Component parent, String... pairs) {
    return getOpenFile(parent, null, null, pairs);
  }

  public File getOpenFile(Component parent, File source, String... pairs) {
    return getOpenFile(parent, null, source, pairs);
  }

  public File getOpenFile(Component parent, String dialog_title, File source,
                          String... pairs) {
    guiFileChooser chooser = getFileChooser(dialog_title, source, pairs);
    // Cancel, close or error all return null.
    if ( chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION ) {
      return null;
    } else {
      return chooser.getSelectedFile();
    }
  }


  public File getSaveFile(Component parent, String... pairs) {
    return getSaveFile(parent, null, null, pairs);
  }

  public File getSaveFile(Component parent, File source, String... pairs) {
    return getSaveFile(parent, null, source, pairs);
  }


  public File getSaveFile(Component parent, String dialog_title, File current_file,
                          String... pairs) {
    guiFileChooser chooser = getFileChooser(dialog_title, current_file, pairs);
    if ( chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION ) {
      return null;
    } else {
      return chooser.getSelectedFile();
    }
  }



  //----------------------------------------------------------------------------
  //    changeExtension
  //  replaces the extension on filename (the charecters after the last '.')
  //  with newExtension
  //----------------------------------------------------------------------------
  public static String changeExtension(String filename,
                                       String newExtension) {
    // find the last dot in the filename
    int dotPos = filename.lastIndexOf('.');
    // replace the extension
    String newFilename;
    // Requiring dotPos > 0 means a leading dot is not an extension: ".profile" becomes
    // ".profile.xml", while "a.b.txt" becomes "a.b.xml".
    if (dotPos > 0) {
      // there's an extension
      newFilename = filename.substring(0,dotPos) +
        "." +newExtension;
    } else {
      // there's no extension, append the new extension
      newFilename = filename +
        "." +newExtension;
    }
    return newFilename;
  }


  //----------------------------------------------------------------------------
  //    isAncestor
  //  returns true if 'ancestor' is an ancestor of 'child' on the filesystem
  //  calls getParent on 'child' and looks up the tree to see if ancestor
  //  is an ancestor.  returns false if ancestor is not found all the way
  //  up the tree.
  //----------------------------------------------------------------------------
  public static boolean isAncestor(File ancestor, File child) {
    // The search starts at the parent, so a file is never its own ancestor. The comparison uses
    // equal(), which compares canonical paths when they can be resolved.
    File parent_folder = child.getParentFile();
    while (parent_folder != null) {
      if ( equal(ancestor, parent_folder) ) {
        return true;
      }
      parent_folder = parent_folder.getParentFile();
    }
    return false;
  }


  //----------------------------------------------------------------------------
  //    getRelativeFilename
  //  returns a filename that is relative FROM from_file TO to_file
  //----------------------------------------------------------------------------
  public static String getRelativeFilename(File from_file, File to_file,
                                           boolean is_path_absolute,
                                           boolean is_to_file_a_file) {
    return getRelativeFilename
      (from_file.getAbsolutePath(), to_file.getAbsolutePath(),
       is_path_absolute, is_to_file_a_file);
  }


  /**
   * Returns null if either name is null. Example: from "/a/b/c.txt" (is_path_absolute true, so the
   * start folder is /a/b) to "/a/d/e.txt" as a file. to_path is [/, /a, /a/d]. /a/b is absent, so
   * one "../" is added. /a matches index 1, so the result is "../d/e.txt". Up-steps always use
   * '/', down-steps use File.separator.
   */
  public static String getRelativeFilename(String from_filename,
                                           String to_filename,
                                           boolean is_path_absolute,
                                           boolean is_to_file_a_file) {

    // check for illegal arguments
    if (from_filename == null || to_filename == null) {
      // this method requires 2 valid filenames
      return null;
    }

    // get the filenames as files
    File to_file = new File(to_filename);
    File from_file = new File(from_filename);

    // get the file separator for the system
    String fileSeparator = File.separator;

    // build the relative filename
    String relativeFilename = "";

    // get a list of the directory for the to_filename
    ArrayList<File> to_path = getPathList(to_file, is_to_file_a_file);

    // find the index of the relative start
    // find the from_filename listed in the to_filename, this will be the
    // initial index
    int relative_start_index = 0;

    // walk up the folders of the from_filename
    File from_folder = is_path_absolute ? from_file.getParentFile() : from_file;
    while (from_folder != null) {
      // indexOf uses File.equals, which compares pathnames lexically without resolving "..". This
      // is why the File overload passes absolute paths.
      int from_index = to_path.indexOf(from_folder);
      if ( from_index >= 0 ) {
        relative_start_index = from_index;
        break;
      }
      // generate a the relative path, up the 'from' filepath
      from_folder = from_folder.getParentFile();
      relativeFilename += "../";
    }

    // move up the stack one step, that's where the separator lies
    relative_start_index++;

    // add the minimum path needed to get to the to_filename
    for (int i = relative_start_index; i < to_path.size(); i++) {
      File to_element = to_path.get(i);
      relativeFilename += to_element.getName() + fileSeparator;
    }

    // tack on the filename
    if ( is_to_file_a_file ) {
      relativeFilename += to_file.getName();
    }

    return relativeFilename;
  }

  public static String [] splitFilename(String filename) {
    int extension_start = filename.lastIndexOf(".");
    // With no dot, or a dot as the last character, the extension is "". "archive.tar.gz" splits
    // into {"archive.tar","gz"}, and ".bashrc" into {"","bashrc"}.
    if ( extension_start < 0 || extension_start >= filename.length()-1 ) {
      return new String[] {
        filename, "" };
    } else {
      return new String[] {
        filename.substring(0, extension_start), filename.substring(extension_start + 1) };

    }
  }

  public static String getExtension(String filename) {
    return splitFilename(filename)[1];
  }



  //----------------------------------------------------------------------------
  //    asDirectory
  //  given a file name, return it if it's a directory, otherwise return the
  //  parent folder
  //----------------------------------------------------------------------------
  private static File asDirectory(File file) {
    // isDirectory() checks the filesystem, so a path that does not exist yet is treated as a file
    // and its parent is returned.
    return ( file.isDirectory() ? file : file.getParentFile() );
  }

  //----------------------------------------------------------------------------
  //    getPathList
  //  get a list of the directories that start at the root of 'filename' and
  //  are accessable to every filename below it in the list.
  //    if is_a_file == true, filename doesn't specify a directory, so remove
  //  the last entry so it doesn't show up in the list.
  //----------------------------------------------------------------------------
  private static ArrayList<File> getPathList(File file, boolean is_a_file) {
    // the list of path elements
    ArrayList<File> path_list = new ArrayList<File>();

    // if it's a file, get the directory of the filename
    if ( is_a_file ) {
      file = file.getParentFile();
    }

    // add each name as a parent until the root is reached
    while (file != null) {
      // Inserting at the front keeps the root first. For example, "/a/d/e.txt" as a file gives [/,
      // /a, /a/d].
      path_list.add(0,file);
      file = file.getParentFile();
    }
    return path_list;
  }


  //----------------------------------------------------------------------------
  //    addFileType
  //----------------------------------------------------------------------------
  public void addFileType(String filetype_key, FileFilter filter) {
    addFileType(filetype_key, filter, new String() );
  }


  public void addFileType(String filetype_key, FileFilter filter,
                          String default_filename) {
    // create an mru file list
    MRUFileList filelist = new MRUFileList();
    // The prefix includes the key, so types that share one Properties object in load/store get
    // distinct prefixes.
    filelist.setEntryPrefix(filetype_key + " MRU Entry #");

    // set the default filename
    filelist.usedFile(default_filename);

    // add the FileType entry
    d_fileTypes.put(filetype_key, new Entry(filter, filelist) );
  }


  //----------------------------------------------------------------------------
  //  setFilename - add the filename on top of the list
  //----------------------------------------------------------------------------
  public void setFilename(String filetype, String filename) {
    // get the entry
    Entry entry = d_fileTypes.get(filetype);
    // Unknown filetypes are silently ignored.
    if ( entry != null ) {
      // add filename as MRU
      entry.i_filelist.usedFile(filename);
    }
  }

  public String getFilename(String filetype) {
    // get the entry
    Entry entry = d_fileTypes.get(filetype);
    if ( entry != null && entry.i_filelist.getNumEntries() > 0 ) {
      // return the first entry in the file stack (the MRU entry)
      return entry.i_filelist.getFilename(0);
    }
    // return null
    return null;
  }

  //----------------------------------------------------------------------------
  //  getFilename - get a filename for the current filetype
  //----------------------------------------------------------------------------
  public String getFilename
    (String filetype,
     // said filetype should be prompted for filename? (override)
     int prompt,
     // is the file is being open or saved ?
     int open_or_save) {
    // get the entry for the filetype
    Entry entry = d_fileTypes.get(filetype);
    File sfile = new File("");

    if (entry == null) {
      // guess this fileType has never been used
      return null;
    }


    // is there a used filename?
    if ( entry.i_filelist.getNumEntries() > 0 ) {
      // get the first entry in the filename stack
      sfile = new File(entry.i_filelist.getFilename(0));

      // if the file specified exists and the user didn't override, return it
      if ( sfile.exists() ) {
        // FORCE_PROMPT falls through to the dialog, with the existing MRU file preselected.
        if ( prompt == FORCE_PROMPT ) {
        } else {
          return sfile.getPath();
        }
      }
    }

    // if user wants to use only old filenames, return null
    if (prompt == NO_PROMPT) {
      return null;
    }

    // prompt the user to find a file
    guiFileChooser chooser = getFileChooser();
    // set the filter on the filechooser
    chooser.resetChoosableFileFilters();
    chooser.addChoosableFileFilter(entry.i_filter);
    System.out.println( "\ngetFilename: " + Integer.toString(chooser.getDialogType() )
                        + "   " + chooser.getDialogTitle() );

    // set the selected file
    if (sfile.exists()) {
      chooser.setSelectedFile(sfile);
    }

    int returnVal;

    // show the dialog box, check what kind of box we're opening
    if ( open_or_save == OPEN_FILE ) {
      returnVal = chooser.showOpenDialog(Application.getApp().getMainFrame() );
    } else {
      returnVal = chooser.showSaveDialog(Application.getApp().getMainFrame() );
    }

    // test the value of the returnVal
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      // add the filepath to the file stack
      entry.i_filelist.usedFile(chooser.getFilename());
      return chooser.getFilename();
    }

    // guess the user didn't choose anything
    return null;
  }

  //----------------------------------------------------------------------------
  //    load
  // load the mru filenames from the properties
  //----------------------------------------------------------------------------
  public void load(Properties p) {
    // Only types already added are loaded, so addFileType must run before load for its MRU entries
    // to be read.
    Entry[] entries = d_fileTypes.values().toArray(new Entry[0]);
    for (int i = 0; i < entries.length; i++) {
      Entry entry = entries[i];
      entry.i_filelist.load(p);
    }
  }

  //----------------------------------------------------------------------------
  //    store
  // store the mru filenames in the properties
  //----------------------------------------------------------------------------
  public void store(Properties p) {
    Entry[] entries = d_fileTypes.values().toArray(new Entry[0]);
    for (int i = 0; i < entries.length; i++) {
      Entry entry = entries[i];
      entry.i_filelist.store(p);
    }
  }

  //----------------------------------------------------------------------------
  // equal
  //----------------------------------------------------------------------------
  public static boolean equal(File file, File another_file) {
    // Canonical form resolves ".." and links before comparing. If either call throws, the
    // comparison continues with whatever forms were obtained, which may be one canonical and one
    // as given.
    try {
      file = file.getCanonicalFile();
      another_file = another_file.getCanonicalFile();
    } catch (IOException ex) {
      // proceed with whatever we have
    }
    return file.equals(another_file);
  }

  //----------------------------------------------------------------------------
  // class Entry
  //  store FileFilter for use with JFileChooser along with the MRUFileList
  //----------------------------------------------------------------------------
  private class Entry
  {
    public FileFilter i_filter;
    public MRUFileList i_filelist;

    Entry(FileFilter filter, MRUFileList filelist) {
      i_filter = filter;
      i_filelist = filelist;
    }
  }

}
