package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.laf.WindowsFontPatch;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InvocationEvent;
import java.awt.peer.ComponentPeer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This class is the main bridge between the FileMaker plugin SDK written in C
 * and a single instance of a new-generation Java plugin.  It is a central hub
 * for all communication between the plugin and FileMaker.  This is not a
 * public API.
 *
 */
public class PluginBridge {

    /**
     * Access this instead of hard-coding constants for FileMaker application
     * types.
     */
    public static final short FM_PRO = 0, FM_DEVELOPER = 1, FM_RUNTIME = 2,
    FM_SERVER = 3, FM_WEB = 4, FM_MOBILE = 5;

    /**
     * Access this instead of hard-coding constants for idle states when
     * FileMaker calls an idle handler.
     */
    public static final short IDLESTATE_IDLE = 0, IDLESTATE_NOTIDLE = 1,
    IDLESTATE_SCRIPT_PAUSED = 2, IDLESTATE_SCRIPT_RUNNING = 3,
    IDLESTATE_UNSAFE = 4;

    /**
     * Script control values.
     */
    public static final short SCRIPT_HALT = 0, SCRIPT_EXIT = 1,
    SCRIPT_RESUME = 2, SCRIPT_PAUSE = 3;

    /**
     * FileMaker plugin API version constants.
     */
    public static final short VERSION_40 = 11, VERSION_41 = 12,
    VERSION_50 = 14, VERSION_60 = 17, VERSION_70 = 50, VERSION_80 = 51,
    BAD_VERSION = -1, DO_NOT_ENABLE = -2;

    /**
     * The API version returned to FileMaker after a successful
     * initialization.
     */
    public static final short VERSION_CURRENT = 51,

    /**
     * The lowest API version accepted during initialization.
     */
    VERSION_MIN = 4,

    /**
     * The highest API version accepted during initialization.
     */
    VERSION_MAX = 255;

    /**
     * Stores the shared instance during contruction, used by
     * <code>sharedInstance</code> method.
     */
    private static PluginBridge sharedInstance;

    /**
     * Stores the linked plugin data passed in during construction.
     */
    private static String pluginClassName, bundlePath, bridgeVersion;

    /**
     * The plug-in file.
     */
    private static File pluginFile;

    /**
     * Stores the application type obtained from the plugin host, one of the
     * FM_* constants.
     */
    private static short applicationType;

    /**
     * Dedicated logger in FMKit.
     */
    private static final Logger log = Logger.getLogger(
            PluginBridge.class.getName());

    /**
     * Default logging level.
     */
    private static final Level DEFAULT_LOG_LEVEL = Level.CONFIG;

    /**
     * Keeps reference to thread that FileMaker sends idle calls to
     * (we need to disable them from any other thread).
     */
    private Thread mainThread = null;

    /**
     * API version supported by plug-in and chosen by Plugin Host.
     */
    private short apiVersion;

    /**
     * ID of this instance of Plugin Bridge.
     */
    private long instanceID;

    /**
     * Refers to the plugin implementation instance.
     */
    private Plugin thePlugin;

    /**
     * true after first thread calls fmxInit successfully.
     */
    private boolean hasBeenInitialized = false;

    /**
     * In FileMakerPro if true.
     */
    private static boolean isRunningInFilemaker = false;

    /**
     * Returned list of functions that will be registered.
     */
    private List functionsToRegister;

    /**
     * Maps the short function ID to our PluginFunction object so we can
     * figure out which function needs to be called.
     */
    private Map functionIDMap;

    /**
     * Calls from different threads into FileMaker will be synchronized using
     * this object.
     */
    private final Object fmInvocationLock = new Object();

    /**
     * Stack of the PluginContexts of the calls currently being handled from
     * FileMaker.  Callers asking for the current context block while it is
     * empty.
     */
    private Stack currentContextStack = new Stack();

    /**
     * True if the plugin implements IdleHandler, so that fmxIdle calls are
     * passed on to it.
     */
    private boolean isIdleEnabled;

    /**
     * Used to force garbage collections in some setups.
     */
    private int callCounter = 0;

    /**
     * Keep the reference to the front window in FM.
     */
    private static long frontWindowRef;

    /**
     * Flag used to determine if AWT is initialized.
     */
    private boolean isAwtInitialized = false;

    /**
     * Newline string used to separate lines.
     */
    private static final String CR = System.getProperty("line.separator");

    /**
     * Log file.
     */
    private static File logFile;

    /**
     * Set to null if an internal VERSION 8 library is not
     * required.
     */
    private static File version8lib;

