// Stands in for FileMaker Pro: loads the plug-in as FileMaker does, answers the natives it calls back, and plays the Data Viewer.
package filemaker;

import com.nortetix.fmkit.PluginBridge;
import filemaker.Data.Value;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.logging.LogManager;

public final class FileMakerHost {
    /** What FileMaker hands the plug-in as its script and environment pointers. */
    private static final long START_SCRIPT = 1, ENV = 2;
    /** Headless, it answers as FileMaker Server. */
    private static final boolean SERVER = GraphicsEnvironment.isHeadless();

    private static PluginBridge bridge;
    private static final Map<Short, Function> functions = new LinkedHashMap<>();
    /** The scripts the plug-in queued: file, script, parameter (null when none). */
    public static final List<String[]> scripts = new CopyOnWriteArrayList<>();
    private static final Map<Integer, byte[]> clipboard = new LinkedHashMap<>();
    private static final Semaphore eventLoop = new Semaphore(0);
    private static volatile long expressionResult, sqlResult;

    private FileMakerHost() {
    }

    /** A FileMaker error code, as FileMaker's calls return it. */
    public static final class FileMakerError extends RuntimeException {
        public final short code;

        public FileMakerError(int code) {
            super("FileMaker error " + code);
            this.code = (short) code;
        }
    }

    /** A function the plug-in registered. */
    public static final class Function {
        public final short id;
        public final String name, prototype;
        public final int minArgs, maxArgs, flags;

        Function(short id, String name, String prototype, int minArgs, int maxArgs, int flags) {
            this.id = id;
            this.name = name;
            this.prototype = prototype;
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.flags = flags;
        }
    }

