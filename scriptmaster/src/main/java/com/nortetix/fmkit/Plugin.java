package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plugin is the superclass for FMKit plugins. The following is a minimal subclass:<br/>
 * <pre>
 * public class DoublePlugin extends Plugin {
 *
 * 	public QuadChar getShortId() {
 * 		return new QuadChar("DPLG");
 * 	}
 *
 * 	public String getName() {
 * 		return "DoublePlugin";
 * 	}
 *
 * 	public String getHelpText() {
 * 		return "This simple plugin function doubles the argument.";
 * 	}
 *
 * 	protected VersionInfo getVersion() {
 * 		return new VersionInfo("1.0dv1", "$Id$", 2005);
 * 	}
 *
 * 	// doubles the argument.
 * 	public Integer DoubleNumber(Integer num) {
 * 		return new Integer(num.intValue() * 2);
 * 	}
 * }
 * </pre>
 */
public abstract class Plugin {
    private static final Logger log = Logger.getLogger(Plugin.class.getName());
    /**
     * Cleared at the start of every call except the LastError-style functions, so those can still
     * report the failure of the call before them.
     */
    private Throwable lastError;

    private Short applicationType;
    /**
     * A stack of the functions currently running. Nested calls push and pop, and getLast is always
     * the innermost call.
     */
    private LinkedList currentFunctions = new LinkedList();
    private PluginBridge pluginBridge;

    /**
     * Returns the FileMaker plugin short ID.  The short ID is a four-letter String identifier which
     * must be unique for each plugin.
     *
     * @return a <code>QuadChar</code> uniquely identifying this plugin to FileMaker.
     */
    public abstract QuadChar getShortId();

    /**
     * Returns a human readable identifier for the plugin.  This String is displayed in the page setup dialog
     * that appears when the plugin returns a GUI function.
     *
     * @return a <code>String</code> describing the plugin's purpose
     */
    public abstract String getName();

    /**
     * Returns a <code>String</code> containing help for this plugin, which will appear in the page setup dialog
     * when the plugin returns a GUI function.  Ordinarily this will just duplicate the help text in the protoype,
     * but you may wish to include additional help instructions here.
     *
     * @return a descriptive <code>String</code> containing human-readable help for the plugin.
     */
    public abstract String getHelpText();

    /**
     * Returns the <code>VersionInfo</code> describing the current version of this plugin.
     *
     * @return the <code>VersionInfo</code> for this plugin
     */
    protected abstract VersionInfo getVersion();

    public final PluginContext getContext() {
        // Valid only after init(PluginBridge) has run; until then pluginBridge is null.
        return pluginBridge.getCurrentContext();
    }

    public PluginBridge getPluginBridge() {
        return pluginBridge;
    }

    /**
     * The bridge is set before the subclass init() runs, so init() can use it. getName and
     * getVersion are called before init(), so they must not depend on it.
     */
    final void init(PluginBridge pluginBridge) {
        this.pluginBridge = pluginBridge;
        log.config("Created new plugin instance: " + getClass().getName() + " named " + getName() + "; version: " + getVersion().stringVersion);
        init();
    }

    /**
     * Returns a <code>PluginFunction</code> object containing metadata information regarding the function currently
     * being called.  Most plugins will not want to use this method, but for some complex plugin,
     * for example one representing some external data source which is not available at the time the plugin
     * was compiled, this provides a convenient method of getting the prototype which FileMaker
     * used to invoke this function.
     * @return the <code>PluginFunction</code> now being executed
     */
    public final PluginFunction getCurrentFunction() {
        // Throws NoSuchElementException when no function is running, for example when called from
        // init().
        return (PluginFunction) currentFunctions.getLast();
    }