    /**
     * Thread safe way of deferring calls to have the plugin's thread
     * make them later.
     */
    private final LinkedList operationQueue = new LinkedList();

    /**
     * Constructs the Plugin Bridge instance and sets the class of the
     * plugin supplied by the implementation.
     * <p>
     * Once the plugin implementation has a reference to the plugin
     * bridge, it can start sending commands.
     *
     * @param thePluginClass the class of the plugin implementation
     */
    private PluginBridge(Class thePluginClass) {
        try {
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission perm) {
                    checkPermission(perm, null);
                }

                public void checkPermission(Permission perm, Object context) {
                    if ("setSecurityManager".equals(perm.getName())) {
                        String message = "You cannot change the security manager once it is installed by the Northwind plugin library";
                        log.info(message);
                        throw new SecurityException(message);
                    }
                }
            });
            log.info("Northwind custom SecurityManager has been installed");
        } catch (SecurityException e) {
            // keep the existing security manager
        }

        try {
            thePlugin = (Plugin) thePluginClass.newInstance();
            thePlugin.setPluginBridge(this);
            isIdleEnabled = thePlugin instanceof IdleHandler;
        } catch (InstantiationException e) {
            log.log(Level.SEVERE, e.toString(), e);
        } catch (IllegalAccessException e) {
            log.log(Level.SEVERE, e.toString(), e);
        } catch (ClassCastException e) {
            log.log(Level.SEVERE, e.toString(), e);
        }

        functionsToRegister = new LinkedList();
        functionIDMap = new HashMap();
    }

    /**
     * Should be called in the constructor for the plugin dylib / dll / .fmx.
     * The plugin .jar manifest must define a "pluginClassName" or
     * "main-class" attribute naming the plugin class.
     *
     * @param bundlePathString path to the plugin bundle; on Windows followed
     *                         by ';' and the path to the plugin jar
     * @param bridgeVersion    version of the native bridge
     * @param applicationType  one of the FM_* constants
     * @param logpath          path of the log file
     * @return a reference to the new shared plugin bridge instance
     */
    public static PluginBridge sharedInstance(String bundlePathString,
                                              String bridgeVersion,
                                              short applicationType,
                                              String logpath) {

        if (sharedInstance == null) {
            // First call.
            PluginBridge.applicationType = applicationType;
            PluginBridge.bundlePath = bundlePathString;
            PluginBridge.bridgeVersion = bridgeVersion;

            initLogging(logpath);

            String pathToJarFile = null;

            int semicolonIndex = bundlePathString.indexOf(";");

            if (semicolonIndex > 0) {
                pathToJarFile = bundlePathString.substring(semicolonIndex + 1);
                bundlePathString = bundlePathString.substring(0, semicolonIndex);
            }


            File bundleFile = new File(bundlePathString);

            if (!bundleFile.exists()) {
                throw new IllegalArgumentException("bundle path does not exist: "
                        + bundleFile.getAbsolutePath());
            }

            try {
                if (bundleFile.isDirectory() &&
                        bundleFile.getName().equalsIgnoreCase("Resources")) {
                    // OS X
                    initMac(bundleFile);
                } else if (bundleFile.getName().endsWith(".fmx")) {
                    // Windows
                    initWindows(bundleFile, pathToJarFile);
                } else {
                    String msg = "Unknown bundlePath format '" + bundlePath +
                            "' -- should end in '.fmx' or 'Resources'.";
                    log.log(Level.SEVERE, msg);
                    throw new IllegalArgumentException(msg);
                }

                log.log(Level.FINE, "PluginBridge loaded successfully");

            } catch (ClassNotFoundException e) {
                String msg =
                        "Unable to locate current directory context, or could not load plugin class: " +
                                e.getMessage();
                log.log(Level.SEVERE, msg, e);
                throw new RuntimeException(msg, e);
            } catch (Error e) {
                log.log(Level.SEVERE, e.toString(), e);
                throw e;
            } catch (RuntimeException e) {
                log.log(Level.SEVERE, e.toString(), e);
                throw e;
            }
        }

        if (sharedInstance == null) {
            log.log(Level.SEVERE, "PluginBridge initialization failed");
        }

        return sharedInstance;
    }

    /**
     * Setup for Mac OS X plugins.
     *
     * @param bundlePath
     * @throws ClassNotFoundException
     */
    private static void initMac(File bundlePath) throws ClassNotFoundException {
        log.log(Level.FINE, "Initializing MAC plugin");
        File pluginJar = new File(bundlePath, "Java/plugin.jar");

        version8lib = new File(bundlePath.getParentFile(),
                "MacOS/version8lib.jnilib");

        File jniLib = new File(bundlePath.getParentFile(), "MacOS/JaCK3");

        String libPath = jniLib.getAbsolutePath();
        log.log(Level.CONFIG, "Loading dynamic library at {0}", libPath);
        if (!jniLib.exists()) {
            throw new RuntimeException("jnilib file does not exist at path: " +
                    libPath);
        }
        System.load(libPath);
        // Read the jar manifest so we know what our plugin's className is
        log.log(Level.CONFIG, "Loading plugin jar at {0}",
                pluginJar.getAbsolutePath());
        String className = getPluginClassNameForPluginJar(pluginJar);

        Class pluginClass = Class.forName(className);
        sharedInstance = new PluginBridge(pluginClass);
        pluginFile = bundlePath.getParentFile().getParentFile();
    }

    /**
     * Setup for Windows plugins.
     *
     * @param bundlePath
     * @param pathToJarFile
     * @throws ClassNotFoundException
     */
    private static void initWindows(File bundlePath, String pathToJarFile)
            throws ClassNotFoundException {
        log.log(Level.FINE, "Initializing WIN plugin");
        File pluginJar = new File(pathToJarFile);

        String sharedLibPath = bundlePath.getAbsolutePath();

        version8lib = null;

        log.log(Level.CONFIG, "Loading dynamic library at {0}", sharedLibPath);
        System.load(sharedLibPath);

        // Read the jar manifest so we know what our plugin's className is
        log.log(Level.CONFIG, "Loading plugin jar at {0}",
                pluginJar.getAbsolutePath());
        String className = getPluginClassNameForPluginJar(pluginJar);

        Class pluginClass = Class.forName(className);
        sharedInstance = new PluginBridge(pluginClass);
        pluginFile = bundlePath;
    }

    /**
     * Obtain the plug-in file.
     *
     * @return the plug-in file
     */
    public static File getPluginFile() {
        return pluginFile;
    }

    private static String getPluginClassNameForPluginJar(File pluginFile) {
        if (pluginClassName == null) {
            try {
                log.log(Level.FINE,
                        "Reading Manifest file to determine plugin className");
                JarFile pluginJarFile = new JarFile(pluginFile, true);
                try {
                    Manifest manifest = pluginJarFile.getManifest();
                    pluginClassName =
                            manifest.getMainAttributes().getValue("pluginClassName");
                    if (pluginClassName == null) {
                        pluginClassName =
                                manifest.getMainAttributes().getValue("main-class");
                    }
                } finally {
                    pluginJarFile.close();
                }
            } catch (IOException e) {
                String message =
                        "Unable to parse manifest data from " + pluginFile;
                log.severe(message);
                throw new RuntimeException(message, e);
            }
        }
        log.log(Level.CONFIG, "Loading Plugin class named {0}", pluginClassName);

        return pluginClassName;
    }

    /**
     * The main initialization method sent to the plugin when FileMaker sends
     * the Init message.  It is called by C code -- it is not part of the
     * exposed FMKit SDK API.
     *
     * @param apiVersion     the api version number
     * @param versionString  the FileMaker version string
     * @param instanceID     the instance ID of this plugin
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     * @return VERSION_CURRENT on success, BAD_VERSION otherwise
     */
    public short fmxInit(short apiVersion, String versionString,
                         long instanceID, boolean unsafeCalls,
                         long cStartScript, long cCurrentEnv) {
        log.finer("fmxInit(" + apiVersion + ", " + applicationType + ", " +
                versionString + ", " + instanceID + ", " + unsafeCalls +
                ", " + cStartScript + ", " + cCurrentEnv + ")");
        this.apiVersion = apiVersion;
        this.instanceID = instanceID;

        if (apiVersion < VERSION_MIN || apiVersion > VERSION_MAX) {
            return BAD_VERSION;
        }

        try {

            if (!isHeadless()) {
                if (PluginUtils.isMac()) {
                    // Mac OS X
                    initAwt();
                } else {
                    try {
                        // Try to set Windows Look and Feel
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                        new WindowsFontPatch().patch();
                    } catch (UnsupportedLookAndFeelException e) {
                        log.warning(
                                "Windows Look and Feel is not installed");
                    }
                }
            }

            // Instantiates PluginFunction objects for the plugin's
            // functions.  Called only once.
            if (!hasBeenInitialized) {
                scanFunctions();
            }

            String logInfo = "Creating shared PluginBridge instance / " +
                    getSystemEnvironment();
            log.info(logInfo);

            log.config("Initialize " + thePlugin.getName());
            PluginContext pluginContext =
                    new PluginContext(this, thePlugin, unsafeCalls,
                            cStartScript, cCurrentEnv, 0,
                            Thread.currentThread());
            pushContext(pluginContext);

            try {
                // Verify this plugin is supported by current application type
                thePlugin.setApplicationType(new Short(applicationType));
                boolean isCompatible = thePlugin.isVersionCompatible(apiVersion,
                        applicationType);

                // Disable the plug-in if it is not supported by the application.
                if (isCompatible == false) {
                    return BAD_VERSION;
                }

                thePlugin.init(this);
                if (!hasBeenInitialized) {
                    registerAllFunctions();
                }
            } finally {
                popContext();
            }
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Could not initialize plugin", e);
            throw e;
        } catch (Error e) {
            log.log(Level.SEVERE, "Could not initialize plugin", e);
            throw e;
        }

        hasBeenInitialized = true;
        isRunningInFilemaker = true;

        log.config("Return VERSION_CURRENT: " + VERSION_CURRENT);

        return VERSION_CURRENT;
    }

    /**
     * Loads the version 8 library, if one is configured.
     *
     * @throws IOException
     */
    private void loadVersion8Lib() throws IOException {

        // Only if one is present
        if (version8lib != null) {
            log.config("Loading the version 8 library from " + version8lib);
            try {
                System.load(version8lib.getAbsolutePath());
                log.config("Version 8 lib was loaded successfully");
            } catch (UnsatisfiedLinkError e) {
                // Throw an IOException
                IOException exception = new IOException("unable to load version8lib");
                exception.initCause(e);
                throw exception;
            }
        }
    }

    /**
     * Returns the system environment as a String.
     *
     * @return String describing system environment
     */
    public String getSystemEnvironment() {
        return "plugin bridge version " + bridgeVersion +
                CR + "bundlePath: " + bundlePath +
                CR + "jvm version: " + System.getProperty("java.vm.version") +
                " from " + System.getProperty("java.home") +
                CR + "Operating system info: " + System.getProperty("os.name") +
                " " + System.getProperty("os.version") +
                " running on " + System.getProperty("os.arch") + " architecture";
    }

    /**
     * Returns the log file.
     *
     * @return plug-in log file
     */
    public static File getLogFile() {
        return logFile;
    }

    /**
     * Sets up logging to the log path passed in from the native code.
     *
     * @param logpath
     */
    private static void initLogging(String logpath) {
        logFile = new File(logpath);

        // Use the com.nortetix logger as default.
        try {
            Logger nortetixLog = LogManager.getLogManager().getLogger("com.nortetix");
            if (nortetixLog == null) {
                nortetixLog = Logger.getLogger("com.nortetix");
                nortetixLog.setLevel(DEFAULT_LOG_LEVEL);
            }

            if (!new File(logpath).canWrite()) {
                log.log(Level.SEVERE,
                        "Cannot write to provided log path: " + logpath);
            } else {
                FileHandler fmkitLog = new FileHandler(logpath, true);
                fmkitLog.setLevel(DEFAULT_LOG_LEVEL);
                fmkitLog.setFormatter(new SimpleFormatter());

                Logger.getLogger("").addHandler(fmkitLog);
                nortetixLog.log(DEFAULT_LOG_LEVEL,
                        "Will write normal log file to " + logpath);
            }

        } catch (Throwable t) {
            log.log(Level.SEVERE, "Couldn't create fmkit log file.", t);
        }
    }

    /**
     * Idle handler invoked by FileMaker.  Will only be passed on if the plugin
     * supports IdleHandler interface.
     *
     * @param idleState   the current idle state in FileMaker
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     */
    public void fmxIdle(short idleState, boolean unsafeCalls,
                        long cStartScript, long cCurrentEnv) {
        try {
            if (mainThread == null && (
                    Thread.currentThread().getName().equals("AWT-AppKit") ||
                            Thread.currentThread().getName().equals("Thread-0") ||
                            Thread.currentThread().getName().equals("main"))) {
                mainThread = Thread.currentThread();
            }

            // Only handle idle calls made on the main thread
            if (Thread.currentThread() != mainThread) {
                return;
            }

            if (isIdleEnabled == false) {
                return;
            }

            PluginContext context =
                    new PluginContext(this, thePlugin, unsafeCalls,
                            cStartScript, cCurrentEnv, 0,
                            Thread.currentThread());
            pushContext(context);

            try {
                ((IdleHandler) thePlugin).doIdle(idleState);
            } finally {
                popContext();
            }
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Uncaught exception in idle handler", t);
        }
    }

    /**
     * Tells the runtime to shutdown -- we should be done doing our cleanup
     * when this call is made.
     *
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     */
    public void fmxShutdown(boolean unsafeCalls, long cStartScript,
                            long cCurrentEnv) {
        try {
            pushContext(
                    new PluginContext(this, thePlugin, unsafeCalls,
                            cStartScript, cCurrentEnv, 0,
                            Thread.currentThread()));

            thePlugin.shutdown();

            Thread[] activeThreads = new Thread[Thread.activeCount()];
            Thread.enumerate(activeThreads);
            log.info("Active threads: " + Arrays.asList(activeThreads));
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Could not shut down plugin", e);
            throw e;
        } catch (Error e) {
            log.log(Level.SEVERE, "Could not shut down plugin", e);
            throw e;
        } finally {
            popContext();
        }
        log.config("Shutting down PluginBridge");
    }

    /**
     * Invoked by FileMaker when the plugin's preferences are to be shown.
     *
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     */
    public void fmxDoAppPreferences(final boolean unsafeCalls,
                                    final long cStartScript,
                                    final long cCurrentEnv) {
        try {
            if (thePlugin instanceof Configurable) {
                frontWindowRef = _getFrontWindowReference();
                Runnable pluginTask = new Runnable() {

                    public void run() {
                        log.log(Level.CONFIG, "Configuring {0}", thePlugin);
                        pushContext(
                                new PluginContext(PluginBridge.this, thePlugin,
                                        unsafeCalls, cStartScript, cCurrentEnv,
                                        0, Thread.currentThread()));

                        try {
                            ((Configurable) thePlugin).configure();
                        } catch (Throwable t) {
                            log.log(Level.SEVERE,
                                    "Error occurred while configuring plugin preferences",
                                    t);
                        } finally {
                            popContext();
                        }
                    }
                };

                initAwt();
                EventQueue.invokeLater(pluginTask);
            }
        } catch (Throwable t) {
            log.log(Level.SEVERE,
                    "Unexpected exception while displaying preferences", t);
        }
    }

    /**
     * Method where function invocations start -- called by the native code.
     *
     * @param functionID
     * @param parameterTokens
     * @param resultHolderCToken
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     * @return 0 on success, otherwise an error code
     */
    public short doFunction(short functionID, long[] parameterTokens,
                            final long resultHolderCToken,
                            boolean unsafeCalls, long cStartScript,
                            long cCurrentEnv) {

        final short[] result = new short[1];

        try {
            frontWindowRef = _getFrontWindowReference();

            final PluginFunction theFunction =
                    (PluginFunction) functionIDMap.get(new Short(functionID));

            if (theFunction == null) {
                throw new FMException((short) -3,
                        "No function registered for code " + functionID);
            }

            log.log(Level.FINER,
                    "{0} will invoke function {1} with {2} arguments",
                    new Object[] { this, theFunction,
                            new Integer(parameterTokens.length) });

            if (log.isLoggable(Level.FINEST)) {
                StringBuffer tokens =
                        new StringBuffer("Parameter tokens for call to " +
                                theFunction.getName() + ": ");
                for (int n = 0; n < parameterTokens.length; n++) {
                    if (n > 0) {
                        tokens.append("; ");
                    }
                    tokens.append("[" + n + "]=" + parameterTokens[n]);
                }
                log.finest(tokens.toString());
            }

            // Convert params to FMData objects - these will be converted or
            // verified to match the appropriate types later based on the
            // function definition
            FMData[] rawParameters = new FMData[parameterTokens.length];
            for (int n = 0; n < parameterTokens.length; n++) {
                rawParameters[n] = new FMData(parameterTokens[n]);
            }

            // Convert parameters to different types if the function definition
            // requires a different type than what was passed in
            final Object[] parameters =
                    theFunction.convertParams(rawParameters);

            Runnable pluginTask = new Runnable() {

                public void run() {
                    Thread.currentThread().setContextClassLoader(
                            getClass().getClassLoader());

                    FMType fmResult =
                            thePlugin.invokeFunctionNoErrors(theFunction,
                                    parameters);

                    log.log(Level.FINER, "Invocation successful; got result {0}",
                            fmResult);

                    if (fmResult != null) {
                        FMData resultHolder = new FMData(resultHolderCToken);
                        fmResult.writeToData(resultHolder);
                    }

                    log.log(Level.FINER,
                            "function {0} executed successfully, returning 0",
                            theFunction);
                    result[0] = 0;
                }
            };

            PluginContext pluginContext =
                    new PluginContext(this, thePlugin, unsafeCalls, cStartScript, 0,
                            cCurrentEnv,
                            Thread.currentThread());
            log.log(Level.FINER, "Created new PluginContext {0}", pluginContext);
            pushContext(pluginContext);

            try {
                boolean spawnEventLoop =
                        theFunction.isGuiFunction() && !isHeadless();
                runTask(pluginTask, spawnEventLoop);
            } finally {
                popContext();
            }

            // Garbage collect every 10000 function calls.
            if (++callCounter == 10000) {
                log.fine("Garbage collection");
                System.gc();
                callCounter = 0;
            }

        } catch (FMException e) {
            log.log(Level.SEVERE, "FMException: " + e.toString(), e);
            result[0] = e.getErrorCode();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Throwable: " + t.toString(), t);
            result[0] = -1;
        }

        return result[0];
    }

    /**
     * Invokes a task using this PluginBridge.
     *
     * @param task
     * @param spawnEventLoop
     * @throws Exception
     */
    private void runTask(final Runnable task, boolean spawnEventLoop)
            throws Exception {
        if (spawnEventLoop) {

            Runnable guiTask = new Runnable() {

                public void run() {
                    try {
                        task.run();
                    } finally {
                        log.fine("<- Stopping event loop...");
                        _stopEventLoop();
                    }
                }
            };

            initAwt();
            InvocationEvent event = new InvocationEvent(
                    Toolkit.getDefaultToolkit(), guiTask, null, true);

            log.fine("-> Starting event loop...");
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
            _startEventLoop();

            // The task is running in the AWT event dispatch thread, so if we
            // got here, it has already completed.  If it threw an exception,
            // rethrow the same exception now.
            if (event.getException() != null) {
                throw event.getException();
            }
        } else {
            task.run();
        }
    }

    /**
     * Starts AWT while running a native event loop until the AWT thread
     * has touched the system event queue.
     */
    private void initAwt() {
        if (isAwtInitialized) {
            return;
        }
        log.fine("initAwt called in Java");

        Runnable startAwt = new Runnable() {

            public void run() {
                try {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    toolkit.getSystemEventQueue().peekEvent();
                } finally {
                    log.fine("<- Stopping event loop...");
                    _stopEventLoop();
                }
            }
        };

        Thread awtThread = new Thread(startAwt);

        log.fine("-> Starting event loop...");
        awtThread.start();

        _startEventLoop();
    }

    /**
     * Pushes the context onto the stack of the plugin bridge and runs any
     * queued FileMaker operations with it.
     *
     * @param pluginContext
     */
    private void pushContext(final PluginContext pluginContext) {
        synchronized (fmInvocationLock) {
            if (currentContextStack.size() > 0) {
                RuntimeException stackTrace = new RuntimeException("This is not an error, it's just a stack trace");
                log.log(Level.WARNING,
                        "pushContext called when stack size is " +
                                currentContextStack.size() +
                                "; this either means it was called re-entrantly, " +
                                "an idle handler was called without waiting for a " +
                                "return from a previous call, or pop was not called " +
                                "from last invocation.", stackTrace);
            }
            currentContextStack.push(pluginContext);
            fmInvocationLock.notifyAll();
        }

        // Run operation queue
        LinkedList queueCopy;
        synchronized (operationQueue) {
            queueCopy = new LinkedList(operationQueue);
            operationQueue.clear();
        }
        for (Iterator it = queueCopy.iterator(); it.hasNext(); ) {
            FileMakerOperation operation = (FileMakerOperation) it.next();
            try {
                operation.run(pluginContext);
            } catch (Throwable e) {
                log.log(Level.SEVERE,
                        "Unexpected error while calling queued FileMakerOperation",
                        e);
            }
        }

        // Must notify that the queue has been changed by removing
        // all the operation elements.
        synchronized (operationQueue) {
            operationQueue.notifyAll();
        }
    }

    /**
     * Invoked to pop the top of the PluginContext stack.
     */
    private void popContext() {
        synchronized (fmInvocationLock) {
            currentContextStack.pop();
        }
    }

    /**
     * Retrieves the current PluginContext for the plugin, waiting until one
     * is available.
     *
     * @return the current PluginContext, or null if interrupted
     */
    public PluginContext getCurrentContext() {
        try {
            synchronized (fmInvocationLock) {
                while (currentContextStack.isEmpty()) {
                    fmInvocationLock.wait();
                }
                return (PluginContext) currentContextStack.peek();
            }
        } catch (InterruptedException e) {
            log.log(Level.WARNING, "Plugin was interrupted while waiting for context; returning null",
                    e);
            return null;
        }
    }

    /**
     * Runs the operation right away when called on the FileMaker thread of
     * the current context; otherwise queues it and waits until it has been
     * run with the next pushed context.
     *
     * @param runnable
     * @throws InterruptedException
     */
    public void queueFileMakerOperation(FileMakerOperation runnable)
            throws InterruptedException {
        PluginContext context = getCurrentContext();
        if (context.getFilemakerThread() == Thread.currentThread()) {
            runnable.run(context);
        } else {
            synchronized (operationQueue) {
                operationQueue.addLast(runnable);
                while (operationQueue.contains(runnable)) {
                    operationQueue.wait();
                }
            }
        }
    }

    private native void _startEventLoop();

    private native void _stopEventLoop();

    /**
     * Searches the plugin class for FileMaker function methods and queues
     * a PluginFunction for each non-static one so it can be registered and
     * dynamically invoked later.
     */
    private void scanFunctions() {
        log.log(Level.FINE, "{0} scanning functions", this);

        for (Iterator it =
                MethodScanner.findFMFunctions(thePlugin.getClass()).iterator();
             it.hasNext(); ) {
            Method eachMethod = (Method) it.next();

            if (eachMethod.getName().equals("invokeFunction")) {
                // Skip
            } else if (!Modifier.isStatic(eachMethod.getModifiers())) {
                try {
                    StaticFunction eachFunction =
                            new StaticFunction(eachMethod);
                    String prototypeMethodName =
                            eachFunction.getName() + "Prototype";

                    try {
                        Method prototypeMethod = thePlugin.getClass().getMethod(
                                prototypeMethodName, null);
                        String prototype =
                                (String) prototypeMethod.invoke(thePlugin, null);
                        if (prototype != null) {
                            eachFunction.setPrototype(prototype);

                            // Count number of ';'s to guess number of params (just a guess)
                            int firstBracketIndex = prototype.indexOf('[');
                            if (firstBracketIndex == -1) {
                                firstBracketIndex = prototype.indexOf('{');
                            }

                            if (firstBracketIndex >= 0) {
                                int minArgs;
                                if (prototype.startsWith("[") ||
                                        prototype.startsWith("{")) {
                                    // No mandatory params (ones before the bracket)
                                    minArgs = 0;
                                } else {
                                    // Couple params they must type
                                    minArgs =
                                            prototype.substring(0, firstBracketIndex).split(
                                                    ";").length;
                                }
                                eachFunction.setMinArgs(new Integer(minArgs));
                            }
                        }
                        log.fine("Found prototype method named " +
                                prototypeMethodName +
                                " which returned " + prototype);
                    } catch (NoSuchMethodException e) {
                        log.fine("Couldn't find prototype method: " +
                                prototypeMethodName);
                    } catch (IllegalAccessException e) {
                        log.log(Level.WARNING, "Exception when scanning functions", e);
                    } catch (InvocationTargetException e) {
                        log.log(Level.WARNING, "Exception when scanning functions", e);
                    }

                    if (thePlugin.customizeFunction(eachFunction)) {
                        queueFunction(eachFunction);
                    }
                } catch (FMType.UnsupportedTypeConversionException e) {
                    log.log(Level.WARNING,
                            "Can't do conversions for at least one plugin function",
                            e);
                }
            }
        }
    }

    /**
     * Queues the provided plugin function so it will be registered later.
     *
     * @param theFunction the new function to queue
     */
    private void queueFunction(PluginFunction theFunction) {
        functionsToRegister.add(theFunction);
        if (hasBeenInitialized) {
        }
    }

    /**
     * Called from fmxInit when the plugin has been initialized.  Registers
     * the queued functions so they appear in FileMaker.
     */
    private void registerAllFunctions() {
        for (Iterator it = functionsToRegister.iterator(); it.hasNext(); ) {
            registerFunction((PluginFunction) it.next());
        }
    }

    /**
     * Register the given function with the FileMaker plugin framework.
     * A function whose ID is already registered is skipped with a warning.
     *
     * @param theFunction
     */
    public void registerFunction(PluginFunction theFunction) {
        log.log(Level.FINE, "{0} registering {1}",
                new Object[] { this, theFunction });

        Short functionId = new Short(theFunction.getFunctionID());
        PluginFunction oldFunction =
                (PluginFunction) functionIDMap.get(functionId);

        if (oldFunction != null) {
            log.warning("*** WARNING: function " + theFunction.getName() +
                    " with ID " + functionId +
                    " conflicts with the function ID for " + oldFunction.getName() +
                    ". " + theFunction.getName() +
                    " will not appear in the function list.");
            return;
        }

        functionIDMap.put(functionId, theFunction);

        String functionSignature = theFunction.getName();
        if (theFunction.getPrototype().trim().length() > 0) {
            functionSignature += "( " + theFunction.getPrototype() + " )";
        }

        _registerFunction(thePlugin.getShortId().toString(),
                theFunction.getFunctionID(), bundlePath,
                theFunction.getName(), functionSignature,
                theFunction.getMinArgs(),
                theFunction.getMaxArgs(), theFunction.getFlags());
    }

    /**
     * Creates a frame for the FileMaker Pro application's window when
     * running on either Windows or Mac OS.  Returns null when not running
     * inside FileMaker.
     *
     * @return a native frame
     */
    public static Frame createNativeFrame() {
        return createNativeFrame(true);
    }

    /**
     * Creates a frame for the FileMaker Pro application's window when
     * running on either Windows or Mac OS.  Returns null when not running
     * inside FileMaker, and a regular <code>Frame</code> if the native
     * frame could not be created.
     *
     * @param reparent if true, dialogs owned by this frame will be reparented
     *                 to the FileMaker front window -- only used on windows
     * @return a native frame
     */
    public static Frame createNativeFrame(boolean reparent) {
        if (!isRunningInFilemaker) {
            return null;
        }

        Frame nativeFrame;
        try {
            Class nativeFrameClass;
            if (PluginUtils.isMac()) {
                nativeFrameClass =
                        Class.forName("apple.awt.CEmbeddedFrame");
            } else {
                nativeFrameClass =
                        Class.forName("sun.awt.windows.WEmbeddedFrame");

                if (reparent) {
                    return new Frame() {

                        public GraphicsConfiguration getGraphicsConfiguration() {
                            EventQueue.invokeLater(new Runnable() {

                                public void run() {
                                    Window[] children = getOwnedWindows();
                                    for (int n = 0; n < children.length; n++) {
                                        Window c = children[n];
                                        if (c instanceof Dialog) {
                                            c.addNotify();
                                            try {
                                                Field field =
                                                        Class.forName("sun.awt.windows.WComponentPeer").getDeclaredField("hwnd");
                                                field.setAccessible(true);
                                                ComponentPeer peer =
                                                        c.getPeer();
                                                long dialogWindowRef =
                                                        field.getLong(peer);
                                                log.fine("Setting parent for " +
                                                        dialogWindowRef +
                                                        " to " +
                                                        frontWindowRef);
                                                _setWindowParent(dialogWindowRef,
                                                        frontWindowRef);
                                            } catch (Exception e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }
                                }
                            });
                            return super.getGraphicsConfiguration();
                        }
                    };
                }
            }

            Long peerInfo = new Long(_getFrontWindowReference());
            log.fine("Native window reference is " + peerInfo);
            nativeFrame =
                    (Frame) nativeFrameClass.getConstructor(long.class).newInstance(peerInfo);
        } catch (Exception e) {
            nativeFrame = new Frame();
            log.log(Level.WARNING,
                    "Could not create native Frame, just using regular java Frame instead",
                    e);
        }

        return nativeFrame;
    }

    private static native long _getFrontWindowReference();

    private static native long _setWindowParent(long windowRef,
                                                long parentWindowRef);

    private native void _registerFunction(String pluginId, short functionId,
                                          String bundlePath, String functionName,
                                          String functionSignature,
                                          int minArgs, int maxArgs, int flags);

    //**************************************************************************
    // GETTERS
    //**************************************************************************

    /**
     * The instance ID passed in by FileMaker during initialization.
     *
     * @return the instance ID
     */
    public long getInstanceID() {
        return instanceID;
    }


    /**
     * Gets a handle to the plugin instance.
     *
     * @return a reference to the plugin implementation instance
     */
    public Plugin getThePlugin() {
        return thePlugin;
    }

    /**
     * Returns the chosen API Version for this plugin.
     *
     * @return the chosen API Version
     */
    public short getApiVersion() {
        return apiVersion;
    }

    /**
     * Returns true if the current environment has been marked as headless.
     * If headless, certain features of the framework will not be available,
     * such as AWT initialization and GUI event loops.
     *
     * @return true if currently running in headless mode.
     */
    public boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    //**************************************************************************
    // TEST METHODS
    //**************************************************************************

    /**
     * Clears the shared <code>PluginBridge</code> instance.
     */
    static void clearSharedInstance() {
        log.log(Level.WARNING, "{0} clearing sharedInstance", sharedInstance);
        sharedInstance = null;
        pluginClassName = null;
        bundlePath = null;
    }

    public String toString() {
        return "PluginBridge{instanceID=" + instanceID + '}';
    }
}
