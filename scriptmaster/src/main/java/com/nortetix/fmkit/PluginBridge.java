package com.nortetix.fmkit;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.laf.WindowsFontPatch;
import com.nortetix.license.client.ExpiredLicenseException;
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
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sun.awt.EmbeddedFrame;
import sun.misc.SharedSecrets;

/**
 * This class is the main bridge between the FileMaker plugin SDK written in C
 * and a single instance of a new-generation Java plugin.  It is a central hub
 * for all communication between the plugin and FileMaker.  This is not a
 * public API.
 *
 */
public class PluginBridge
{
    /**
     * Access this instead of hard-coding constants for FileMaker application
     * types.
     */
    public static final short FM_PRO = 0; 
    /**
     * Values for the host application type; fmxInit gives the one passed to sharedInstance to the
     * plugin, and initLogging uses the web types to remove console handlers.
     */
    public static final short FM_DEVELOPER = 1; 
    public static final short FM_RUNTIME = 2; 
    public static final short FM_SERVER = 3; 
    public static final short FM_WEB = 4; 
    public static final short FM_MOBILE = 5; 
    
    /**
     * The server and web types for version 12 use their own codes; no constant in this class takes
     * the value 6.
     */
    public static final short FM_SERVER12 = 7; 
    public static final short FM_WEB12 = 8; 
    
    /**
     * Access this instead of hard-coding constants for idle states when
     * FileMaker calls an idle handler.
     */
    public static final short IDLESTATE_IDLE = 0;
    public static final short IDLESTATE_NOTIDLE = 1;
    public static final short IDLESTATE_SCRIPT_PAUSED = 2;
    public static final short IDLESTATE_SCRIPT_RUNNING = 3;
    public static final short IDLESTATE_UNSAFE = 4;
    
    /**
     * Script control values.
     */
    public static final short SCRIPT_HALT = 0;
    public static final short SCRIPT_EXIT = 1;
    public static final short SCRIPT_RESUME = 2;
    public static final short SCRIPT_PAUSE = 3;
    
    /**
     * FileMaker plugin API version constants.
     */
    public static final short VERSION_40 = 11; 
    public static final short VERSION_41 = 12; 
    public static final short VERSION_50 = 14; 
    public static final short VERSION_60 = 17; 
    public static final short VERSION_70 = 50; 
    public static final short VERSION_80 = 51; 
    public static final short VERSION_12 = 52; 
    
    /**
     * fmxInit returns BAD_VERSION when the API version is outside VERSION_MIN..VERSION_MAX or when
     * the plugin reports that it is incompatible.
     */
    public static final short BAD_VERSION = -1;
    public static final short DO_NOT_ENABLE = -2;
    
    /**
     * The API version returned to FileMaker after a successful
     * initialization.
     */
    public static final short VERSION_CURRENT =  VERSION_80;
    /**
     * The lowest API version accepted during initialization.
     */
    public static final short VERSION_MIN = 4; 
    /**
     * The highest API version accepted during initialization.
     */
    public static final short VERSION_MAX = 255; 
    
    /**
     * Stores the shared instance during contruction, used by
     * <code>sharedInstance</code> method.
     */
    private static PluginBridge sharedInstance;
    /**
     * Stores the linked plugin data passed in during construction.
     */
    private static String pluginClassName;
    /**
     * Holds the full string passed to sharedInstance, including any ";jar path" part, and is shown
     * in getSystemEnvironment and in the unknown-format error message.
     */
    private static String bundlePath; 
    /**
     * Version of the native bridge, recorded at first initialization and reported only by
     * getSystemEnvironment.
     */
    private static String bridgeVersion; 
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
     * Counts the nested GUI event loops that runTask has started and not yet unwound. A value of 1
     * marks the outermost loop, the only level that attaches the root frame or disposes it on Mac.
     */
    private static AtomicInteger eventLoopDepth = new AtomicInteger();
    /**
     * Filled only when FINE logging is on and a context is pushed onto an empty stack. A later
     * push that finds the stack non-empty logs it to show where the first call began.
     */
    private Exception lastOperationStackTrace; 

    /**
     * Dedicated logger in FMKit.
     */
    private static final Logger log = Logger.getLogger(PluginBridge.class.getName());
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
     * First number of the FileMaker version string, or 11 when there is none. It chooses the
     * clipboard format identifiers in getClipboardFormatMap.
     */
    private short majorVersion; 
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
    private List<PluginFunction> functionsToRegister;
    /**
     * Maps the short function ID to our PluginFunction object so we can
     * figure out which function needs to be called.
     */
    private Map<Short, PluginFunction> functionIDMap;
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
    private Stack<PluginContext> currentContextStack = new Stack<PluginContext>();     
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
    private static long frontWindowRef = 0;
    /**
     * Flag used to determine if AWT is initialized.
     */
    private static boolean isAwtInitialized = false;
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
     * The error object for which the last dialog was shown. doFunction compares by identity, so
     * the same error does not raise a second dialog, while a new error object does.
     */
    private Throwable lastErrorComplainedAbout = null; 
    /**
     * Embedded frame wrapping the current FileMaker window. It is set as JOptionPane's root frame
     * so modal dialogs without an owner attach to FileMaker.
     */
    private static EmbeddedFrame embeddedFrame;
    private static File pluginJar;
    /**
     * Set only after System.load of the version 8 library returns normally.
     */
    private static boolean version8Loaded = false; 
    /**
     * File handler added to the root logger by initLogging. It stays null when another bridge in
     * the same JVM has already configured logging.
     */
    private static FileHandler fmkitLogHandler;
    /**
     * Read by the installed SecurityManager. While false, any attempt to replace the security
     * manager is refused; fmxShutdown sets it to true so it can remove the manager.
     */
    private boolean isInShutdown = false; 
    /**
     * True only if this bridge's own SecurityManager was installed, so fmxShutdown removes only a
     * manager it installed itself.
     */
    private boolean didInstallSecurityManager; 
    /**
     * Jar handed in through setPluginJarFile; fmxShutdown closes it when it is not null.
     */
    private static JarFile pluginJarFile; 


