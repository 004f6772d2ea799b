package melvotra.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;
import melvotra.io.FilenameManager;
import melvotra.util.BoundedStack;
import melvotra.util.Win32Native;

/**
 * Uncaught-exception handler that filters out known harmless runtime faults, writes a crash log,
 * shows a report dialog (or sends the report automatically), and then exits the process. install()
 * must run before any report, because report() and writeLog() read the static settings it sets.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler
{
    /**
     * Maximum number of actions stored in the action history log.
     */
    public final static int MAX_ACTIONLOG_SIZE = 20;

    private static final String ENCODING = "UTF-8";

    private CrashCatcherDlg d_mainDlg;

    private static String s_appName;
    private static String s_version;
    private static ICrashHandler s_handler;
    private static String s_supportAddr;
    /**
     * Shared by all threads. Every push and every read synchronizes on this object.
     */
    private static BoundedStack<ActionLogEntry> s_actionLog = new BoundedStack<ActionLogEntry>(MAX_ACTIONLOG_SIZE);

    public static final int OPT_AWT = 1;
    public static final int OPT_ALL_THREADS = 2;

    public static void install(String appName, String version, ICrashHandler handler)
    {
        // The default catches only exceptions thrown on the event dispatch thread.
        install(appName, version, handler, OPT_AWT);
    }

    /**
     * OPT_ALL_THREADS takes precedence over OPT_AWT: with both set, only the default handler is
     * installed. With options 0, neither branch runs and only the listed threads get a handler.
     */
    public static void install(String appName, String version, ICrashHandler handler, int options, Thread... threads)
    {
        s_appName = appName;
        s_version = version;
        s_handler = handler;
        s_supportAddr = "support@crashreports.example";

        // Process options and set as default handler if necessary
        if (test(options, OPT_AWT) && test(options, OPT_ALL_THREADS) == false)
        {
            // Queued so that the handler is set on the event dispatch thread itself, whichever
            // thread calls install().
            SwingUtilities.invokeLater(() -> {
                CrashCatcher catcher = new CrashCatcher();
                Thread.currentThread().setUncaughtExceptionHandler(catcher);
            });
        }
        else if (test(options, OPT_ALL_THREADS))
        {
            // Becomes the fallback for every thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(new CrashCatcher());
        }

        // install on the listed threads
        if (threads.length > 0)
        {
            // One instance is shared by all listed threads. It is separate from the instances
            // above, so synchronized methods do not serialize across them.
            CrashCatcher catcher = new CrashCatcher();
            for (Thread thread : threads)
                thread.setUncaughtExceptionHandler(catcher);
        }
    }

    private static boolean test(int opt, int flag)
    {
        // True only when every bit of flag is set in opt.
        return ((opt & flag) == flag);
    }

    public static void logAction(String action)
    {
        // Uses the same monitor as the dialog's readers, so a push never interleaves with a
        // listing.
        synchronized (s_actionLog)
        {
            s_actionLog.push(new ActionLogEntry(action));
        }
    }

    @Override
    public synchronized void uncaughtException(final Thread t, final Throwable e)
    {
        // Ignored exceptions return without exiting. The thread that threw ends, but the
        // application keeps running.
        if (canSafelyIgnoreException(e))
            return;

        // force on EDT
        if (EventQueue.isDispatchThread() == false)
        {
            // The dialog is Swing, so handling moves to the event dispatch thread. This call
            // releases the lock at once, and the queued call takes it again.
            EventQueue.invokeLater(() -> uncaughtException(t, e));
            return;
        }

        // at this point we know the exception isn't ignorable and should be
        // reported to the user
        String msg = String.format(Intl.intl("%s has encountered an unknown error and must shut down."), s_appName);
        Application app = Application.getApp();
        JFrame parent = null;

        // in the case of a big problem shutting down the application we still
        // want to create the report dialog
        try
        {
            // Getting the main frame may itself fail while the application is breaking down. The
            // dialog then opens with no owner.
            if (app != null)
                parent = app.getMainFrame();
        }
        catch (Throwable ee)
        {
            ee.printStackTrace();
        }

        // report() blocks on the modal dialog, so the exit happens only after the user closes it,
        // or after the automatic send.
        report(parent, msg, t, e);
        System.exit(0);
    }

    /**
     * Check whether or not the given exception can be safely ignored. This is
     * normally the case with known problem sinkholes such as known defects in
     * Oracle's Java runtime. Any exception that gets filtered here would
     * normally be caught by the CrashCatcher and report to the user, and shut
     * down the application. So error reports are not generated for these known
     * problems.
     * <p>
     * Ignored exceptions will be written to {@link System#out} or
     * {@link System#err}
     * 
     * @param e
     *        to test
     * @return {@code true} if the exception can be caught and ignored,
     *         {@code false} if it must be reported to the user
     */
    public static boolean canSafelyIgnoreException(Throwable e)
    {
        StackTraceElement[] trace = e.getStackTrace();
        // idx0..idx4 carry each match position forward, so each later frame is searched for only
        // from the earlier one onward. idx4 is reused for the last three lookups.
        int idx0, idx1, idx2, idx3, idx4;

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Java Bug: 6561072 http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072
        if (trace.length > 3 &&
                trace[0].getClassName().equals("javax.swing.JComponent") &&
                trace[0].getMethodName().equals("repaint") &&
                trace[1].getClassName().equals("sun.swing.FilePane$2") &&
                trace[1].getMethodName().equals("repaintListSelection") &&
                trace[2].getClassName().equals("sun.swing.FilePane$2") &&
                trace[2].getMethodName().equals("repaintSelection") &&
                trace[3].getClassName().equals("sun.swing.FilePane$2") &&
                (trace[3].getMethodName().equals("focusLost") ||
                 trace[3].getMethodName().equals("focusGained")))
        {
            System.out.println("Non fatal NPE: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072");
            System.out.println("trace[3]: " + trace[3].getClassName() + trace[3].getMethodName());
            return true;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Java Bug: occurs when tab switches immediately follow text component activate/deactivate
        if (e instanceof IllegalComponentStateException &&
                "component must be showing on the screen to determine its location".equals(e.getMessage()) &&
                (idx0 = indexOf(trace, 0, "java.awt.Component.getLocationOnScreen_NoTreeLock")) != -1 &&
                (idx1 = indexOf(trace, idx0, "java.awt.Component.getLocationOnScreen")) != -1 &&
                (idx2 = indexOf(trace, idx1, "javax.swing.text.JTextComponent$InputMethodRequestsHandler.getTextLocation")) != -1 &&
                (idx3 = indexOf(trace, idx2, "sun.awt.im.InputMethodContext.getTextLocation")) != -1 &&
                (idx4 = indexOf(trace, idx3, "sun.awt.windows.WInputMethod$1.run")) != -1 &&
                (idx4 = indexOf(trace, idx4, "java.awt.event.InvocationEvent.dispatch")) != -1 &&
                (idx4 = indexOf(trace, idx4, "java.awt.EventDispatchThread.run")) != -1 &&
                idx4 == trace.length - 1)
        {
            // Reached only when the frames appear in the listed order and the event dispatch run
            // frame is the very last one. Matching is by prefix and each search starts at the
            // previous index, so idx1 may land on the same _NoTreeLock frame as idx0.
            System.err.println("Non fatal Exception -- occurs when tab switch follows text component deactivate/reactivate");
            System.err.println(e.getClass() + ": " + e.getMessage());
            return true;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Java Bug: HTHEME is null can occur when the user changes their windows theme
        if (e instanceof InternalError &&
                "HTHEME is null".equals(e.getMessage()) &&
                (idx0 = indexOf(trace, 0, "sun.awt.windows.ThemeReader.paintBackground")) != -1)
        {
            // Only the message and one paint frame anywhere in the trace are required here.
            System.err.println("Non fatal Error -- can occur when changing Windows themes while the application is open");
            System.err.println(e.getClass() + ": " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns the first index at or after startIdx whose "class.method" starts with tmpl, or -1.
     * Prefix matching means "X.get" also matches "X.getFoo". A startIdx past the end gives -1. Any
     * exception during the scan is printed and also gives -1.
     */
    public static int indexOf(StackTraceElement[] trace, int startIdx, String tmpl)
    {
        try
        {
            for (int i = startIdx; i < trace.length; ++i)
            {
                if ((trace[i].getClassName() + "." + trace[i].getMethodName()).startsWith(tmpl))
                    return i;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Create an error report dialog to gather user feedback
     * 
     * @param parent
     *        to display the dialog on
     * @param msg
     *        to show to the user
     * @param t
     *        that errored (may be null)
     * @param e
     *        to report
     */
    public synchronized void report(Window parent, String msg, Thread t, Throwable e)
    {
        // Lines of the form "Label: path" are later shown by the dialog as file links. The handler
        // may add its own lines.
        List<String> extra = new ArrayList<String>();

        // write a log file and present it's location to the user
        File logFile = writeLog(e);
        // writeLog returns null on any failure, and the report then carries no log line.
        if (logFile != null)
            extra.add(Intl.intl("Log File") + ": " + logFile.getAbsolutePath());

        // let the handler clean up
        Application app = Application.getApp();
        // s_handler must have been set by install(). It may add entries to extra before the dialog
        // reads them.
        s_handler.cleanup(app, extra);

        // present our exception stack to system err as well
        printStack(e, System.err);

        // apply the system proxy settings so the report can be sent
        try
        {
            // A proxy failure is only printed. Sending is still attempted.
            Win32Native.setJVMDefaultProxyProps(Win32Native.getProxyConfig());
        }
        catch (Throwable e2)
        {
            e2.printStackTrace();
        }

        // when in auto mode skip the dialog and report it straight away
        if (System.getProperty("autoreport") != null)
        {
            // Any value of the autoreport property, even an empty one, selects this path. The
            // empty reply address is not null, so the post still carries an empty from field.
            try
            {
                sendReport(buildReport(e), "", "Generated with -Dautoreport");
            }
            catch (Throwable cause)
            {
                System.out.println("Problem sending error report.");
                cause.printStackTrace();
            }
        }
        else
        {
            // e must be non-null here, since buildReport calls printStackTrace on it.
            d_mainDlg = new CrashCatcherDlg(parent, msg, extra, buildReport(e));
            d_mainDlg.doModal();
        }
    }

    /**
     * Walks the cause chain, printing each throwable's full trace in turn. A null e prints
     * nothing.
     */
    private void printStack(Throwable e, PrintStream ps)
    {
        if (e != null)
        {
            e.printStackTrace(ps);
            printStack(e.getCause(), ps);
        }
    }

    private void printStack(Throwable e, PrintWriter pw)
    {
        if (e != null)
        {
            e.printStackTrace(pw);
            printStack(e.getCause(), pw);
        }
    }

    private void writeHeader(PrintWriter pw)
    {
        // The fixed US locale keeps the header format the same on every machine.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
        String datestr = dateFormat.format(new Date());
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String ver = System.getProperty("java.version");

        pw.printf("%s Version: %s%n", s_appName, s_version);
        pw.printf("Date: %s%n", datestr);
        pw.printf("Operating System: %s (%s)%n", os, arch);
        pw.printf("Java Version: %s%n", ver);
    }

    /**
     * Write information about the exception into a log file.
     * 
     * @param e
     *        to add to the log
     * @return the log file if one could be opened, or {@code null}
     */
    private File writeLog(Throwable e)
    {
        try
        {
            // create or open the log file
            String name = String.format("%s_crash", s_appName.toLowerCase());
            // The log goes in the handler's directory, or in the application's default log
            // directory when the handler returns null.
            String dir = s_handler.getLogFileDir();
            if (dir == null)
                dir = OutputLog.getDefaultLogDir(s_appName);

            // The base name is the lower-cased application name plus "_crash", e.g. "foo_crash"
            // for "Foo".
            File logFile = OutputLog.createLogFile(dir, name, ".log");

            // Parent folders are created first, because opening a PrintWriter on a file in a
            // missing directory fails.
            if (logFile.getParentFile() != null)
                logFile.getParentFile().mkdirs();

            PrintWriter pw = new PrintWriter(logFile);
            writeHeader(pw);
            pw.println();
            printStack(e, pw);
            pw.close();
            return logFile;
        }
        catch (Throwable cause)
        {
            // Any failure, including a null application name, ends here and yields null rather
            // than stopping the crash report.
            cause.printStackTrace();
        }

        return null;
    }

    private String buildReport(Throwable e)
    {
        // build the report string
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        writeHeader(writer);
        writer.println();
        writer.println("Stack Trace: ");
        // Only e's own printStackTrace is used, which prints its "Caused by" chain itself. Unlike
        // the log, the cause chain is not walked separately.
        e.printStackTrace(writer);
        return buffer.toString();
    }

    /**
     * Divide a string formatted as Label: Path into a label and a path array. If
     * the string cannot be parsed properly both entries are empty strings.
     * 
     * @param line
     *        string to split
     * @return string array containing (label, path)
     */
    private static String[] splitFileAndLbl(String line)
    {
        // Splits at the first colon, so "Log File: C:\logs\a.log" gives ("Log File",
        // "C:\logs\a.log"). A line with no colon, or one that begins or ends with it, yields two
        // empty strings.
        int delim = line.indexOf(':');
        if (delim == -1 || delim == 0 || delim == line.length() - 1)
            return new String[] { "", "" };

        String lbl = line.substring(0, delim).trim();
        String path = line.substring(delim + 1).trim();

        // Catches a label or path that is blank only after trimming, e.g. "  : x".
        if (lbl.isEmpty() || path.isEmpty())
            return new String[] { "", "" };

        return new String[] { lbl, path };
    }

    /**
     * Posts a bug report to the report server. The error report is truncated
     * to 60000 bytes and the comments to 20000 bytes. The caller is
     * responsible for NULL checks of the report and comments.
     * 
     * @param msg
     *        stack trace or other error report
     * @param replyTo
     *        email address or {@code null}
     * @param comments
     *        user supplied comments
     * @throws Throwable
     *         if anything goes wrong
     */
    public static void sendReport(String msg, String replyTo, String comments) throws Throwable
    {
        // truncate the report and the comments by their UTF-8 size
        byte[] msgBytes = msg.getBytes(ENCODING);
        // Sizes are counted in UTF-8 bytes, e.g. a 70000-byte report is cut to its first 60000
        // bytes.
        byte[] msgData = Arrays.copyOfRange(msgBytes, 0, msgBytes.length > 60000 ? 60000 : msgBytes.length);
        byte[] commentBytes = comments.getBytes(ENCODING);
        byte[] commentData = Arrays.copyOfRange(commentBytes, 0, commentBytes.length > 20000 ? 20000 : commentBytes.length);

        // encode the data in the url
        String data = URLEncoder.encode("to", ENCODING) + "=" + URLEncoder.encode(s_supportAddr, ENCODING);
        // s_appName must be non-null here, since URLEncoder rejects null.
        data += "&" + URLEncoder.encode("appname", ENCODING) + "=" + URLEncoder.encode(s_appName, ENCODING);
        data += "&" + URLEncoder.encode("msg", ENCODING) + "=" + URLEncoder.encode(new String(msgData, ENCODING), ENCODING);
        data += "&" + URLEncoder.encode("comment", ENCODING) + "=" + URLEncoder.encode(new String(commentData, ENCODING), ENCODING);

        // add the from address if present
        if (replyTo != null)
            data += "&" + URLEncoder.encode("from", ENCODING) + "=" + URLEncoder.encode(replyTo, ENCODING);

        // Send data
        URL url = new URL("http://www.crashreports.example/customer/tools/bug_report.php");
        URLConnection conn = url.openConnection();
        // For an HTTP URL, enabling output makes the request a POST with the form data as its
        // body.
        conn.setDoOutput(true);
        // The body holds only URL-encoded ASCII, so the writer's default charset does not alter
        // it.
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(data);
        wr.flush();

        // Get the response (for debugging only)
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        // Reading the response completes the exchange. An HTTP error status surfaces as an
        // IOException from getInputStream and reaches the caller.
        String line;
        while ((line = rd.readLine()) != null)
            System.out.println(line);

        wr.close();
        rd.close();
    }

    /**
     * A white banner panel showing an icon and a bold title.
     */
    private static class TopBanner extends guiPanel
    {
        private String d_title;
        private Icon d_icon;

        public TopBanner()
        {
            // Fixed at 460 by 50 pixels, so the layout can neither stretch nor shrink the banner.
            setOpaque(true);
            setBackground(Color.WHITE);
            setMinimumSize(new Dimension(460, 50));
            setPreferredSize(new Dimension(460, 50));
            setMaximumSize(new Dimension(460, 50));

            d_title = null;
            d_icon = null;
        }

        /**
         * Set the title string to show in the banner
         * 
         * @param title
         *        to show in the banner
         */
        public void setTitle(String title)
        {
            d_title = title;
        }

        /**
         * Set the icon to show in the banner
         * 
         * @param icon
         *        to show in the banner
         */
        public void setIcon(Icon icon)
        {
            d_icon = icon;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;

            // draw the icon
            if (d_icon != null)
            {
                int iconWidth = d_icon.getIconWidth();
                int iconHeight = d_icon.getIconHeight();
                // Centers the icon vertically and leaves a left margin of half its width, e.g. a
                // 32-pixel icon in the 50-pixel banner is drawn at (16, 9).
                int yy = (getHeight() - iconHeight) / 2;
                int xx = iconWidth / 2;
                d_icon.paintIcon(this, g2, xx, yy);
            }

            // grab the font metrics
            g2.setFont(getFont());
            Rectangle2D bounds = g2.getFontMetrics().getStringBounds("M", g2);

            // draw a title for the content
            g2.setColor(Color.BLACK);
            // The title starts two "M" widths past the icon's right edge at 1.5 icon widths, e.g.
            // an M width of 10 and a 32-pixel icon give x = 20 + 48 = 68.
            int x = (int) (bounds.getWidth() * 2 + (d_icon != null ? d_icon.getIconWidth() : 0) * 1.5);
            // The cast applies before the multiply, e.g. a height of 15.6 gives 15 * 5 / 2 = 37.
            int y = (int) bounds.getHeight() * 5 / 2;
            g2.setFont(getFont().deriveFont(Font.BOLD));
            // d_title must be non-null before painting, since drawString rejects null.
            g2.drawString(d_title, x, y);
        }
    }

    /**
     * The main window for the CrashCatcher.
     */
    public class CrashCatcherDlg extends JDialog
    {
        public static final int OK = 1;

        public static final int CANCEL = 8;

        private final Window d_owner;

        private JButton d_reportBtn;

        private JButton d_cancelBtn;

        private String d_comments;

        private String d_replyAddr;

        private String d_report;

        private final JTextArea d_commentBox;

        private final guiTextField d_replyTextField;

        private final guiCheckBox d_includeActionHistory;

        private int d_status;

        public CrashCatcherDlg(Window owner, String errorMessage, List<String> extraInfo, String errorString)
        {
            super(owner, String.format(Intl.intl("%s Error"), s_appName));
            setResizable(true);
            d_owner = owner;
            d_report = errorString;
            // -1 is never returned, because doModal resets the status to CANCEL before showing the
            // dialog.
            d_status = -1;

            Container cp = getContentPane();
            cp.setLayout(new GridBagLayout());

            // create a banner to display the title
            TopBanner banner = new TopBanner();
            banner.setTitle(errorMessage);
            banner.setIcon(UIManager.getIcon("OptionPane.errorIcon"));

            // create controls
            d_reportBtn = new JButton(Intl.intl("Send Error Report"));
            d_cancelBtn = new JButton(Intl.intl("Don't Send"));
            d_commentBox = new JTextArea();
            d_commentBox.setLineWrap(true);
            d_commentBox.setWrapStyleWord(true);
            d_commentBox.setRows(5);
            JScrollPane scroller = new JScrollPane(d_commentBox);

            // buttons stay disabled until a comment has been entered
            d_reportBtn.setEnabled(false);
            d_cancelBtn.setEnabled(false);
            d_commentBox.getDocument().addDocumentListener(new DocumentListener()
            {
                private void update()
                {
                    String txt = d_commentBox.getText();
                    // Both buttons need non-blank text, so a whitespace-only comment keeps them
                    // disabled.
                    boolean enable = txt != null && txt.trim().isEmpty() == false;
                    d_reportBtn.setEnabled(enable);
                    d_cancelBtn.setEnabled(enable);
                }

                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    update();
                }

                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    update();
                }

                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    update();
                }
            });

            // reply text field
            d_replyTextField = new guiTextField();
            // Checked by default. When the action log is empty, the box is never added to the
            // layout but stays selected. The formatted history is then empty, so nothing is added.
            d_includeActionHistory = new guiCheckBox(Intl.intl("Include action history"), true);

            // html link to show the report
            HTMLBtn htmlBtn = new HTMLBtn(Intl.intl("click here."));
            htmlBtn.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The preview shows the reply address, comment, action history and stack
                    // report in one text, each block followed by a blank line.
                    StringBuffer buffer = new StringBuffer();
                    String comment = d_commentBox.getText();
                    String replyTo = d_replyTextField.getText();

                    if (replyTo.isEmpty() == false)
                        buffer.append(Intl.intl("Reply Address: ") + replyTo + "\n\n");

                    // get the user comments
                    if (comment.isEmpty() == false)
                        buffer.append(Intl.intl("User Comment: ") + comment + "\n\n");

                    String actions = d_includeActionHistory.isSelected() ? formatActionLog() : "";

                    // if there is an action history then make a separate
                    // section for it
                    if (actions.isEmpty() == false)
                    {
                        buffer.append(actions);
                        buffer.append("\n\n");
                    }

                    buffer.append(d_report);

                    // display the report
                    ShowErrorReportDlg reportDlg = new ShowErrorReportDlg(d_owner, buffer.toString());
                    reportDlg.doModal();
                }
            });

            // button panel
            guiPanel btnPanel = new guiPanel();
            GridBagHelper bh = new GridBagHelper(btnPanel);
            bh.addRow(d_reportBtn, d_cancelBtn);

            // main dialog panel
            guiPanel panel = new guiPanel();
            bh = new GridBagHelper(panel);

            // display all the error/extra information
            boolean hasHyperlink = false;
            for (String line : extraInfo)
            {
                // Reset for each line so that a link on one line does not suppress the plain text
                // of the next.
                hasHyperlink = false;
                String[] parts = splitFileAndLbl(line);
                if (parts[0].isEmpty() == false && parts[1].isEmpty() == false)
                {
                    String lbl = parts[0] + ":";
                    String filename = parts[1];
                    File file = new File(filename);

                    // manage hyperlinks 
                    if (file.isFile() && file.getParentFile() != null)
                    {
                        // Only existing regular files that have a parent folder become links.
                        HTMLBtn hyperlink = new HTMLBtn(file.getName());
                        hyperlink.setToolTipText(file.getAbsolutePath());
                        String ext = FilenameManager.splitFilename(file.getName())[1];
                        // Text, HTML, PDF and log files open directly. Any other file opens its
                        // containing folder instead.
                        final File fileToOpen = ext.equalsIgnoreCase("txt") ||
                                ext.equalsIgnoreCase("htm") ||
                                ext.equalsIgnoreCase("pdf") ||
                                ext.equalsIgnoreCase("html") ||
                                ext.equalsIgnoreCase("log") ? file : file.getParentFile();

                        hyperlink.addActionListener(event -> openFile(fileToOpen));

                        bh.addRow(lbl, hyperlink, 1.0, 0);
                        hasHyperlink = true;
                    }
                }

                // Lines that did not parse, or that name no such file, are shown as plain text.
                if (hasHyperlink == false)
                    bh.addRow(line, 0);
            }

            // spacer
            bh.addRowSpace(2);

            bh.addRow(Intl.intl("Enter your email and describe what you were doing at the time of the crash."), 0);
            bh.addRow(scroller, new double[] { 1, 1 }, new int[] { 0, 1 });

            synchronized (s_actionLog)
            {
                // The checkbox is offered only when at least one action was logged.
                if (s_actionLog.size() > 0)
                {
                    // optional checkbox to include actions when reporting 
                    bh.addRow(d_includeActionHistory, 0);
                }
            }

            bh.addRowSpace(2);

            bh.addRowSpace(2);
            bh.addRow(Intl.intl("To see what data this error report contains, "), 5, htmlBtn, 1.0, 0);

            // insert the main panel and a button panel into the dialog
            guiPanel insertionPanel = new guiPanel();
            GridBagHelper ih = new GridBagHelper(insertionPanel, true);
            ih.addRow(panel, new double[] { 1, 1 });
            ih.addRowSpace(2);
            ih.addRow(btnPanel, GridBagHelper.Anchor.RIGHT);

            // add the top banner followed by the panel containing the
            // information and buttons
            GridBagHelper gbh = new GridBagHelper(cp);
            gbh.addFilledRow(banner);
            gbh.pushSpacing(0, 0);
            gbh.addFilledRow(new guiSeparator());
            gbh.popSpacing();
            gbh.addRow(insertionPanel, new double[] { 1, 1 });

            // send the report when the report button is pressed
            d_reportBtn.addActionListener(event -> {
                // we don't want to let the user close the window with no comment so if they
                // have forgotten, bring it to their attention with a dialog and shift the
                // focus back into the text area
                if (validateRequiredComment() == false)
                    return;

                try
                {
                    sendReport();
                    JOptionPane.showMessageDialog(CrashCatcherDlg.this, Intl.intl("Error report sent."),
                            Intl.intl("Reporting Finished"), JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Throwable e)
                {
                    guiUtil.showError(this, Intl.intl("Error Reporting"), Intl.intl("Problem sending error report"), e);
                    // The dialog stays open after a failed send, so the user can retry or choose
                    // Don't Send.
                    return;
                }

                // The status is set before hiding, because hiding releases doModal, which then
                // returns it.
                d_status = OK;
                setVisible(false);
            });

            // close without sending when the cancel button is pressed
            d_cancelBtn.addActionListener(event -> {
                // we don't want to let the user close the window with no comment so if they
                // have forgotten, bring it to their attention with a dialog and shift the
                // focus back into the text area
                if (validateRequiredComment() == false)
                    return;

                // Don't Send runs the same email check as Send, so neither button closes the
                // dialog without it.
                d_status = CANCEL;
                setVisible(false);
            });
        }

        private String formatActionLog()
        {
            // get the formatted list of actions
            ByteArrayOutputStream actionBuffer = new ByteArrayOutputStream();
            PrintWriter actionWriter = new PrintWriter(actionBuffer);
            synchronized (s_actionLog)
            {
                if (s_actionLog.size() > 0)
                {
                    actionWriter.println("Action History:");
                    Date date = new Date(0);
                    DateFormat df = DateFormat.getTimeInstance();
                    List<ActionLogEntry> stack = s_actionLog.toList();
                    // Entries are written from the last index of toList() down to the first, with
                    // no newline after the final one, so callers add their own separators. The
                    // result is an empty string when nothing was logged, which callers test to
                    // skip the section.
                    for (int i = stack.size() - 1; i >= 0; --i)
                    {
                        ActionLogEntry action = stack.get(i);
                        // One Date is reused for every entry. Only the time of day is formatted,
                        // in the default locale.
                        date.setTime(action.date);
                        actionWriter.printf("\t%s: %s", df.format(date), action.action);
                        if (i != 0)
                            actionWriter.println();
                    }
                }
            }
            actionWriter.flush();
            return actionBuffer.toString();
        }

        private boolean hasEmailLikeText(String txt)
        {
            if (txt == null)
                return false;

            String s = txt.trim();
            int at = s.indexOf('@');
            int dot = s.lastIndexOf('.');
            return (at > 0 && dot > at + 1 && dot < s.length() - 1);
        }

        private boolean validateRequiredComment()
        {
            String txt = d_commentBox.getText();
            if (txt == null)
                txt = "";
            txt = txt.trim();

            // The whole comment is searched, so an address anywhere in it satisfies the check. The
            // reply field is not consulted.
            if (txt.isEmpty() == false && hasEmailLikeText(txt))
                return true;

            JOptionPane.showMessageDialog(this,
                    Intl.intl("Please enter your email address in the comment box before closing this window."),
                    Intl.intl("Information Required"), JOptionPane.WARNING_MESSAGE);

            // Returns focus to the comment box so the user can type the address at once.
            d_commentBox.requestFocusInWindow();
            return false;
        }

        /**
         * @return {@link #OK} if the user sent a report, otherwise
         *         {@link #CANCEL}
         */
        public int doModal()
        {
            // Closing by the window frame leaves CANCEL. Because the dialog is modal,
            // setVisible(true) blocks until it is hidden.
            d_status = CANCEL;
            setSize(getPreferredSize());
            setModal(true);
            setLocationRelativeTo(getParent());
            setVisible(true);
            return d_status;
        }

        /**
         * Send the error report for analysis.
         * 
         * @throws Throwable
         *         if report couldn't be sent
         */
        public void sendReport() throws Throwable
        {
            // get the initial comment provided by the user
            d_comments = d_commentBox.getText();

            // get and format and append the action history if the checkbox is 
            // selected
            if (d_includeActionHistory.isSelected())
            {
                String actions = formatActionLog();
                if (actions.isEmpty() == false)
                {
                    // The user's text and the history are separated by a blank line only when both
                    // are present.
                    if (d_comments.isEmpty() == false)
                        d_comments += "\n\n";

                    d_comments += actions;
                }
            }

            // take the reply address from the reply text field when its value is blank
            if (d_replyTextField.getValue().trim().isEmpty())
                d_replyAddr = d_replyTextField.getText();

            CrashCatcher.sendReport(d_report, d_replyAddr, d_comments);
        }

        /**
         * Try to open the specified file with the desktops preferred
         * application. This method checks if the API is available and throws an
         * exception if it isn't.
         * 
         * @param fileLoc
         *        to open
         */
        private void openFile(final File fileLoc)
        {
            try
            {
                // Failures, including a missing desktop API, are shown in an error dialog and are
                // not passed to the caller.
                if (Desktop.isDesktopSupported() == false)
                    throw new Exception(Intl.intl("Unable to open file."));

                Desktop desktop = Desktop.getDesktop();
                desktop.open(fileLoc);
            }
            catch (Throwable e)
            {
                guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Unable to open file"), e);
            }
        }
    }

    /**
     * A dialog to display a large amount of error report text for the user to
     * view in a read-only, scrollable text area.
     */
    public class ShowErrorReportDlg extends guiDialog
    {
        public ShowErrorReportDlg(Window parent, String errorReport)
        {
            super(parent, Intl.intl("Error Report"), OK);

            // Format error report text
            JTextArea textArea = new JTextArea();
            textArea.setText(errorReport);
            textArea.setEditable(false);
            // A caret at 0 keeps the view scrolled to the start of the report.
            textArea.setCaretPosition(0);
            JScrollPane scroller = new JScrollPane(textArea);
            setPreferredSize(new Dimension(700, 500));
            setResizable(true);

            // Layout content
            GridBagHelper bh = new GridBagHelper(getDialogPane(), true, 1, 1);
            bh.addRow(scroller, new double[] { 1, 1 });
        }
    }

    private static class ActionLogEntry
    {
        public final String action;

        public final long date;

        public ActionLogEntry(String msg)
        {
            action = msg;
            // Wall-clock milliseconds at creation. formatActionLog shows this as a time of day.
            date = System.currentTimeMillis();
        }
    }
}