    /** Loads the plug-in, then reads a calculation a line and prints its result; :prefs, :idle, end of input shuts down. */
    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals(":prefs")) {
                preferences();
            } else if (line.equals(":idle")) {
                bridge.fmxIdle(PluginBridge.IDLESTATE_IDLE, false, START_SCRIPT, ENV);
            } else if (!line.isEmpty()) {
                try {
                    System.out.println(evaluate(line).describe());
                } catch (FileMakerError e) {
                    System.out.println("error " + e.code);
                }
            }
        }
        bridge.fmxShutdown(false, START_SCRIPT, ENV);
        System.out.println("shut down");
        System.exit(0);
    }

    /**
     * Opens Contacts and loads the plug-in once, as FileMaker finds it: a folder holding ScriptMaster.fmx and the plug-in jar,
     * bundle path "folder/ScriptMaster.fmx;folder/ScriptMaster.jar", then PluginBridge.sharedInstance and fmxInit.
     */
    public static synchronized PluginBridge start() throws Exception {
        if (bridge == null) {
            LogManager.getLogManager().reset();   // FileMaker has no console: the plug-in logs to its file
            File dir = Files.createTempDirectory("FileMaker").toFile();
            File fmx = new File(dir, "ScriptMaster.fmx"), jar = new File(dir, "ScriptMaster.jar");
            File log = new File(dir, "ScriptMaster.log");
            try (InputStream lib = FileMakerHost.class.getResourceAsStream("/ScriptMaster.fmx")) {
                Files.copy(lib, fmx.toPath());
            }
            Files.copy(Paths.get(PluginBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI()), jar.toPath());
            Contacts.open(dir);
            if (System.getProperty("scriptmaster.bugReportUrl") == null) {   // the bug-report server is this machine's
                System.setProperty("scriptmaster.bugReportUrl", BugReports.start());
            }
            System.out.println("FileMaker " + applicationVersion() + ": " + Contacts.FILE + " is open, plug-ins in " + dir);
            PluginBridge loaded = PluginBridge.sharedInstance(fmx + ";" + jar, "2.05",
                    SERVER ? PluginBridge.FM_SERVER : PluginBridge.FM_PRO, log.getPath());
            if (loaded == null || loaded.fmxInit(PluginBridge.VERSION_12, applicationVersion(), 1, false, START_SCRIPT, ENV) < 0) {
                throw new IllegalStateException("the plug-in did not load; see " + log);
            }
            bridge = loaded;
        }
        return bridge;
    }

    /** The plug-in's "Configure" button in FileMaker's preferences: returns when the plug-in's dialog has closed. */
    public static void preferences() {
        bridge.fmxDoAppPreferences(false, START_SCRIPT, ENV);
    }

    static String applicationVersion() {
        return (SERVER ? "Server" : "Pro") + " 12.0v5";
    }

    /** Evaluates a calculation as the Data Viewer does; fails with FileMaker's error code. */
    public static Value evaluate(String calculation) {
        return Calculation.evaluate(calculation);
    }

    /** The functions the plug-in has registered, by id. */
    public static synchronized Map<Short, Function> functions() {
        return new LinkedHashMap<>(functions);
    }

    static synchronized Function function(String name) {
        return functions.values().stream().filter(f -> f.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Calls a plug-in function as FileMaker does: through doFunction, with a data object per argument and one for the result. */
    static Value call(Function f, List<Value> args) {
        Value result = new Value();
        short error = bridge.doFunction(f.id, args.stream().mapToLong(Data::token).toArray(), Data.token(result),
                false, START_SCRIPT, ENV);
        if (error != 0) {
            throw new FileMakerError(error);
        }
        return result;
    }

    // PluginBridge's natives

    static synchronized void registerFunction(String plugin, short id, String name, String prototype, int min, int max, int flags) {
        functions.put(id, new Function(id, name, prototype, min, max, flags));
        System.out.println("+ " + prototype + "  [" + plugin + " #" + id + ", " + min + ".." + (max < 0 ? "" : max) + " args]");
    }

    static synchronized void unregisterFunction(String plugin, short id) {
        Function f = functions.remove(id);
        System.out.println("- " + (f == null ? "#" + id : f.name));
    }

    /** The format numbers Windows registered for FileMaker's script, script step, field, table and layout XML. */
    static int[] getAllClipboardFormatsWin(short fmVersion) {
        return new int[] {0xC000, 0xC001, 0xC002, 0xC003, 0xC004};
    }

    static synchronized int[] getClipboardFormatsWin() {
        return clipboard.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    static synchronized byte[] getClipboardData(int format) {
        return clipboard.get(format);
    }

    static synchronized void setClipboardData(int format, byte[] data, boolean clearExisting) {
        if (clearExisting) {
            clipboard.clear();
        }
        clipboard.put(format, data.clone());
    }

    // FileMaker's window is not there.

    static long getFrontWindowReference() {
        return 0;
    }

    static long getThreadWindowReference() {
        return 0;
    }

    static void enableWindow(long window, boolean enable) {
    }

    static boolean setForegroundWindow(long window) {
        return false;
    }

    static String getWindowTitle(long window) {
        return "";
    }

    static long getWindowThreadId(long window) {
        return 0;
    }

    static boolean isChildWindow(long window) {
        return false;
    }

    /** Runs FileMaker's event loop until a matching stopEventLoop; a stop that comes first ends the next loop at once. */
    static void startEventLoop(long window) {
        eventLoop.acquireUninterruptibly();
    }

    static void stopEventLoop(long window) {
        eventLoop.release();
    }

    static void clearMemory() {
        // FileMaker keeps nothing for the plug-in to free
    }

    // PluginContext's natives

    /** FileMaker queues the script; the stand-in records it. */
    static short triggerScript(String file, String script, int control, long parameter, long startScript) {
        String p = parameter == 0 ? null : Data.getStringData(parameter);
        scripts.add(new String[] {file, script, p});
        System.out.println("script queued: " + file + " :: " + script + (p == null ? "" : " ; parameter " + p));
        return 0;
    }

    static short evaluateExpression(String calculation, long env, long envCallback, boolean noEnv) {
        try {
            expressionResult = Data.token(Calculation.evaluate(calculation));
            return 0;
        } catch (FileMakerError e) {
            return e.code;
        }
    }

    static long getExpressionResult() {
        return expressionResult;
    }

    static short executeSql(String sql, char columnDelimiter, char rowDelimiter, long env, long envCallback, boolean noEnv) {
        try {
            sqlResult = Data.token(Contacts.executeSql(sql, columnDelimiter, rowDelimiter));
            return 0;
        } catch (FileMakerError e) {
            return e.code;
        }
    }

    static long getSqlResult() {
        return sqlResult;
    }
}