    /**
     * Constructs the Plugin Bridge instance and sets the class of the
     * plugin supplied by the implementation.
     * <p>
     * Once the plugin implementation has a reference to the plugin
     * bridge, it can start sending commands.
     *
     * @param thePluginClass the class of the plugin implementation
     */
    private PluginBridge(Class<? extends Plugin> thePluginClass)
    {
        // The security manager is installed before the plugin is created, so plugin code cannot
        // replace it during construction or init.
        try
        {
            // This manager allows every permission except setSecurityManager. Its checks are empty
            // for all other permission names.
            System.setSecurityManager(new SecurityManager()
            {
                @Override
                public void checkPermission(Permission perm)
                {
                    // Sends the one-argument form through the same rule, so no check reaches the
                    // default SecurityManager behavior.
                    checkPermission(perm, null);
                }
                
                @Override
                public void checkPermission(Permission perm, Object context)
                {
                    // Only the permission name is compared, so the rule applies to any permission
                    // type named setSecurityManager.
                    if("setSecurityManager".equals(perm.getName()))
                    {
                        // isInShutdown belongs to the bridge that installed this manager, so only
                        // that bridge's fmxShutdown can open the way for a replacement.
                        if(!isInShutdown)
                        {
                            String message = "You cannot change the security manager once it is installed by the 360Works plugin library";
                            log.info(message); 
                            
                            
                            throw new SecurityException(message);
                        }
                        else
                        {
                            log.info("setSecurityManager permitted because we are in shutdown mode"); 
                        }
                    }
                }
            });
            
            // Reached only when setSecurityManager did not throw. If an existing manager refuses
            // the change, the empty catch leaves the flag false and startup goes on without this
            // manager.
            didInstallSecurityManager = true; 
            log.info("360Works custom SecurityManager has been installed");
        }
        catch(SecurityException e)
        {
        } 
        
        try
        {
            // newInstance needs an accessible no-argument constructor. setPluginBridge runs before
            // anything else, so the plugin has its bridge before fmxInit calls init.
            thePlugin = thePluginClass.newInstance();
            thePlugin.setPluginBridge(this);        
        }
        catch(InstantiationException e)
        {
            log.log(Level.SEVERE, e.toString(), e); 
            throw new RuntimeException("Could not create the plugin: " + e, e);
        }
        catch(IllegalAccessException e)
        {
            log.log(Level.SEVERE, e.toString(), e); 
            throw new RuntimeException("Could not create the plugin: " + e, e);
        }
        catch(ClassCastException e)
        {
            log.log(Level.SEVERE, e.toString(), e); 
            throw new RuntimeException("Could not create the plugin: " + e, e);
        }
        
        // Created after the plugin exists. scanFunctions fills the list during fmxInit, and
        // registerFunction keys the map by the final function ID.
        functionsToRegister = new LinkedList<PluginFunction>();
        functionIDMap = new HashMap<Short, PluginFunction>(); 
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
    public static PluginBridge sharedInstance(String bundlePathString, String bridgeVersion, short applicationType, String logpath)
    {
        // Only the first call sets anything up. Later calls return the existing bridge and ignore
        // their arguments, until clearSharedInstance resets it.
        if(sharedInstance == null)
        {
            PluginBridge.applicationType = applicationType;
            PluginBridge.bundlePath = bundlePathString;
            PluginBridge.bridgeVersion = bridgeVersion;
            // Logging is configured first so that library, manifest and class loading failures
            // below reach the log file.
            initLogging(logpath, applicationType); 
            
            String pathToJarFile = bundlePathString;
            
            // On Windows the string is "bundle;jar". For example "C:\P\a.fmx;C:\P\a.jar" becomes
            // bundle "C:\P\a.fmx" and jar "C:\P\a.jar". Without a semicolon, or with one at index
            // 0, both paths stay the whole string.
            int semicolonIndex = bundlePathString.indexOf(";"); 
            if(semicolonIndex > 0)
            {
                pathToJarFile = bundlePathString.substring(semicolonIndex + 1);
                bundlePathString = bundlePathString.substring(0, semicolonIndex); 
            }
            
            File bundleFile = new File(bundlePathString); 
            
            // Thrown before any library is loaded, so sharedInstance stays null and a later call
            // can try again.
            if(!bundleFile.exists())
                throw new IllegalArgumentException("bundle path does not exist: " + bundleFile.getAbsolutePath());
            
            try
            {
                // A Mac bundle arrives as its Resources directory, matched without regard to case,
                // and a Windows plugin arrives as the .fmx file itself, matched with case. Any
                // other form is rejected.
                if(bundleFile.isDirectory() && bundleFile.getName().equalsIgnoreCase("Resources"))
                {
                    initMac(bundleFile);
                }
                else if(bundleFile.getName().endsWith(".fmx"))
                {
                    initWindows(bundleFile, pathToJarFile); 
                }
                else
                {
                    // Uses the static bundlePath, so the message shows the full original string,
                    // including any jar part.
                    String msg = "Unknown bundlePath format '" + bundlePath + "' -- should end in '.fmx' or 'Resources'.";
                    log.log(Level.SEVERE, msg);
                    throw new IllegalArgumentException(msg); 
                }
                            
                log.log(Level.FINE, "PluginBridge loaded successfully"); 

            }
            catch(ClassNotFoundException e)
            {
                // A missing plugin class is wrapped in a RuntimeException. Errors and
                // RuntimeExceptions are logged and rethrown unchanged.
                String msg = "Unable to locate current directory context, or could not load plugin class: " + e.getMessage();
                log.log(Level.SEVERE, msg, e); 
                throw new RuntimeException(msg, e);
            }
            catch(Error e)
            {
                log.log(Level.SEVERE, e.toString(), e);
                throw e; 
            }
            catch(RuntimeException e)
            {
                log.log(Level.SEVERE, e.toString(), e); 
                throw e; 
            }
        }
        
        // If setup completed, initMac or initWindows has assigned sharedInstance. This check logs
        // the case where the bridge is still missing after the call.
        if(sharedInstance == null)
        {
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
    private static void initMac(File bundlePath) throws ClassNotFoundException
    {
        log.log(Level.FINE, "Initializing MAC plugin");
        // All paths are relative to the Resources directory. The jar lies inside it under Java,
        // and the native libraries lie in the sibling MacOS directory.
        pluginJar = new File(bundlePath, "Java/plugin.jar");
        version8lib = new File(bundlePath.getParentFile(), "MacOS/version8lib.jnilib");

        File jniLib = new File(bundlePath.getParentFile(), "MacOS/JaCK3");
        String libPath = jniLib.getAbsolutePath();

        log.log(Level.CONFIG, "Loading dynamic library at {0}", libPath); 
        // The file is checked before System.load so a missing library gives a clear message that
        // includes its path.
        if(!jniLib.exists())
            throw new RuntimeException("jnilib file does not exist at path: " + libPath );

        // The native library must be loaded before the bridge is constructed, because the bridge's
        // native methods are bound to it.
        System.load( libPath );

        log.log(Level.CONFIG, "Loading plugin jar at {0}", pluginJar.getAbsolutePath()); 

        String className = getPluginClassNameForPluginJar(pluginJar);
        // Class.forName resolves the name through this class's loader, so the plugin class must be
        // visible to it. The cast is unchecked and checked only when the constructor stores the
        // instance.
        Class<? extends Plugin> pluginClass = (Class<? extends Plugin>) Class.forName(className);
        sharedInstance = new PluginBridge(pluginClass);
        
        // The plugin file is two levels above Resources. For example, ".../X/Contents/Resources"
        // gives ".../X".
        pluginFile = bundlePath.getParentFile().getParentFile();
    }

    /**
     * Setup for Windows plugins.
     *
     * @param bundlePath
     * @param pathToJarFile
     * @throws ClassNotFoundException
     */
    private static void initWindows(File bundlePath, String pathToJarFile) throws ClassNotFoundException
    {
        log.log(Level.FINE, "Initializing WIN plugin");
        
        // The jar path is whatever followed the semicolon, or the whole bundle string when there
        // was none.
        pluginJar = new File(pathToJarFile);

        String sharedLibPath = bundlePath.getAbsolutePath();
        // No version 8 library is used on Windows, so loadVersion8Lib only logs and leaves
        // version8Loaded false.
        version8lib = null;

        log.log(Level.CONFIG, "Loading dynamic library at {0}", sharedLibPath);
        // On Windows the .fmx file itself is the JNI library that holds the native methods.
        System.load( sharedLibPath );

        log.log(Level.CONFIG, "Loading plugin jar at {0}", pluginJar.getAbsolutePath()); 

        String className = getPluginClassNameForPluginJar(pluginJar);
        Class<? extends Plugin> pluginClass = (Class<? extends Plugin>) Class.forName(className);
        sharedInstance = new PluginBridge(pluginClass);
        
        // On Windows the plugin file is the .fmx itself.
        pluginFile = bundlePath;
    }
    
    
    /**
     * Obtain the plug-in file.
     *
     * @return the plug-in file
     */
    public static File getPluginFile()
    {
        return pluginFile;
    }
    
    
    public static File getPluginJar()
    {
        return pluginJar;
    }
    
    
    private static String getPluginClassNameForPluginJar(File pluginJar)
    {
        // The name is cached in a static field after the first read. Later calls return it even
        // for a different jar, until clearSharedInstance sets it back to null.
        if(pluginClassName == null)
        {
            try
            {
                log.log(Level.FINE, "Reading Manifest file to determine plugin className");
                // The jar is opened with verification enabled and closed in the finally block once
                // the attributes are read.
                JarFile jarFile = new JarFile(pluginJar, true);
                try
                {
                    Manifest manifest = jarFile.getManifest();
                    // The pluginClassName attribute takes priority, and main-class is read only
                    // when it is absent.
                    pluginClassName = manifest.getMainAttributes().getValue("pluginClassName");
                    if(pluginClassName == null)
                        pluginClassName = manifest.getMainAttributes().getValue("main-class");
                }
                finally
                {
                    jarFile.close();
                }
            }
            catch(IOException e)
            {
                // An unreadable jar or manifest stops initialization with a RuntimeException that
                // carries the jar path.
                String message = "Unable to parse manifest data from " + pluginJar;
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
    public short fmxInit(short apiVersion, String versionString, long instanceID, boolean unsafeCalls, long cStartScript, long cCurrentEnv)
    {
        log.fine("fmxInit(" + apiVersion + ", " + applicationType + ", " + versionString + ", " + instanceID
                + ", " + unsafeCalls + ", " + cStartScript + ", " + cCurrentEnv + ")");
        
        // Both values are stored before validation, so getApiVersion reports the requested version
        // even when it is rejected.
        this.apiVersion = apiVersion; 
        this.instanceID = instanceID;        

        if(versionString == null)
        {
            majorVersion = 11;
        }
        else
        {
            // The regex skips the leading non-digits and keeps the first run of digits. For
            // example, "Pro 12.0v5" gives "12". With no digits the result is empty and 11 is used.
            // A run of digits beyond the short range makes parseShort throw out of fmxInit.
            String fullVersion = versionString.replaceAll("^\\D*(\\d*).*$", "$1");   // the major version is the first number
            majorVersion = fullVersion.length() == 0 ? 11 : Short.parseShort(fullVersion);
        }
        
        // Accepts 4 to 255. For example, 52 passes and 3 returns BAD_VERSION before any plugin
        // code runs.
        if(apiVersion < VERSION_MIN || apiVersion > VERSION_MAX)
            return BAD_VERSION;
        
        // Every API version from 51 up tries the version 8 library. A load failure is only logged,
        // and initialization continues.
        if(apiVersion >= VERSION_80)
        {
            try
            {
                loadVersion8Lib();
            }
            catch(IOException e)
            {
                log.log(Level.SEVERE, "Unable to load version8lib", e);
            }
        }
        
        try
        {
            // The first thread to call fmxInit becomes the main thread. fmxIdle ignores idle calls
            // from any other thread.
            if(mainThread == null)
                mainThread = Thread.currentThread();
            
            // The Windows look and feel and the font patch are applied only when a display exists
            // and the platform is not Mac.
            if(!isHeadless() && !PluginUtils.isMac())
            {
                try
                {
                    UIManager.setLookAndFeel(new WindowsLookAndFeel());
                    new WindowsFontPatch().patch();
                }
                catch(UnsupportedLookAndFeelException e)
                {
                    log.warning("Windows Look and Feel is not installed"); 
                }
            }

            
            String logInfo = "Creating shared PluginBridge instance / " + getSystemEnvironment();
            
            log.info(logInfo); 
            log.config("Initialize " + thePlugin.getName()) ;
            
            // This context names no function. Plugin init code can still reach FileMaker through
            // getCurrentContext while it is pushed.
            PluginContext pluginContext = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(), null);
            try
            {
                pushContext(pluginContext);
                thePlugin.setApplicationType(applicationType);
                // Returning here still runs the finally block that pops the context, and
                // hasBeenInitialized stays false.
                if(!thePlugin.isVersionCompatible(apiVersion, applicationType))
                    return BAD_VERSION;
                
                
                thePlugin.init(this);

                // Scanning must come before registering, since registerAllFunctions registers only
                // what scanFunctions queued.
                scanFunctions(); 
                registerAllFunctions();
            }
            finally
            {
                popContext();
            }
        }
        catch(RuntimeException e)
        {
            log.log(Level.SEVERE, "Could not initialize plugin", e);
            throw e;
        }
        catch(Error e)
        {
            log.log(Level.SEVERE, "Could not initialize plugin", e);
            throw e;
        }

        // Set only after a successful init, so createNativeFrame returns null before this point.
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
    private void loadVersion8Lib() throws IOException
    {
        // A null path means Windows, where there is no library to load.
        if(version8lib != null)
        {
            log.config("Loading the version 8 library from " + version8lib);
            
            try
            {
                System.load(version8lib.getAbsolutePath());
                version8Loaded = true; 
                log.config("Version 8 lib was loaded successfully");
            }
            catch(ThreadDeath e)
            {
                // ThreadDeath is rethrown as it is. Every other throwable, such as a link error,
                // becomes an IOException with the original as its cause, which fmxInit logs.
                throw e;
            }
            catch(Throwable t)
            {
                IOException exception = new IOException("unable to load version8lib");
                exception.initCause(t);
                throw exception;
            }
        }
        else
        {
            log.config("version 8 lib is null, will not load");
        }
    }


    /**
     * Returns the system environment as a String.
     *
     * @return String describing system environment
     */
    public String getSystemEnvironment()
    {
        // Built from system properties and the JAVA_JVM_VERSION environment variable, with lines
        // joined by the platform separator. fmxInit logs it at startup.
        return "plugin bridge version " + bridgeVersion + CR
                + "bundlePath: " + bundlePath + CR
                + "jvm version: " + System.getProperty("java.vm.version") + " from " + System.getProperty("java.home")
                    + " - JAVA_JVM_VERSION is " + System.getenv("JAVA_JVM_VERSION") + CR
                + "Operating system info: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + " running on " + System.getProperty("os.arch") + " architecture" + CR
                + "Temp directory: " + System.getProperty("java.io.tmpdir");
    }

    /**
     * Returns the log file.
     *
     * @return plug-in log file
     */
    public static File getLogFile()
    {
        return logFile;
    }

    /**
     * Sets up logging to the log path passed in from the native code.
     *
     * @param logpath
     */
    private static void initLogging(String logpath) {
        // This variant records the path as the log file and adds a handler only when File.canWrite
        // is true. canWrite is false for a file that does not exist, so this variant creates no
        // new file.
        logFile = new File(logpath);

        // Use the com.nortetix logger as default.
        try {
            // An existing logger for this package keeps its configured level. The default level is
            // set only on a logger created here.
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

                // The handler goes on the root logger, so records from every logger that passes
                // its level are written to the file.
                Logger.getLogger("").addHandler(fmkitLog);
                nortetixLog.log(DEFAULT_LOG_LEVEL,
                        "Will write normal log file to " + logpath);
            }

        } catch (Throwable t) {
            log.log(Level.SEVERE, "Couldn't create fmkit log file.", t);
        }
    }

    private static void initLogging(String logpath, short type)
    {
        // Without a path the log goes to a new temporary file. If that file cannot be created, a
        // fixed file at the filesystem root is used and the failure is logged.
        if(logpath == null)
        {
            try
            {
                logFile = File.createTempFile("360PluginLog", ".log");
            }
            catch(IOException e)
            {
                logFile = new File("/360PluginLog.log");
                log.log(Level.SEVERE, "Could not create a log file. logpath param is null. Will write to " + logFile, e);
            }
        }
        else
        {
            logFile = new File(logpath);
        }

        try
        {
            // Same rule as the other variant: only a logger created here gets the default level.
            Logger nortetixLog = LogManager.getLogManager().getLogger("com.nortetix");
            if(nortetixLog == null)
            {
                nortetixLog = Logger.getLogger("com.nortetix");
                nortetixLog.setLevel(DEFAULT_LOG_LEVEL);
            }

            // Web publishing engines: strip console handlers from the whole logger chain
            if(type == FM_WEB || type == FM_WEB12) 
            {
                // The walk starts at the root logger, whose parent is null, so the loop body runs
                // once and removes only the root's console handlers.
                Logger currentLogger = Logger.getLogger("");
                
                do
                {
                    Handler[] handlers = currentLogger.getHandlers();
                    for( Handler handler: handlers)
                    {
                        if( handler instanceof ConsoleHandler )
                            currentLogger.removeHandler(handler);
                    }
            
                    currentLogger = currentLogger.getParent();
                }
                while(currentLogger != null);
            }

            // An existing read-only file gets no handler. A missing file passes on to the
            // FileHandler below, which creates it.
            if(logFile.exists() && !logFile.canWrite())
            {
                log.log(Level.SEVERE, "Cannot write to provided log path: " + logFile);
            }
            else if("true".equals(System.getProperty("com.nortetix.logging.configured")))
            {
                log.log(Level.CONFIG, "Logging is already configured; using the shared log handler"); 
            }
            else
            {
                fmkitLogHandler = new FileHandler(logFile.getAbsolutePath(), true);

                // The handler accepts every level, so the logger levels alone decide what is
                // written.
                fmkitLogHandler.setLevel(Level.ALL);
                fmkitLogHandler.setFormatter(new SimpleFormatter());
                Logger.getLogger("").addHandler(fmkitLogHandler);

                nortetixLog.log(DEFAULT_LOG_LEVEL, "Will write normal log file to " + logFile);

                // The property is set only after the handler is attached, so a failure above
                // leaves logging free to be configured again.
                System.setProperty("com.nortetix.logging.configured", "true");
            }
        }
        catch(ThreadDeath t)
        {
            // ThreadDeath passes through. Any other failure is logged and swallowed, so plugin
            // startup continues without a log file.
            throw t; 
        }
        catch(Throwable t)
        {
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
    public void fmxIdle(short idleState, boolean unsafeCalls, long cStartScript, long cCurrentEnv)
    {
        // Calls flagged with unsafeCalls are dropped before any context is pushed.
        if(unsafeCalls )
        {
            return; 
        }

        try
        {
            // Before fmxInit, mainThread is null, so no thread matches and every idle call returns
            // here.
            if(Thread.currentThread() != mainThread)
            {
                return; 
            }
            
            PluginContext context = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(), null);
            try
            {
                // The context stays on the stack while doIdle runs, so the handler can reach
                // FileMaker through getCurrentContext. The finally block pops it.
                pushContext(context);
                ((IdleHandler)thePlugin).doIdle(idleState);
            }
            finally
            {
                popContext();
            }
        }
        catch(Exception t)
        {
            // Exceptions from the idle handler are logged and never reach FileMaker. Errors still
            // propagate.
            log.log(Level.SEVERE, "Uncaught exception in idle handler", t);
        }
    }
    
    /**
     * The jar is only stored here, and fmxShutdown closes it.
     */
    public static void setPluginJarFile(JarFile pluginJarFile)
    {
        PluginBridge.pluginJarFile = pluginJarFile; 
    }

    /**
     * Tells the runtime to shutdown -- we should be done doing our cleanup
     * when this call is made.
     *
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     */
    public void fmxShutdown(boolean unsafeCalls, long cStartScript, long cCurrentEnv)
    {
        try
        {
            // This must be set before the security manager is removed further down, or the
            // installed manager would refuse the change.
            isInShutdown = true; 
                
            // The push sits inside the try, so the finally block pops it even if plugin shutdown
            // throws.
            pushContext(new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(), null));
            
            thePlugin.shutdown();

            // Functions are unregistered after the plugin's own shutdown, and
            // unregisterAllFunctions works on a copy of the IDs.
            unregisterAllFunctions();

            // enumerate may fill fewer slots than the array holds, so the logged list can end in
            // nulls, and the wait loop scans only threadCount entries.
            Thread[] activeThreads = new Thread[Thread.activeCount()];
            int threadCount = Thread.enumerate(activeThreads);
            
            log.info("Shutting down. Active threads: " + Arrays.asList(activeThreads));
            if (pluginJarFile != null) {
                try
                {
                    pluginJarFile.close();
                }
                catch(IOException e)
                {
                    log.log(Level.WARNING, "Could not close the pluginJarFile", e);
                }
            }
            
            // The root frame and the repaint manager are touched only if initAwt ran.
            if(isAwtInitialized)
            {
                log.info("Disposing root frame..."); 
                finishedRootFrame();
                log.info("Root frame is disposed");
                
                RepaintManager.setCurrentManager(null); 
            }
            
            // The spec version is parsed as a float. For example "1.6", "1.8" and "11" pass the
            // check, while "1.5" skips the reset.
            float specVersion = Float.valueOf(System.getProperty("java.specification.version"));
            if(specVersion >= 1.6)
            {
                SharedSecrets.setJavaNetAccess(null);
            }

            System.setIn(null);
                
            // Removal is allowed because isInShutdown is already true, and it happens only if this
            // bridge installed the manager.
            if(didInstallSecurityManager)
            {
                System.setSecurityManager(null);
            }

            Thread.currentThread().setContextClassLoader(null);

            // Wait up to 3 seconds for the AWT event dispatch thread to go away
            long waitStartTime = System.currentTimeMillis();   
            // The loop polls every 100 ms by thread name. It ends as soon as no "AWT-EventQueue"
            // thread is found, or after the first check that measures more than 3000 ms, so
            // shutdown is never held much past three seconds.
            try
            {
                while(true)
                {
                    boolean eventDispatchIsRunning = false; 
                    for(int n = 0; n < threadCount; n++)
                    {
                        if(activeThreads[n].toString().contains("AWT-EventQueue"))
                        {
                            eventDispatchIsRunning = true; 
                            break;
                        }
                    }
                    
                    long waitDuration = System.currentTimeMillis() - waitStartTime; 
                    if(!eventDispatchIsRunning)
                    {
                        log.info("Event Dispatch Thread took " + waitDuration + "ms to stop. Active threads: " + Arrays.asList(activeThreads));
                        break;
                    }
                    
                    if(waitDuration > 3000)
                    {
                        log.warning("EventDispatch thread did not stop after " + waitDuration + "ms; exiting anyway. Active threads: " + Arrays.asList(activeThreads));
                        break;
                    }
                    
                    Thread.sleep(100);
                    
                    // The thread list is taken again after each sleep, so an event thread that
                    // ended during the wait is no longer counted.
                    activeThreads = new Thread[Thread.activeCount()];
                    threadCount = Thread.enumerate(activeThreads);
                }
            }
            catch(InterruptedException e)
            {
                // An interrupt ends the wait early, but shutdown still finishes and pops its
                // context.
                log.log(Level.WARNING, "Thread was interrupted while waiting for EventDispatch thread to finish", e); 
            }            
        }
        catch(RuntimeException e)
        {
            log.log(Level.SEVERE, "Could not shut down plugin", e);
            throw e;
        }
        catch(Error e)
        {
            log.log(Level.SEVERE, "Could not shut down plugin", e);
            throw e;
        }
        finally
        {
            // Pops the context pushed at the start of the try, whatever happened in between.
            popContext();
        }
        
        // Logged only when shutdown ended without an exception.
        log.config("PluginBridge shutdown finished"); 
    }


    /**
     * Invoked by FileMaker when the plugin's preferences are to be shown.
     *
     * @param unsafeCalls
     * @param cStartScript
     * @param cCurrentEnv
     */
    public void fmxDoAppPreferences(boolean unsafeCalls, final long cStartScript, final long cCurrentEnv)
    {
        try
        {
            // Plugins that do not implement Configurable get no preferences call at all.
            if(! (thePlugin instanceof Configurable))
                return;

            if(!isHeadless())
            {
                // The task pushes its own context, because it runs on the AWT event thread and not
                // on FileMaker's thread.
                Runnable pluginTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        log.log(Level.CONFIG, "Configuring {0}", thePlugin);
                        try
                        {
                            pushContext( new PluginContext(PluginBridge.this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(), null));
                            ((Configurable)thePlugin).configure();
                        }
                        finally
                        {
                            popContext();
                        }
                    }
                };
                
                // The front window is both disabled during the dialog on Windows and passed to
                // setRootFrameParent as the frame parent.
                long prefsWindow = _getFrontWindowReference();
                log.log(Level.FINE, "Configuring preferences from window " + prefsWindow + " / {0}", _getWindowTitle(prefsWindow));
                
                // The event loop is always spawned here, so configure runs on the event thread
                // while this thread pumps native events.
                runTask(pluginTask, true, prefsWindow);
            }
            else
            {
                log.warning("Cannot show preferences in headless mode"); 
            }
        }
        catch(ThreadDeath d)
        {
            // Only ThreadDeath passes through. Every other failure is logged, and FileMaker gets
            // no error.
            throw d; 
        }
        catch(Throwable t)
        {
            log.log(Level.SEVERE, "Unexpected exception while displaying preferences", t);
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
    public short doFunction(final short functionID,
                            long[] parameterTokens,
                            long resultHolderCToken,
                            boolean unsafeCalls,
                            final long cStartScript,
                            final long cCurrentEnv)
    {
        long startTime = System.currentTimeMillis(); 
        // A one-element array lets the anonymous task write the result. It starts at 0, is set to
        // 0 when the task completes, and becomes an FMException code or -1 on failure.
        final short[] result = new short[1];
        final PluginFunction theFunction = functionIDMap.get(functionID);

        try
        {
            // An unknown ID is reported to FileMaker as error -3 through the FMException handler
            // below.
            if( theFunction == null)
                throw new FMException((short) -3, "No function registered for code " + functionID );

            log.fine("=== doFunction " + theFunction.getName() + " called on thread: " + Thread.currentThread().getName() +
                    ", eventLoopDepth is " + eventLoopDepth + " ===");

            log.log(Level.FINER, "{0} will invoke function {1} with {2} arguments", new Object[]{this, theFunction, parameterTokens.length});
            // The token list is built only at FINEST. For example, two tokens log as "[0]=..;
            // [1]=..".
            if(log.isLoggable(Level.FINEST))
            {
                StringBuffer tokens = new StringBuffer("Parameter tokens for call to " + theFunction.getName() + ": "); 
                
                for(int n = 0; n < parameterTokens.length; n++)
                {
                    if(n > 0)
                        tokens.append("; "); 
                    
                    tokens.append("[").append(n).append("]=").append(parameterTokens[n]);
                }
                
                log.finest(tokens.toString());
            }

            FMData[] rawParameters = new FMData[parameterTokens.length];
            // Each native token is wrapped as FMData bound to the calling thread.
            for( int n = 0; n < parameterTokens.length; n++)
                rawParameters[n] = new FMData(parameterTokens[n], Thread.currentThread());


            final Thread mainThread = Thread.currentThread(); 

            final PluginContext pluginContext = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, 0, cCurrentEnv, mainThread, theFunction);
            // Conversion happens before the push, so a conversion failure skips both the push and
            // the pop and goes straight to the outer handlers.
            final Object[] convertedParams = theFunction.convertParams(rawParameters, pluginContext);

            log.log(Level.FINER, "Created new PluginContext {0}", pluginContext);

            try
            {
                pushContext(pluginContext);
                
                // GUI functions run inside a nested native event loop unless the JVM is headless.
                // All other functions run on this thread.
                boolean spawnEventLoop = theFunction.isGuiFunction() && !isHeadless(); 
                
                Runnable pluginTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        log.config("=== Executing plugin function " + theFunction.getName() + " on thread " + Thread.currentThread().getName() + " ===");
                        // Sets the context class loader of whichever thread runs the task, the
                        // event thread or the caller.
                        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                        // The function writes its result into pluginContext, which is read back
                        // after runTask returns.
                        thePlugin.invokeFunctionNoErrors(theFunction, pluginContext, convertedParams);
                        log.log(Level.FINE, "Invocation of {0} successful on thread {1}", new Object[]{theFunction, Thread.currentThread().getName()});
                        result[0] = 0;
                    }
                    
                    @Override
                    public String toString()
                    {
                        return "Run task for plugin function: " + theFunction; 
                    }
                };
                
                
                // The window that belongs to the calling thread is the one runTask disables and
                // uses as the dialog parent.
                long currentWindowRef = _getThreadWindowReference();
                runTask(pluginTask, spawnEventLoop, currentWindowRef);
                
                FMType functionResult = pluginContext.getFunctionResult();
                
                // A null result is replaced with empty text, so the result holder receives a value
                // in every case that reaches this point.
                if(functionResult == null)
                {
                    log.log(Level.FINE, "Function result was null in main thread " + Thread.currentThread().getName() + " for " + theFunction + "; replacing with empty string");
                    functionResult = new FMText("");
                }
                log.log(Level.FINE, "Result in main thread " + Thread.currentThread().getName() + ": " + functionResult);
                // The result holder token is wrapped on the main thread captured above, and the
                // result is written into it.
                FMData resultHolder = new FMData(resultHolderCToken, mainThread);
                functionResult.writeToData(resultHolder);
                
                // A dialog needs an error, an error object different from the last one shown, a
                // display, and the plugin's permission.
                if(thePlugin.getLastError() != null && thePlugin.getLastError() != lastErrorComplainedAbout && !isHeadless() && thePlugin.allowErrorDialogs())
                {
                    // Only show a dialog for expired licenses, or when a script runs without error capture
                    try
                    {
                        // An expired license always qualifies. Otherwise the FileMaker calculation
                        // must return 1, which means error capture is off and a script is running.
                        if(thePlugin.getLastError() instanceof ExpiredLicenseException              
                                || getCurrentContext().evaluateExpression("Get(ErrorCaptureState)=0 and not isempty(Get(ScriptName))").getLongData() == 1)
                        {
                            // The error is recorded before the dialog is scheduled, so repeated
                            // calls with the same error object do not queue more dialogs.
                            lastErrorComplainedAbout = thePlugin.getLastError();
                            
                            final String lastErrorString = thePlugin.getLastErrorString();
                            final String title = thePlugin.getName() + " Error";
                            
                            // invokeLater lets doFunction return to FileMaker without waiting for
                            // the modal dialog to close.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    JOptionPane.showMessageDialog(null, lastErrorString, title , JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                    catch(Exception e)
                    {
                        // A failure to evaluate the condition or to schedule the dialog is only
                        // logged and does not change the function result.
                        log.log(Level.SEVERE, "Unable to show error dialog for " + thePlugin.getLastError(), e);
                    }
                }
            }
            finally
            {
                popContext();
            }

            // Every 10000th call that gets past the pop forces a collection and resets the
            // counter. Calls that throw before this point do not count.
            if(++callCounter == 10000)
            {
                log.fine("Garbage collection");
                
                System.gc();                
                
                callCounter = 0;
            }

        }
        catch(FMException e)
        {
            log.log(Level.SEVERE, "FMException: " + e.toString(), e);
            // The FMException error code becomes the return value, as with -3 for an unknown ID.
            result[0] = e.getErrorCode();
        }
        catch(ThreadDeath e)
        {
            log.log(Level.SEVERE, "Received ThreadDeath: " + e.toString(), e); 
            throw e;
        }
        catch(Throwable t)
        {
            log.log(Level.SEVERE, "Throwable: " + t.toString(), t);
            // Any other failure, including conversion errors, returns -1.
            result[0] = -1;
        }
        finally
        {
            log.fine("finished doFunction: " + (theFunction != null ? theFunction.getName() : String.valueOf(functionID)));
            // When the stack is empty after the pop, meaning no outer call is still running, the
            // native _clearMemory is called under the same lock that guards the stack.
            synchronized(fmInvocationLock)
            {
                if(currentContextStack.size() == 0)
                    _clearMemory(); 
            }
        }

        if(log.isLoggable(Level.FINE))
        {
            // The duration is measured only when FINE is loggable and covers the whole call,
            // including any nested event loop.
            int duration = (int)(System.currentTimeMillis() - startTime); 
            log.fine("Plugin function completed in " + duration + " milliseconds");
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
        // This variant posts the task to the AWT event queue and blocks in the instance native
        // event loop until the task's finally block stops it.
        if (spawnEventLoop) {

            Runnable guiTask = new Runnable() {

                public void run() {
                    try {
                        task.run();
                    } finally {
                        log.fine("<- Stopping event loop...");
                        // Stopping in finally ensures _startEventLoop returns even when the task
                        // throws.
                        _stopEventLoop();
                    }
                }
            };

            initAwt();
            // The last argument tells InvocationEvent to catch what the task throws, so it can be
            // rethrown below.
            InvocationEvent event = new InvocationEvent(
                    Toolkit.getDefaultToolkit(), guiTask, null, true);

            log.fine("-> Starting event loop...");
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
            // Blocks this thread and pumps native events while the event thread runs the task.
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

    private void runTask(final Runnable task, boolean spawnEventLoop, final long currentWindowRef) throws Exception
    {
        if(spawnEventLoop)            
        {
            // Lets the caller tell a finished task apart from an event loop that returned early.
            final AtomicBoolean isTaskFinished = new AtomicBoolean(false);

            Runnable guiTask = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Only the outermost loop attaches the root frame. Nested GUI calls reuse
                        // the frame already set.
                        if(eventLoopDepth.intValue() == 1) 
                        {
                            setRootFrameParent(currentWindowRef);
                        }
                        else
                        {
                            log.fine("Don't create root frame parent, because eventLoopDepth is " + eventLoopDepth);
                        }
                                
                        log.fine("task.run start: " + task.toString());
                        task.run();
                        log.fine("task.run stop: " + task.toString());
                    }
                    catch(Exception t)
                    {
                        log.log(Level.SEVERE, "Error while running GUI task: " + task, t);
                        return;
                    }
                    finally
                    {
                        log.fine("guiTask finished processing: " + task.toString());

                        // On Mac the outermost task disposes the root frame after each run. On
                        // Windows frames stay cached in rootFrames.
                        if(eventLoopDepth.intValue() == 1 && FMFileUtils.isMac)
                        {
                            finishedRootFrame();
                        }
                        
                        // The flag is set before the loop is stopped, so the caller sees it as
                        // soon as startEventLoop returns.
                        isTaskFinished.set(true);

                        stopEventLoop();
                    }
                }
            };

            // On Windows the FileMaker window is disabled while the GUI task runs and re-enabled
            // in the finally block below.
            if(!FMFileUtils.isMac) 
            {
                enableWindow(currentWindowRef, false);
                log.fine("Disabled window " + currentWindowRef + " / " + _getWindowTitle(currentWindowRef)
                        + " / thread ID: " + _getWindowThreadId(currentWindowRef) + " / is child: " + _isChildWindow(currentWindowRef));
            }
            
            try
            {
                initAwt(); 
                // The depth is raised before the event is posted, so the task of the outermost
                // call sees 1 when it runs.
                int newDepth = eventLoopDepth.incrementAndGet();
                log.fine("eventLoopDepth was incremented to " + newDepth + "; Triggering main startEventLoop() for Runnable: " + task);
                
                final Object eventRunLock = new Object();
                // eventRunLock is the notifier: InvocationEvent calls notifyAll on it after
                // dispatch, which wakes the wait loop below.
                final InvocationEvent event = new InvocationEvent(Toolkit.getDefaultToolkit(), guiTask, eventRunLock, true);
                log.fine("Posting plugin task to system event queue: " + task); 
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
                
                // At depth 1 an early loop exit is retried until the task finishes. At deeper
                // levels the loop is left even if the task has not finished.
                while(true)
                {
                    startEventLoop();
                    
                    if(!isTaskFinished.get() && eventLoopDepth.intValue() <= 1)
                    {
                        log.info("*** Event loop finished before isTaskFinished flag was set; re-entering event loop"); 
                    }
                    else
                    {
                        break; 
                    }
                }
                
                // Removes this call's own level. The check keeps the counter from going below
                // zero.
                if(eventLoopDepth.intValue() > 0)
                {
                    log.fine("Main event loop finished; current eventLoopDepth is " + eventLoopDepth + "; decrementing eventLoopDepth. Main thread task: " + task); 
                    eventLoopDepth.decrementAndGet();
                }
                
                if(FMFileUtils.isMac)
                {
                    int extraLoops = 0;
                    
                    // On Mac, levels still left by re-entrant calls each get an extra loop and a
                    // decrement. For example, depth 1 here gives one extra loop, depth 0, and then
                    // one stopEventLoop.
                    while(eventLoopDepth.intValue() != 0)
                    {
                        extraLoops++;
                        log.fine("Triggering extra event loop to finish re-entrant calls, extraLoops is now " + extraLoops + " and eventLoopDepth is " + eventLoopDepth);
                        startEventLoop();
                        
                        newDepth = eventLoopDepth.decrementAndGet();
                        log.fine("Decremented eventLoopLock to " + newDepth); 
                    }
                    
                    for(; extraLoops > 0; extraLoops--)
                    {
                        log.fine("Stopping extra event loop to unwind re-entrant calls, there are " + extraLoops + " to unwind");
                        stopEventLoop();
                    }
                }
                
                if(log.isLoggable(Level.FINE))
                    log.fine("<< FINISHED ALL EVENT LOOPS for " + task + "; eventLoopDepth is " + eventLoopDepth + " >>"); 
                
                // Waits in 5-second steps until the task has finished, logging a warning after
                // each timeout and waiting again.
                synchronized(eventRunLock)
                {
                    while(true)
                    {
                        if(isTaskFinished.get())
                        {
                            log.fine("isTaskFinished AtomicBoolean flag is set to true; returning from runTask()"); 
                            break;
                        }
                        else
                        {
                            int timeToWait = 5000; 
                            eventRunLock.wait(timeToWait); 
                            log.warning("We have been waiting " + timeToWait + " milliseconds; may be deadlocked. This can be caused if startEventLoop() exits prematurely and stops pumping events. Will continue to wait, but this will probably not release."); 
                        }
                    }
                }
                
                // Reached only for exceptions the event caught itself, since the task's Exceptions
                // were logged inside guiTask.
                if(event.getException() != null)
                    throw event.getException();
                
            }
            finally
            {
                // Runs whatever the outcome, so the FileMaker window is enabled again and brought
                // to the front.
                if(!FMFileUtils.isMac) 
                {
                    enableWindow(currentWindowRef, true);
                    _setForegroundWindow(currentWindowRef);
                    log.fine("Enabled and set foreground window " + currentWindowRef + " / " + _getWindowTitle(currentWindowRef)
                            + " / thread ID: " + _getWindowThreadId(currentWindowRef) + " / is child: " + _isChildWindow(currentWindowRef));
                }
            }
        }
        else
        {
            // Non-GUI tasks run on the calling thread and throw straight to the caller.
            task.run();
        }
    }
    
    
    /**
     * Embedded frames cached by native window reference, so a window that is used again gets the
     * same frame.
     */
    private static Map<Long, EmbeddedFrame> rootFrames = new HashMap<Long, EmbeddedFrame>(2);
    
    
    private static void setRootFrameParent(long currentWindow)
    {
        log.fine("FrontWindowRef is " + frontWindowRef + " / Current window is " + currentWindow);
        
        // On Mac the frame is set up for every outermost task. On Windows it is set up only when
        // the window differs from frontWindowRef.
        if(FMFileUtils.isMac || currentWindow != frontWindowRef)
        {
            log.fine("Current window changed from  " + frontWindowRef + "  to " + currentWindow +"; setting root frame parent"); 
            log.fine(Thread.currentThread() + ": Setting root frame to window " + currentWindow + " / " + _getWindowTitle(currentWindow)
                    + " / thread ID: " + _getWindowThreadId(currentWindow) + " / is child: " + _isChildWindow(currentWindow)); 
            
            // On Mac a frame left from an earlier task is disposed first.
            if(embeddedFrame != null && FMFileUtils.isMac) 
            {
                log.warning("*** setRootFrameParent was called when there is already an embeddedFrame! Disposing.");
                finishedRootFrame();
            }
            
            // The new reference is stored before frame creation, so it stays set even if creation
            // fails below.
            frontWindowRef = currentWindow;
            
            try
            {
                if(rootFrames.containsKey(frontWindowRef))
                {
                    embeddedFrame = rootFrames.get(frontWindowRef);
                }
                else
                {
                    Class<?> nativeFrameClass;
                    if(FMFileUtils.isMac)
                    {
                        // The platform's embedded frame class is loaded by name and built through
                        // its constructor that takes the native window handle.
                        nativeFrameClass = Class.forName("apple.awt.CEmbeddedFrame");
                    }
                    else
                    {
                        nativeFrameClass = Class.forName("sun.awt.windows.WEmbeddedFrame");
                    }
                    Constructor<?> constructor = nativeFrameClass.getConstructor(long.class);
                    Long peerInfo = frontWindowRef; 
                    
                    embeddedFrame = (EmbeddedFrame) constructor.newInstance(peerInfo);
                    embeddedFrame.pack();   
                    
                    // setBoundsPrivate is not public, so reflection with setAccessible is needed.
                    // The frame is placed at 300,300 with zero size.
                    Method setBoundsMethod = EmbeddedFrame.class.getDeclaredMethod("setBoundsPrivate", int.class, int.class, int.class, int.class);
                    setBoundsMethod.setAccessible(true); 
                    setBoundsMethod.invoke(embeddedFrame, 300, 300, 0, 0);
                        
                    embeddedFrame.setVisible(true);
                    
                    // Cached only after the frame was created and made visible.
                    rootFrames.put(frontWindowRef, embeddedFrame);
                }
                
                // JOptionPane dialogs opened without an owner now use this frame.
                JOptionPane.setRootFrame(embeddedFrame);    
            }
            catch(Exception t)
            {
                // Failure is only logged, and JOptionPane keeps its previous root frame.
                log.log(Level.WARNING, "Could not set the parent for the root frame, modal dialogs will not work correctly", t);
            }
        }
    }

    
    public static void finishedRootFrame()
    {
        try
        {
            log.fine("Disposing embeddedFrame"); 
            if(embeddedFrame != null)
                embeddedFrame.dispose();
            // Removes the cache entry for the current window before the reference is reset to 0,
            // so a later setRootFrameParent on Windows builds the frame again.
            rootFrames.remove(frontWindowRef);
            embeddedFrame = null;
            frontWindowRef = 0;
            JOptionPane.setRootFrame(null);
        }
        catch(Exception t)
        {
            log.log(Level.WARNING, "Could not dispose of root frame", t);
        }
    }
    

    /**
     * Creates a frame for the FileMaker Pro application's window when
     * running on either Windows or Mac OS.  Returns null when not running
     * inside FileMaker.
     *
     * @return a native frame
     */
    public static Frame createNativeFrame() {
        // Reparenting is enabled by default.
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
        // isRunningInFilemaker turns true only at the end of a successful fmxInit.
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
                    // On Windows with reparent, a plain Frame subclass is returned. Each time its
                    // graphics configuration is asked for, it schedules a pass that attaches owned
                    // dialogs to the FileMaker front window.
                    return new Frame() {

                        public GraphicsConfiguration getGraphicsConfiguration() {
                            EventQueue.invokeLater(new Runnable() {

                                public void run() {
                                    Window[] children = getOwnedWindows();
                                    for (int n = 0; n < children.length; n++) {
                                        Window c = children[n];
                                        if (c instanceof Dialog) {
                                            // addNotify creates the dialog's peer, so the native
                                            // window handle exists before it is read.
                                            c.addNotify();
                                            try {
                                                // The handle is read from the Windows peer's hwnd
                                                // field through reflection.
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
                                                // Uses frontWindowRef as it is when the pass runs,
                                                // which is 0 when no root frame is set.
                                                _setWindowParent(dialogWindowRef,
                                                        frontWindowRef);
                                            } catch (Exception e) {
                                                // Reflection failures are rethrown on the event
                                                // thread as RuntimeExceptions.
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

            // On Mac, and on Windows without reparent, the embedded frame wraps the current front
            // FileMaker window.
            Long peerInfo = new Long(_getFrontWindowReference());
            log.fine("Native window reference is " + peerInfo);
            nativeFrame =
                    (Frame) nativeFrameClass.getConstructor(long.class).newInstance(peerInfo);
        } catch (Exception e) {
            // Any failure gives a plain Frame with no native parent in place of an exception.
            nativeFrame = new Frame();
            log.log(Level.WARNING,
                    "Could not create native Frame, just using regular java Frame instead",
                    e);
        }

        return nativeFrame;
    }

    /**
     * Starts AWT while running a native event loop until the AWT thread
     * has touched the system event queue.
     */
    public static void initAwt()
    {
        // Runs once per JVM and does nothing when headless.
        if(isAwtInitialized || isHeadless())
            return;
        
        if(FMFileUtils.isMac)
        {
            log.fine("initAwt called in Java");
            // On Mac a helper thread touches the system event queue, which starts AWT, while this
            // thread runs the native event loop. The helper stops the loop in finally, so this
            // thread resumes even if AWT startup throws.
            Runnable startAwt = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Toolkit toolkit = Toolkit.getDefaultToolkit();
                        toolkit.getSystemEventQueue().peekEvent();
                        log.info("Initialized AWT successfully  from " + Thread.currentThread()); 
                    }
                    finally
                    {
                        stopEventLoop();
                    }
                }
            };
            
            Thread awtThread = new Thread(startAwt);
            awtThread.start();
            
            startEventLoop();
        }
        else 
        {
            try
            {
                // On Windows AWT is started through the toolkit's embeddedInit, called by
                // reflection. Any failure becomes a RuntimeException.
                Class.forName("sun.awt.windows.WToolkit").getMethod("embeddedInit").invoke(null);
                log.info("Initialized AWT successfully from " + Thread.currentThread()); 
            }
            catch(Exception e)
            {
                throw new RuntimeException("Could not initialize AWT", e);
            }
        }
        
        // Set only after success, so a failed Windows start is tried again on the next call.
        isAwtInitialized = true; 
    }

    
    /**
     * Pushes the context onto the stack of the plugin bridge and runs any
     * queued FileMaker operations with it.
     *
     * @param pluginContext
     */
    private void pushContext(PluginContext pluginContext)
    {
        synchronized(fmInvocationLock)
        {
            // A non-empty stack means nested or overlapping calls. The warning lists the function
            // of each context on the stack, which is null for init, idle, shutdown and preferences
            // contexts.
            if(currentContextStack.size() > 0)
            {
                List<PluginFunction> previousCalls = new ArrayList<PluginFunction>(currentContextStack.size());
                for(PluginContext context: currentContextStack)
                    previousCalls.add(context.getWhichFunction());
                
                log.log(Level.WARNING, 
                        "pushContext called with function ("
                        + pluginContext.getWhichFunction() + ") when stack size is "
                        + currentContextStack.size() 
                        + "; this either means it was called re-entrantly, an idle handler was called "
                        + "without waiting for a return from a previous call, or pop was not called from last invocation. "
                        + "Current thread: " + Thread.currentThread().getName() + "\n"
                        + "Previous calls: " + previousCalls); 
                
                if(log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Here is the first operation on the context stack", lastOperationStackTrace);
            }
            else
            {
                if(log.isLoggable(Level.FINE))
                    lastOperationStackTrace = new RuntimeException("First item on context queue is plugin function: " + pluginContext.getWhichFunction() );
            }
            
            currentContextStack.push(pluginContext);
            // Wakes threads blocked in getCurrentContext.
            fmInvocationLock.notifyAll();
        }

        // Run operations queued from other threads now that a FileMaker context is available
        LinkedList<FileMakerOperation> queueCopy;
        // The queue is copied and cleared under its lock, then run outside it. Operations added
        // while these run wait for the next push.
        synchronized(operationQueue)
        {
            queueCopy = new LinkedList<FileMakerOperation>(operationQueue);
            operationQueue.clear();
        }
        
        for(FileMakerOperation operation: queueCopy)
        {
            try
            {
                // Runs on the pushing thread with the new context. Each failure is logged on its
                // own, so the remaining operations still run.
                operation.run(pluginContext);
            }
            catch(Exception e)
            {
                log.log(Level.SEVERE, "Unexpected error while calling queued FileMakerOperation", e); 
            }
        }
        
        synchronized(operationQueue)
        {
            // Waiters in executeFileMakerOperation are woken only after every copied operation has
            // run.
            operationQueue.notifyAll();
        }
    }

    
    /**
     * Invoked to pop the top of the PluginContext stack.
     */
    private void popContext()
    {
        synchronized(fmInvocationLock)
        {
            try
            {
                // Pops without notifying. An empty stack is logged as a warning and not thrown.
                PluginContext context = currentContextStack.pop();
                if(context.getWhichFunction() != null)
                    log.fine("Popped context for function " + context.getWhichFunction());
            }
            catch(EmptyStackException e)
            {
                log.log(Level.WARNING, "popContext was called with an empty currentContextStack. Current thread: " + Thread.currentThread().getName(), e);
            }
        }
    }
    
    
    /**
     * @return the plugin this bridge has loaded
     */
    public Plugin getPlugin()
    {
        return thePlugin;
    }
    
    /**
     * Retrieves the current PluginContext for the plugin, waiting until one
     * is available.
     *
     * @return the current PluginContext, or null if interrupted
     */
    public PluginContext getCurrentContext()
    {
        try
        {
            synchronized (fmInvocationLock) 
            {
                // Blocks with no timeout while no FileMaker call is active. The top of the stack
                // is the innermost call.
                while (currentContextStack.isEmpty())
                    fmInvocationLock.wait();
                
                return currentContextStack.peek();
            }
        }
        catch(InterruptedException e)
        {
            // An interrupt while waiting ends in a null return.
            log.log(Level.WARNING, "Plugin was interrupted while waiting for context; returning null", e); 
        }

        return null;
    }
    
    /**
     * Thread safe way of deferring calls to have the plugin's thread
     * make them later.
     */
    private final LinkedList<FileMakerOperation> operationQueue = new LinkedList<FileMakerOperation>();

    
    public void executeFileMakerOperation(FileMakerOperation runnable) throws InterruptedException
    {
        // Blocks until some FileMaker call pushes a context.
        PluginContext context = getCurrentContext();
        
        // On the thread of the top context the operation runs at once. Otherwise it is queued, and
        // this thread waits until a pushContext has taken it from the queue and run the batch.
        if(context.getFilemakerThread() == Thread.currentThread())
        {
            runnable.run(context);
        }
        else
        {
            synchronized(operationQueue)
            {
                operationQueue.addLast(runnable);
                while(operationQueue.contains(runnable))
                    operationQueue.wait();
            }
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
    {
        // Blocks until a context exists, just like executeFileMakerOperation.
        PluginContext context = getCurrentContext();
        
        if(context.getFilemakerThread() == Thread.currentThread())
        {
            runnable.run(context);
        }
        else
        {
            // Off FileMaker's thread this only appends and returns at once. The operation runs
            // during the next pushContext.
            synchronized(operationQueue)
            {
                operationQueue.addLast(runnable);
            }
        }
    }
    
    
    private static void startEventLoop()
    {
        log.fine("-> Starting event loop from Thread (" + Thread.currentThread().getName() + ")..."); 

        try
        {
            // Blocks in the native loop for the current front window until stopEventLoop is
            // called. Errors and RuntimeExceptions are logged and rethrown.
            _startEventLoop(frontWindowRef);
        }
        catch(Error e)
        {
            log.log(Level.WARNING, "Error occurred while starting run loop", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            log.log(Level.WARNING, "RuntimeException occurred while starting run loop", e);
            throw e; 
        }
        finally
        {
            log.fine("event loop has finished"); 
        }
    }
    
    
    private static native void _startEventLoop(long windowRef);

    /**
     * Instance variant without a window, used by the two-argument runTask.
     */
    private native void _startEventLoop();

    
    /**
     * Native hook called by doFunction once the context stack is empty.
     */
    private static native void _clearMemory();

    
    private static void stopEventLoop()
    {
        log.fine("<- Stopping event loop from Thread (" + Thread.currentThread() + ")..."); 
        // Stops the loop tied to frontWindowRef as it is at the time of the call.
        _stopEventLoop(frontWindowRef); 
        log.fine("Event loop is now stopped"); 
    }


    private static native void _stopEventLoop(long windowRef);

    private native void _stopEventLoop();
    

    /**
     * Searches the plugin class for FileMaker function methods and queues
     * a PluginFunction for each non-static one so it can be registered and
     * dynamically invoked later.
     */
    private void scanFunctions()
    {
        log.log(Level.FINE, "{0} scanning functions", this); 
        // Methods named invokeFunction and static methods are skipped. Every other method returned
        // by the scanner becomes a candidate function.
        for(Method eachMethod: MethodScanner.findFMFunctions(thePlugin.getClass()))
        {
            if(eachMethod.getName().equals("invokeFunction") || Modifier.isStatic(eachMethod.getModifiers()))
                continue;
            
            try
            {
                StaticFunction eachFunction = new StaticFunction(eachMethod);
                
                String prototype = ""; 
                // The annotation's prototype is preferred. A plugin method named after the
                // function plus "Prototype" is the fallback, for example "Foo" looks for
                // "FooPrototype".
                FMFunction annotation = eachFunction.getTargetMethod().getAnnotation(FMFunction.class); 
                
                if(annotation != null)
                {
                    prototype = annotation.prototype();
                }
                else
                {
                    // Fall back to a no-arg "<functionName>Prototype" method on the plugin
                    String prototypeMethodName = eachFunction.getName() + "Prototype";
                    // A missing method leaves the prototype empty. Any other failure, including a
                    // non-String return, is logged and also leaves it empty.
                    try
                    {
                        Method prototypeMethod = thePlugin.getClass().getMethod(prototypeMethodName);
                        prototype = (String)prototypeMethod.invoke(thePlugin);
                        log.finer("Found prototype method named " + prototypeMethodName + " which returned " + prototype);
                    }
                    catch(NoSuchMethodException e)
                    {
                        log.fine("Couldn't find prototype method: " + prototypeMethodName); 
                    }
                    catch(Exception e)
                    {
                        log.log(Level.SEVERE, "Error when trying to invoke the prototype method", e);
                    }
                }
                
                eachFunction.setPrototype( prototype );
                
                // '[' marks the first optional argument, and '{' is used only when there is no
                // '['. For example, "a;b;[c]" gives the substring "a;b;", which splits into two
                // parts, so minArgs is 2. A prototype that starts with a bracket gives 0.
                int firstBracketIndex = prototype.indexOf('[');
                
                if(firstBracketIndex == -1)
                    firstBracketIndex = prototype.indexOf('{');
                
                // Without any bracket, setMinArgs is not called and the function keeps its own
                // default.
                if(firstBracketIndex >= 0)
                {
                    int minArgs; 
                    if(prototype.startsWith("[") || prototype.startsWith("{"))
                        minArgs = 0;
                    else
                        minArgs = prototype.substring(0, firstBracketIndex).split(";").length;
                        
                    eachFunction.setMinArgs(minArgs);
                }
                    
                // customizeFunction can change the function or return false to keep it from being
                // registered.
                if(thePlugin.customizeFunction(eachFunction))
                    queueFunction(eachFunction);
            }
            catch(FMType.UnsupportedTypeConversionException e)
            {
                // A function whose types cannot be converted is skipped, and scanning goes on with
                // the next method.
                log.log(Level.WARNING, "Can't do conversions for at least one plugin function", e); 
            }
        }
    }

    
    /**
     * Queues the provided plugin function so it will be registered later.
     *
     * @param theFunction the new function to queue
     */
    private void queueFunction(PluginFunction theFunction)
    {
        functionsToRegister.add(theFunction);
    }


    /**
     * Called from fmxInit when the plugin has been initialized.  Registers
     * the queued functions so they appear in FileMaker.
     */
    private void registerAllFunctions()
    {
        // Registers in scan order, so a later function whose ID clashes with an earlier one is the
        // one moved.
        for(PluginFunction eachFunction: functionsToRegister)
            registerFunction(eachFunction);
    }


    /**
     * Register the given function with the FileMaker plugin framework.
     * A function whose ID is already registered is skipped with a warning.
     *
     * @param theFunction
     */
    public void registerFunction(PluginFunction theFunction)
    {
        log.log(Level.INFO, "{0} registering {1}", new Object[]{this, theFunction}); 

        Short functionId = theFunction.getFunctionID();
        String functionSignature = theFunction.getName();
        // A non-blank prototype gives "Name( prototype )". Otherwise FileMaker sees only the name.
        if(theFunction.getPrototype().trim().length() > 0)
            functionSignature += "( " + theFunction.getPrototype() + " )";
        
        log.fine("Registering the function in C++ with params "
                + thePlugin.getShortId().toString() + ", "
                + theFunction.getFunctionID() + ", "
                + theFunction.getName() + ", "
                + functionSignature + ", "
                + theFunction.getMinArgs() + ", "
                + theFunction.getMaxArgs() + ", "
                + theFunction.getFlags() 
                );

        PluginFunction oldFunction = functionIDMap.get(functionId);

        // On an ID clash with a differently named function, move to the next free ID
        do {
            // A clash with a different name tries the next ID until a free one is found. For
            // example, "B" asking for ID 5 held by "A" moves to 6 if 6 is free. The Short wraps
            // from 32767 to -32768.
            if(oldFunction!=null)
            {
                if(!oldFunction.getName().equals(theFunction.getName()))
                {
                    functionId++; 
                    log.warning("*** WARNING: function: " + theFunction.getName()
                            + " assigned new ID to avoid overwriting function: " + oldFunction.getName()); 
                    oldFunction = functionIDMap.get(functionId);
                }
                else
                {
                    // The same name at the same ID replaces the old entry: the old native
                    // registration is removed first.
                    log.warning("*** WARNING: function " + theFunction.getName() + " with ID " + functionId
                            + " has already been registered with the function ID for "
                            + oldFunction.getName() +". "
                            + theFunction.getName() + " will replace it in the function list." );
                    _unregisterFunction(thePlugin.getShortId().toString(), functionId);
                    
                    break; 
                }
            }
            else
            {
                break; 
            }
        } while(true); 
        
        try
        {
            // The seven-argument native overload takes min args, max args and flags in its last
            // three positions.
            _registerFunction(
                    thePlugin.getShortId().toString(),
                    functionId,
                    theFunction.getName(),
                    functionSignature,
                    theFunction.getMinArgs(),
                    theFunction.getMaxArgs(),
                    theFunction.getFlags() );
        }
        finally
        {
            log.fine("_registerFunction returned"); 
        }
        
        // The map is updated only after the native call returns, and it is keyed by the possibly
        // moved ID, which doFunction uses for lookup.
        functionIDMap.put(functionId, theFunction);
    }

    
    private void unregisterAllFunctions()
    {
        // The IDs are copied because unregisterFunction removes entries from the map while the
        // loop runs.
        Set<Short> ids = new HashSet<Short>(functionIDMap.keySet());
        for( short functionId: ids)
            unregisterFunction(functionId);
    }

    
    public void unregisterFunction(short functionId)
    {
        log.log(Level.INFO, "{0} unregistering function with ID {1}", new Object[]{this, functionId});

        PluginFunction oldFunction = functionIDMap.get(functionId);

        // An unknown ID is only warned about. The native unregister and the map removal still run.
        if(oldFunction == null)
            log.warning("*** WARNING: function was never registered with ID " + functionId + "; it cannot be unregistered.");

        _unregisterFunction(thePlugin.getShortId().toString(), functionId);
        functionIDMap.remove(functionId);
    }
    
    
    /**
     * Built on first use per bridge from majorVersion, so it should be read only after fmxInit has
     * set the version.
     */
    private EnumMap<ClipboardType, String> clipboardFormatMap;


    
    /**
     * Declaration order sets priority: getBestFileMakerClipboardFormat checks the EnumMap values
     * in this order.
     */
    public enum ClipboardType
    {
        layout,
        script,
        scriptStep,
        field,
        table,
        customFunction,
        plainText;
    }

    
    public String[] getClipboardFormats()
    {
        String[] result;

        // Mac returns format names, and Windows returns numeric format IDs converted to decimal
        // strings such as "1".
        if(FMFileUtils.isMac)
        {
            result = (String[]) _getClipboardFormatsMac();
        }
        else
        {
            int[] formats = _getClipboardFormatsWin();
            result = new String[formats.length];
            for(int i = 0; i < formats.length; i++)
                result[i] = String.valueOf(formats[i]);
        }

        return result;
    }


    
    public String getBestFileMakerClipboardFormat()
    {
        HashSet<String> availableFormats = new HashSet<String>(Arrays.asList(getClipboardFormats()));
        
        // Returns the first mapped format present on the clipboard. For example, when both layout
        // and plain text are there, the layout format wins.
        for(String fmFormat: getClipboardFormatMap().values())
        {
            if(availableFormats.contains(fmFormat))
                return fmFormat;
        }
        
        // Thrown when none of the mapped formats is on the clipboard.
        throw new IllegalStateException("The clipboard does not contain data in any recognizable format");
    }
    
    private EnumMap<ClipboardType, String> getClipboardFormatMap()
    {
        if(clipboardFormatMap == null)
        {
            clipboardFormatMap = new EnumMap<ClipboardType, String>(ClipboardType.class);

            if(FMFileUtils.isMac)
            {
                clipboardFormatMap.put(ClipboardType.table, "dyn.agk8zuxnykk" );
                clipboardFormatMap.put(ClipboardType.field, "dyn.agk8zuxngku");
                // The layout identifier depends on the major version, with a different one from 12
                // on.
                if(majorVersion >= 12)
                {
                    clipboardFormatMap.put(ClipboardType.layout, "dyn.ah62d4rv4gk8zuxnqgk");
                }
                else
                {
                    clipboardFormatMap.put(ClipboardType.layout, "dyn.agk8zuxnqm6");
                }
                clipboardFormatMap.put(ClipboardType.script, "dyn.agk8zuxnxkq");
                clipboardFormatMap.put(ClipboardType.scriptStep, "dyn.agk8zuxnxnq");
                clipboardFormatMap.put(ClipboardType.customFunction, "dyn.agk8zuxngm2");
                clipboardFormatMap.put(ClipboardType.plainText, "com.apple.traditional-mac-plain-text");
            }
            else
            {
                // The native side returns the registered format IDs in this fixed order
                int[] intFormats = _getAllClipboardFormatsWin(majorVersion);
                // n is pre-incremented, so the first five entries are read, in order, as script,
                // scriptStep, field, table and layout. Plain text uses CF_TEXT, and customFunction
                // is not mapped on Windows.
                int n = -1; 
                clipboardFormatMap.put(ClipboardType.script, String.valueOf(intFormats[++n]));
                clipboardFormatMap.put(ClipboardType.scriptStep, String.valueOf(intFormats[++n]));
                clipboardFormatMap.put(ClipboardType.field, String.valueOf(intFormats[++n]));
                clipboardFormatMap.put(ClipboardType.table, String.valueOf(intFormats[++n]));
                clipboardFormatMap.put(ClipboardType.layout, String.valueOf(intFormats[++n]));
                clipboardFormatMap.put(ClipboardType.plainText, String.valueOf(CF_TEXT));
            }
        }

        return clipboardFormatMap;
    }

    
    /**
     * The standard Windows clipboard text format.
     */
    private static final int CF_TEXT = 1; 

    
    public byte[] getClipboardData(String whichFormat, boolean isFileMaker)
    {
        byte[] result;

        if(FMFileUtils.isMac)
        {
            result = _getClipboardDataMac(whichFormat);
        }
        else
        {
            // The format string must be a decimal number, or Integer.valueOf throws
            // NumberFormatException.
            byte[] tempResult = _getClipboardData(Integer.valueOf(whichFormat));

            // Strip the 4-byte length prefix FileMaker puts in front of its own formats
            if(isFileMaker && tempResult != null && tempResult.length > 4 && !String.valueOf(CF_TEXT).equals(whichFormat))
            {
                // Only FileMaker formats other than CF_TEXT that are longer than 4 bytes lose the
                // prefix. For example, 10 bytes give 6. Data of 4 bytes or less is returned
                // unchanged.
                result = new byte[tempResult.length - 4];
                System.arraycopy(tempResult, 4, result, 0, result.length);
            }
            else
            {
                result = tempResult;
            }
        }

        return result;
    }

    /**
     * Thrown from the handler to stop parsing at the first recognized element. Being a
     * SAXException, it passes out through the parser carrying the type.
     */
    private static class StopParseException extends SAXException
    {
        private ClipboardType type;

        private StopParseException( ClipboardType type )
        {
            this.type = type;
        }

        public ClipboardType getType()
        {
            return type;
        }
    }
    
    
    public ClipboardType getClipboardType(String xmlData) throws InvalidClipboardException
    {
        try
        {
            // External general and parameter entities and external DTD loading are turned off, so
            // parsing reads only the given string.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = parserFactory.newSAXParser();
            // Stops parsing at the first element that identifies the FileMaker type
            DefaultHandler handler = new DefaultHandler()
            {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes ) throws SAXException
                {
                    // The first matching element in document order decides, and names are matched
                    // with case. For example, a Field element inside a snippet gives field.
                    if("Layout".equals(qName))
                        throw new StopParseException(ClipboardType.layout);
                    else if("Field".equals(qName))
                        throw new StopParseException(ClipboardType.field);
                    else if("Script".equals(qName))
                        throw new StopParseException(ClipboardType.script);
                    else if("Step".equals(qName))
                        throw new StopParseException(ClipboardType.scriptStep);
                    else if("BaseTable".equals(qName))
                        throw new StopParseException(ClipboardType.table);
                    else if("CustomFunction".equals(qName))
                        throw new StopParseException(ClipboardType.customFunction);
                }
            };

            // The string is encoded as UTF-8 before parsing.
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
            parser.parse(bais, handler);
            throw new InvalidClipboardException("The provided XML data contains valid XML, but it is not a recognized FileMaker type");
        }
        catch(StopParseException e)
        {
            // Caught before the general SAXException, which it extends, so a recognized element is
            // not reported as plain text.
            return e.getType();
        }
        catch(SAXException e)
        {
            log.warning("The clipboard does not contain valid XML");
            // Text that is not well-formed XML is treated as plain text.
            return ClipboardType.plainText;
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        catch(ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }
    }


    public String getClipboardFormatString(ClipboardType whichType)
    {
        // Returns null for a type with no mapping, such as customFunction on Windows.
        return getClipboardFormatMap().get(whichType);
    }

    
    public void setClipboardData(String whichFormat, byte[] data, boolean isFileMaker, boolean clearExisting)
    {
        if(FMFileUtils.isMac)
        {
            _setClipboardDataMac(whichFormat, data);
        }
        else
        {
            // FileMaker formats carry a 4-byte little-endian length prefix
            if(isFileMaker && !String.valueOf(CF_TEXT).equals(whichFormat))
            {
                // The length is written little-endian before the data. For example, 300 bytes
                // (0x012C) give the prefix 0x2C, 0x01, 0x00, 0x00.
                byte[] newData = new byte[data.length + 4];
                byte b1 = (byte)data.length;
                byte b2 = (byte)(data.length >> 8);
                byte b3 = (byte)(data.length >> 16);
                byte b4 = (byte)(data.length >> 24);
                System.arraycopy(new byte[]{b1,b2,b3,b4}, 0, newData, 0, 4);

                System.arraycopy( data, 0, newData, 4, data.length);

                data = newData;
            }

            // The format string must be a decimal number here too.
            _setClipboardData(Integer.valueOf(whichFormat), data, clearExisting);

            if(clearExisting && !FMFileUtils.isMac && !"2".equals(whichFormat))
            {
                // When clearing, format "2" also gets empty data. The inner call passes
                // isFileMaker and clearExisting as false, so it adds no prefix and does not call
                // itself again.
                setClipboardData("2", new byte[0], false, false);
            }
        }
    }
    
    /**
     * Returns format IDs in the order getClipboardFormatMap reads them.
     */
    private static native int[] _getAllClipboardFormatsWin(short fmVersion);


    private static native int[] _getClipboardFormatsWin();


    private static native Object[] _getClipboardFormatsMac();


    private static native byte[] _getClipboardData(int format);


    private static native byte[] _getClipboardDataMac(String format);


    private static native void _setClipboardDataMac(String format, byte[] data);

    
    private static native void _setClipboardData(int format, byte[] data, boolean clearExisting);


    /**
     * Used for the preferences parent and for native frames.
     */
    private static native long _getFrontWindowReference();

    private static native long _setWindowParent(long windowRef,
                                                long parentWindowRef);

    
    /**
     * Used by doFunction to choose the window to disable and use as parent.
     */
    private static native long _getThreadWindowReference();


    /**
     * Thin wrapper used by runTask to disable and re-enable the FileMaker window on Windows.
     */
    private static void enableWindow(long windowRef, boolean enable)
    {
        _enableWindow(windowRef, enable);
    }


    private static native void _enableWindow(long windowRef, boolean enable);

    
    private static native boolean _setForegroundWindow(long windowRef);


    private static native String _getWindowTitle(long windowRef);


    private static native long _getWindowThreadId(long windowRef);


    private static native boolean _isChildWindow(long windowRef);
    
    
    /**
     * registerFunction passes min args, max args and flags as the last three values.
     */
    private native void _registerFunction(String pluginId,
            short functionID,
            String name,
            String prototype,
            int numberOfParams,
            int numberOfVariadicFixedParams,
            int options
    );

    
    private native void _registerFunction(String pluginId, short functionId,
                                          String bundlePath, String functionName,
                                          String functionSignature,
                                          int minArgs, int maxArgs, int flags);

    /**
     * Called by unregisterFunction and by registerFunction when a same-named function is replaced.
     */
    private native void _unregisterFunction(String pluginId, short functionID);


    
    //**************************************************************************
    // GETTERS
    //**************************************************************************

    /**
     * The instance ID passed in by FileMaker during initialization.
     *
     * @return the instance ID
     */
    public long getInstanceID()
    {
        // Zero until fmxInit stores the value from FileMaker.
        return instanceID;
    }

    
    /**
     * Gets a handle to the plugin instance.
     *
     * @return a reference to the plugin implementation instance
     */
    Plugin getThePlugin()
    {
        // Package-private accessor that returns the same object as getPlugin.
        return thePlugin;
    }

    
    /**
     * Returns the chosen API Version for this plugin.
     *
     * @return the chosen API Version
     */
    public short getApiVersion()
    {
        // Stored even when fmxInit rejects the version.
        return apiVersion;
    }

    
    /**
     * Returns true if the current environment has been marked as headless.
     * If headless, certain features of the framework will not be available,
     * such as AWT initialization and GUI event loops.
     *
     * @return true if currently running in headless mode.
     */
    private static boolean isHeadless()
    {
        // Used to skip the look and feel, AWT start, event loops and dialogs.
        return GraphicsEnvironment.isHeadless();
    }


    //**************************************************************************
    // TEST METHODS
    //**************************************************************************

    /**
     * Clears the shared <code>PluginBridge</code> instance.
     */
    static void clearSharedInstance()
    {
        // Only the instance, the class name and the bundle path are reset. The next sharedInstance
        // call runs setup again and rereads the manifest, while other static state such as
        // isAwtInitialized and the log file stays as it is.
        log.log(Level.WARNING, "{0} clearing sharedInstance", sharedInstance); 
        sharedInstance = null;
        pluginClassName = null;
        bundlePath = null;
    }

    @Override
    public String toString()
    {
        // Only the instance ID is shown, and it appears in the registration log lines.
        return "PluginBridge{" +
                "instanceID=" + instanceID +
                '}';
    }
    
    
    public static boolean isVersion8Loaded()
    {
        // True once the version 8 library has loaded in this JVM.
        return version8Loaded;
    }
}
