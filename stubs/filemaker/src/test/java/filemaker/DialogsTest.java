// Job tests under a display (xvfb-run): the preferences' licence-key dialog, its "Ask a question" and "Report a bug", and a
// GUI EvaluateGroovy; each drives the Swing components of the dialog that opens, as a user's clicks would.
package filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.beanshell.BeanShellPlugin;
import com.nortetix.fmkit.BugReporter;
import com.nortetix.fmkit.LicenseKeyEntryDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogsTest {
    @BeforeClass
    public static void start() throws Exception {
        assertFalse("the dialogs need a display: xvfb-run -a mvn -B verify", GraphicsEnvironment.isHeadless());
        FileMakerHost.start();
    }

    @Test
    public void prefsShowTheDemoLicenceRefuseAMadeUpKeyAndCancelCloses() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(BeanShellPlugin.class);
        List<String> stored = Arrays.asList(prefs.keys());
        FutureTask<Object> shown = inBackground(() -> { FileMakerHost.preferences(); return null; });
        Window dialog = window(LicenseKeyEntryDialog.class);
        JTextComponent info = all(dialog, JTextComponent.class).get(0);
        assertTrue(info.getText(), info.getText().contains("Type: Demo version"));
        onEdt(() -> {
            all(dialog, JTextComponent.class).get(1).setText("ABCD-EFGH-IJKL-MNOP");   // licence key
            all(dialog, JTextComponent.class).get(2).setText("Made Up Ltd");           // registered to
            button(dialog, "OK").doClick();
        });
        assertTrue(dialog.isShowing());
        assertFalse(info.getText(), info.getText().contains("Type:"));   // the refusal, not a licence
        onEdt(() -> button(dialog, "Cancel").doClick());
        shown.get(10, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(stored, Arrays.asList(prefs.keys()));
        assertEquals("2", FileMakerHost.evaluate("EvaluateGroovy( \"1 + 1\" )").toString());   // still the demo licence
    }

    @Test
    public void askAQuestionClosesAndOpensTheSupportUrl() throws Exception {
        Path opened = Paths.get(System.getenv("OPEN_LOG"));
        Files.deleteIfExists(opened);
        FutureTask<Object> shown = inBackground(() -> { FileMakerHost.preferences(); return null; });
        Window dialog = window(LicenseKeyEntryDialog.class);
        SwingUtilities.invokeLater(() -> button(dialog, "Ask a question").doClick());
        shown.get(10, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("http://www.fmforums.com/forum/showforum.php?fid/215/keyword/scriptmaster/"),
                Files.readAllLines(opened));
    }

    @Test
    public void reportABugWantsAnEmailThenPostsTheReport() throws Exception {
        int before = BugReports.received.size();
        FutureTask<Object> shown = inBackground(() -> { FileMakerHost.preferences(); return null; });
        Window dialog = window(LicenseKeyEntryDialog.class);
        SwingUtilities.invokeLater(() -> button(dialog, "Report a bug").doClick());
        Window reporter = window(BugReporter.class);
        SwingUtilities.invokeLater(() -> button(reporter, "OK").doClick());
        assertEquals("You must include an email address", closeMessage());
        onEdt(() -> {
            all(reporter, JTextComponent.class).get(0).setText("ada@example.com");
            all(reporter, JTextComponent.class).get(2).setText("The plug-in hums.");
        });
        SwingUtilities.invokeLater(() -> button(reporter, "OK").doClick());
        for (long end = System.currentTimeMillis() + 10000; reporter.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertFalse(reporter.isShowing());
        assertEquals(before + 1, BugReports.received.size());
        Map<String, String> report = BugReports.received.get(before);
        assertEquals("ada@example.com", report.get("email"));
        assertEquals("The plug-in hums.", report.get("problemReport"));
        assertEquals("360Works ScriptMaster", report.get("pluginName"));
        assertTrue(report.get("licenseInfo"), report.get("licenseInfo").contains("Demo version"));
        assertTrue(report.containsKey("systemEnvironment") && report.containsKey("log"));
        onEdt(() -> button(dialog, "Cancel").doClick());
        shown.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void evaluateGroovyShowsTheMessageAndReturnsWhenItIsClosed() throws Exception {
        FutureTask<Data.Value> result = inBackground(() -> FileMakerHost.evaluate(
                "EvaluateGroovy( \"javax.swing.JOptionPane.showMessageDialog(null, 'hi'); 'done'\" )"));
        assertEquals("hi", closeMessage());
        assertEquals("done", result.get(10, TimeUnit.SECONDS).toString());
    }

    private static <T> FutureTask<T> inBackground(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task, "FileMaker");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /** Waits for a showing window that is or holds the given type of component. */
    private static Window window(Class<?> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, type).isEmpty()) {
                    return w;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " showed");
    }

    /** Closes the message dialog that shows with its OK button; returns its message. */
    private static String closeMessage() throws Exception {
        JOptionPane pane = all(window(JOptionPane.class), JOptionPane.class).get(0);
        onEdt(() -> button(pane, "OK").doClick());
        return String.valueOf(pane.getMessage());
    }

    private static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    private static AbstractButton button(Container c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
