package melvotra.io;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.gui.Application;

/**
 * Sets up java.util.logging for the program: more detail with -Dverbose or -Ddebug.
 */
public class TeciLogging {
  private static final Logger LOGGER = Logger.getLogger(TeciLogging.class.getName());

  public static void init() {
    final Level level = Application.isDebug() ? Level.FINEST
        : Application.isVerbose() ? Level.CONFIG : Level.INFO;
    final Logger root = Logger.getLogger("");
    root.setLevel(level);
    boolean hasConsole = false;
    for (Handler handler : root.getHandlers()) {
      handler.setLevel(level);
      hasConsole |= handler instanceof ConsoleHandler;
    }
    if (!hasConsole) {
      final ConsoleHandler console = new ConsoleHandler();
      console.setLevel(level);
      root.addHandler(console);
    }
  }

  /** This project has no native log: it says so and goes on with java.util.logging */
  public static void tryInitNative() {
    LOGGER.log(Level.INFO, "No native logging available.");
  }
}