    /**
     * Masks the hidden arguments of the parameters array.
     * @param parameters parameter array which contains hidden parameters
     * @param replacementParameters a HashMap of name-value pairs for mapping hidden parameters to actual parameters
     * @return the parameters array
     */
    public final Object[] maskParameters(Object[] parameters, HashMap replacementParameters) {
        // Example: prototype "a; b {; opts}", parameters ["1", "2", {"k=v", "x"}] and replacements
        // {b: "*", k: "#"} give ["1", "*", {"k=#"}].
        LinkedHashMap requiredMap = new LinkedHashMap();
        LinkedHashMap additionalMap = new LinkedHashMap();

        // Get the parameter prototype and determine if the function
        // accepts additional hidden parameters.


        String prototype = getCurrentFunction().getPrototype();
        // Hidden name=value parameters are declared after a '{' in the prototype; only the names
        // before it are positional.
        int indexOfAdditional = prototype.indexOf("{");
        String[] arguments;

        // Spaces are removed from the names so they can match replacement keys, and "a; b" gives
        // [a, b].
        if (indexOfAdditional >= 0)
            arguments = prototype.substring(0, indexOfAdditional).replace(" ", "").split(";");
        else
            arguments = prototype.replace(" ", "").split(";");

        // If array of parameters includes an array of hidden parameters
        // then create a replacement array of "name=value" entries and make
        // a value-key map of the parameters and additional parameters.

        for (int i = 0; i < parameters.length; i++) {
            Object parameter = parameters[i];

            // Every Object[] parameter is merged into the same hidden map, whatever its position.
            if (parameter instanceof Object[]) {
                Object[] additionalParameters = (Object[]) parameter;
                for (Object additionalParameter : additionalParameters) {
                    // Splits at the first '=' only, so values may contain '='. Entries without '='
                    // are dropped.
                    String[] nameValuePair = String.valueOf(additionalParameter).split("=", 2);
                    if (nameValuePair.length == 2) {
                        // Keyed by name. A repeated name overwrites the value but keeps its first
                        // position.
                        additionalMap.put(nameValuePair[0], nameValuePair[0] + "=" + nameValuePair[1]);
                    }
                }
            } else {
                // Positional values beyond the named arguments are left out of the result.
                if (i < arguments.length)
                    requiredMap.put(arguments[i], parameter);
            }
        }

        // Match parameters to replacements and replace
        // parameters with replacement values.

        Iterator it = replacementParameters.keySet().iterator();
        while (it.hasNext()) {
            Object replacementParameter = it.next();
            // Only names already present are replaced. A replacement key that is in neither map
            // adds nothing.
            if (requiredMap.containsKey(replacementParameter))
                requiredMap.put(replacementParameter, replacementParameters.get(replacementParameter));
            if (additionalMap.containsKey(replacementParameter))
                additionalMap.put(replacementParameter, replacementParameter + "=" + replacementParameters.get(replacementParameter));
        }

        // Create the parameters array from value map.

        Object[] result = new Object[parameters.length];

        int i = 0;
        for (Object eachObject : requiredMap.values()) {
            result[i] = eachObject;
            i++;
        }

        // The hidden array is added only if at least one name=value entry survived.
        if (!additionalMap.isEmpty())
            result[i] = additionalMap.values().toArray();

        return result;
    }

    /**
     * Called after the plugin is initialized, and before any other functions are invoked on the plugin.
     * Plugin implementations may override this method to do their own initialization.
     * Note, however, that you may not access the database or evaluate FileMaker calculations
     * at this time; you must wait until a function
     * is called or <code>triggerScript</code> is called.
     */
    public void init() {
    }

    /**
     * Called for each <code>StaticFunction</code> which is exposed via this plugin.
     * Plugins may override this method to provide their own custom handling for each
     * <code>StaticFunction</code>.
     * <code>customizeFunction</code> is useful where the prototype, return type, argument types,
     * etc, of the function are not known in advance.
     *
     * @param whichFunction the <code>StaticFunction</code> which will be called.
     * @return true by default
     */
    public boolean customizeFunction(StaticFunction whichFunction) {
        return true;
    }

    /**
     * Called if an error occurs during function execution.  By default this method calls
     * <code>handleExceptionByStoringError</code>, which in turn calls <code>setLastError</code>.
     * Custom plugins might override this method if they wished to provide some other, custom behavior for error
     * processing.  The value returned by this method is used as the result of the failed function.
     *
     * @param e the <code>Throwable</code> thrown by the function
     * @param params    an <code>Object[]</code> of the parameters that were passed to this function
     * @return the value to return to FileMaker from the failed function
     */
    protected FMType handleException(Throwable e, Object[] params) {
        return handleExceptionByStoringError(e, params);
    }

    /**
     * Invokes a method in the plugin, errors will be stored using the <code>setLastError</code>
     * method.
     *
     * @param whichFunction the <code>PluginFunction</code> to invoke
     * @param context       the <code>PluginContext</code> for this call, from JNI
     * @param convertedParams an <code>Object[]</code> of converted parameters, whose type has been determined by
     *                        invocation of <code>PluginFunction.convertParams()</code>
     */
    public final void invokeFunctionNoErrors(PluginFunction whichFunction, PluginContext context, Object[] convertedParams) {
        // clear lastError unless we're calling LastError, LastErrorMessage or LastStackTrace
        if (!whichFunction.getName().endsWith("LastError") &&
                !whichFunction.getName().endsWith("LastErrorMessage") &&
                !whichFunction.getName().endsWith("LastStackTrace")) {
            lastError = null;
        }
        try {
            // Pushed before invoking so that setLastError and getCurrentFunction see this call.
            // The finally block pops it on every path.
            currentFunctions.addLast(whichFunction);
            if (log.isLoggable(Level.FINER)) {
                List<String> paramsForLogging = new ArrayList<String>(convertedParams.length);
                for (Object parameter : convertedParams) {
                    String eachParam = String.valueOf(parameter);
                    // Only the log copy is shortened: a 5000-character value is logged as its
                    // first 1024 characters followed by "...".
                    if (eachParam.length() > 1024) {
                        eachParam = eachParam.substring(0, 1024) + "...";
                    }
                    paramsForLogging.add(eachParam);
                }
                log.log(Level.FINER, "PluginFunction {0} invoked with converted args {1}", new Object[]{whichFunction, paramsForLogging});
            }
            try {
                FMType result = invokeFunction(whichFunction, convertedParams);
                context.setFunctionResult(result);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper, so handleException sees the function's own
                // exception.
                throw e.getCause();
            }
        } catch (ThreadDeath e) {
            throw e; // Don't swallow ThreadDeaths.
        } catch (Throwable t) {
            // Every other Throwable, Errors included, becomes the function result through
            // handleException instead of propagating.
            context.setFunctionResult(handleException(t, convertedParams));
        } finally {
            currentFunctions.removeLast();
        }
    }

    /**
     * Returns the result instead of setting it on a context. Unlike the overload above, this one
     * also catches ThreadDeath.
     */
    public final FMType invokeFunctionNoErrors(PluginFunction whichFunction, Object[] parameters)
    {
        // reset the last error if the error function isn't calling us again
        if (!whichFunction.getName().endsWith("LastError") && !whichFunction.getName().endsWith("LastErrorMessage") && !whichFunction.getName().endsWith("LastStackTrace"))
            lastError = null;

        // keep a stack of the functions currently running, so errors can be attributed to the innermost one
        try
        {
            currentFunctions.addLast(whichFunction);
            try
            {
                return invokeFunction(whichFunction, parameters);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
        catch (Throwable t)
        {
            return handleException(t, parameters);
        }
        finally
        {
            currentFunctions.removeLast();
        }
    }

    /**
     * Called to invoke a given method on a given plugin.
     * This method may be overridden to provide custom control over the invocation
     * of plugin methods.  Returns an FMType object representing the result of this function.  Return
     * <code>whichFunction.invoke(this, params)</code> to use the default invocation method.
     *
     * @param whichFunction the <code>PluginFunction</code> to invoke
     * @param params        an <code>Object[]</code> of converted parameters, whose type has been determined by
     *                      invocation of <code>PluginFunction.convertParams()</code>
     * @return an <code>FMType</code> object representing the result of this <code>PluginFunction</code>
     */
    protected FMType invokeFunction(PluginFunction whichFunction, Object params[]) throws Exception {
        // The cast throws ClassCastException unless the method returns an FMType or null. That
        // exception is then handled like any other failure.
        return (FMType) whichFunction.invoke(this, params);
    }

    /**
     * Called just before the plugin framework is unloaded.
     */
    public void shutdown() {
    }

    /**
     * Called to determine whether this plugin is compatible with a specified version of the plugin API and FileMaker
     * application.
     *
     * @param apiVersion         the plugin API version passed by the framework
     * @param applicationType the type of application (as defined by FileMaker)
     * @return <code>true</code> if this plugin is compatible
     *         with the API and application version requested
     */
    public boolean isVersionCompatible(short apiVersion, short applicationType) {
        return true;
    }

    /**
     * Sets the reference to the last error that occurred.  This method is called with the
     * <code>Throwable</code> instance to be saved and the parameters of the function that failed.
     * The framework calls this method after a plugin function throws an Exception,
     * and this method in turn will set the saved error and log it, along with the parameters,
     * with the java.util.logging API.
     * Plugins may override this method to implement some other behavior. Plugins that override this
     * method <i>should</i> call super.setLastError to preserve the default behavior.
     *
     * @param t the java.lang.Throwable instance that that was thrown
     * @param parameters the parameters passed into the function that caused the throwable <code>t</code>
     */
    protected void setLastError(Throwable t, Object[] parameters) {
        if (t == null) {
            throw new NullPointerException("lastError throwable must not be null.");
        }
        // Needs a running function. With an empty stack getLast throws before lastError is stored,
        // and handleExceptionByStoringError returns "ERROR".
        PluginFunction f = (PluginFunction) currentFunctions.getLast();
        lastError = t;
        if (parameters == null) {
            log.log(Level.SEVERE, "PluginFunction " + f + " got an error", t);
        } else {
            // Take the Object[] parameters, and return a List instead. Expand any
            // Object[] that are passed as elements of parameters
            List<Object> paramList = new ArrayList<Object>(parameters.length);
            for (int n = 0; n < parameters.length; n++) {
                // Nested arrays are wrapped as lists so the log shows their contents.
                if (parameters[n] instanceof Object[]) {
                    paramList.add(Arrays.asList((Object[]) parameters[n]));
                } else {
                    paramList.add(parameters[n]);
                }
            }
            log.log(Level.SEVERE, "PluginFunction " + f + " got an error with converted args " + paramList, t);
        }
    }

    /**
     * Returns the last error stored by this plugins' calls to {@link #setLastError(Throwable, Object[])}.
     * @return last error stored by a plugins' calls to <code>setLastError</code>
     */
    protected Throwable getLastError() {
        return lastError;
    }

    /**
     * Default <code>LastError</code> implementation. Returns the value of <code>getLastErrorString()</code> as an
     * <code>FMText</code>.
     * @return <code>null</code> if there has not been an error, or an
     * <code>FMText</code> containing a String representation of <code>getLastError()</code>.
     */
    protected FMText defaultLastError() {
        String result = getLastErrorString();
        return result == null ? null : new FMText(result);
    }

    protected String getLastErrorString() {
        Throwable t = getLastError();
        if (t == null) {
            return null;
        }
        // checked exceptions with a message report just the message; everything else reports the full description
        String result;
        // For example, an IOException "disk full" reports "disk full", while a
        // NullPointerException reports "java.lang.NullPointerException".
        if (t instanceof Error || t instanceof RuntimeException || t.getMessage() == null) {
            result = t.toString();
        } else {
            result = t.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Default implementation of a <code>Version</code> method for returning an FMType Object
     * representing the current version of this plugin.  By default, it returns the <code>stringVersion</code>
     * field of the <code>VersionInfo</code> returned by <code>getVersion()</code>.
     * If you want different behavior than this, you may override this method
     * and provide your own FMType.
     *
     * @return an FMType object containing the String representation of this plugin's version number.
     */
    protected FMType defaultVersion() {
        return new FMText(getVersion().stringVersion);
    }

    /**
     * Handles an error by calling {@link #setLastError(Throwable, Object[])} and returning {@link #failureValue}.
     * @param e error caught and passed by a plugin's calls to {@link #handleException(Throwable, Object[])}
     * @param params the parameters passed into the function that caused the throwable <code>e</code>
     * @return <code>FMText</code> containing a reasonable error message
     */
    protected FMText handleExceptionByStoringError(Throwable e, Object[] params) {
        // An Exception thrown by setLastError or by an overridden failureValue is logged and
        // replaced by "ERROR", so this method does not throw an Exception.
        try {
            setLastError(e, params);
            return failureValue();
        } catch (Exception e2) {
            // We're already in trouble here if this happens, so we
            // log an error and return something that lets the world know.
            log.log(Level.SEVERE, "There was an error in the error handler itself!", e2);
            return new FMText("ERROR");
        }
    }

    /**
     * Gets a "success" value, normally just <code>new FMNumber(new Integer(1))</code>.
     * @return a "success" <code>FMNumber</code>, normally with a value of <code>1</code>
     */
    protected FMNumber successValue() {
        return new FMNumber(new Integer(1));
    }

    /**
     * Gets a "failure" or error value, normally just <code>new FMText("ERROR");</code>.
     * This value is the default return value from {@link #handleException} and from {@link #handleExceptionByStoringError}.
     * @return a "failure" <code>FMText</code>, normally with a value of <code>"ERROR"</code>
     */
    protected FMText failureValue() {
        return new FMText("ERROR");
    }

    protected void setApplicationType(Short type) {
        applicationType = type;
    }

    protected Short getApplicationType() {
        return applicationType;
    }

    String getOptionString() {
        // See the options string documentation in the Client Plugin API Reference; if
        // you create new options, or add support for new options, you must update the following

        final StringBuffer buffer = new StringBuffer(11);
        buffer.append(getShortId().toString());
        buffer.append("1"); // current options version
        // These flags follow the class's interfaces, so implementing Configurable or IdleHandler
        // turns on the matching flag.
        buffer.append(this instanceof Configurable ? "Y" : "n"); // does the plugin export a config file?
        buffer.append("n"); // do we need shutdown/sleep/awake support? No.
        buffer.append("Y"); // Implement registration methods (make false when we
        // handle this ourselves with Registration)
        buffer.append(this instanceof IdleHandler ? "Y" : "n"); // does the plugin want idle calls?
        buffer.append("n"); // requires network server
        buffer.append("n"); // requires pers socket
        final String result = buffer.toString();
        assert result.length() == 11;
        return result;
    }

    /**
     * Does nothing; the bridge is set only through init(PluginBridge).
     */
    public void setPluginBridge(PluginBridge bridge) {
    }

    public boolean allowErrorDialogs() {
        return false;
    }
}
