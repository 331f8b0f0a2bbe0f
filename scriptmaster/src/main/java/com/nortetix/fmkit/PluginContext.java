/*
 * PluginContext holds the native handles the bridge supplies when it builds a context (a
 * script-start callback, an environment callback and the current environment) and exposes
 * FileMaker operations by passing those handles to native methods: triggering scripts, evaluating
 * expressions, running SQL and reading field values. Script triggering checks the calling thread
 * and, off the FileMaker thread, hands the work to the bridge's operation queue, which calls the
 * same method again later. Expression and delimited SQL calls tell native code whether a current
 * environment exists by testing cCurrentEnv for zero. Plugin's invoke path stores each call's
 * result, or its failure value, here through setFunctionResult.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>PluginContext</code> class represents the context afforded to plugins, libraries, and Swing front-ends by
 * the FMKit framework running as a FileMaker plugin.  It provides a number of methods for performing operations which
 * are FileMaker-specific in nature, such as triggering FileMaker scripts, evaluating expressions, etc.
 */
public class PluginContext {
	private static final Logger log = Logger.getLogger(PluginContext.class.getName());

    /**
     * Do not call this constructor.
     */
    PluginContext(PluginBridge theBridge, Plugin thePlugin, boolean unsafeCalls, long cStartScript, long envCallback, long cCurrentEnv, Thread filemakerThread, PluginFunction whichFunction) {
        // The long handles are opaque here; they are stored unchanged and only passed back to the
        // native methods below.
        this.theBridge = theBridge;
        this.thePlugin = thePlugin;
        this.unsafeCalls = unsafeCalls;
        this.cStartScript = cStartScript;
        this.envCallback = envCallback;
        this.cCurrentEnv = cCurrentEnv;
        this.filemakerThread = filemakerThread;
        this.whichFunction = whichFunction;
    }

    PluginContext(PluginBridge theBridge, Plugin thePlugin, boolean unsafeCalls, long cStartScript, long envCallback, long cCurrentEnv, Thread filemakerThread)
    {
        this.theBridge = theBridge;
        this.thePlugin = thePlugin;
        this.unsafeCalls = unsafeCalls;
        this.cStartScript = cStartScript;
        this.envCallback = envCallback;
        this.cCurrentEnv = cCurrentEnv;
        this.filemakerThread = filemakerThread;
        // Contexts built with this constructor carry no function, so getWhichFunction returns null
        // for them.
        this.whichFunction = null;
    }

    /**
     * Only reported by isUnsafeCalls and dumpDebugInfo; no method in this class checks it.
     */
    private final boolean unsafeCalls;
    private final long cStartScript;
    private final long envCallback;
    /**
     * Zero means there is no current environment; evaluateExpression and executeSql derive their
     * noCurrentEnv flag from that.
     */
    private final long cCurrentEnv;
    private final PluginBridge theBridge;
    private final Plugin thePlugin;
    /**
     * Compared with the current thread to choose between running triggerScript directly and
     * queuing it on the bridge.
     */
    private final Thread filemakerThread;
    private final PluginFunction whichFunction;

    private FMType functionResult;

    public boolean isUnsafeCalls() {
        return unsafeCalls;
    }

    public Thread getFilemakerThread() {
        return filemakerThread;
    }

    PluginFunction getWhichFunction() {
        return whichFunction;
    }

	public void triggerScript(ScriptCall script) throws FmScriptException {
		// The exception is recorded on the ScriptCall before being rethrown, so code holding that
		// ScriptCall can see the failure even after the exception itself has been caught.
		try {
			triggerScript(script.getFilename(),
					script.getScriptName(),
					script.getScriptControl(),
					script.getParams());
		} catch (FmScriptException e) {
			script.setExecutionException(e);
			throw e;
		}
	}

	/**
	 * Triggers a FileMaker script.
	 * Calling this method does not suspend the calling thread until the script completes;
     * the plugin will need to figure out some mechanism for determining when the script
     * has completed before performing its next action.
     */
    private void triggerScript(String filename, String scriptname, final int scriptControl, String parameter) throws FmScriptException {
        if (filename == null) {
            throw new NullPointerException("filename must not be null.");
        }
        // Only the thread the context was created with may call the native trigger directly; any
        // other thread takes the queued path below.
        if (getFilemakerThread() == Thread.currentThread()) {
            long paramToken = 0;

            // get the parameter for the script, if there is one.
            if (parameter != null && parameter.length() > 0) {
                // Only a non-empty parameter is written as FMText into an FMData; a null or empty
                // one leaves paramToken at 0, so the native call receives no parameter handle.
                FMData fmParam = new FMData();
                new FMText(parameter).writeToData(fmParam);

                paramToken = fmParam.getCToken();
            }

            // execute the script.
            log.fine("Queuing script " + scriptname + " in file " + filename + " from thread " + Thread.currentThread().getName());
            // A nonzero native error code becomes an FmScriptException carrying the file and
            // script names.
            short errorCode = _triggerScript(filename, scriptname, scriptControl, paramToken, cStartScript);
            log.fine("Script queued");

            if (errorCode != 0)
                throw new FmScriptException(errorCode, filename, scriptname);
        } else {
            // ensure that triggerScript is ALWAYS invoked on the FileMaker thread
			log.fine("Current Thread is " + Thread.currentThread().getName() + "; queueing triggerScript to happen on main thread");
			// The caller returns at once with no exception; a failure raised later inside the
			// queued operation is only logged and never reaches it.
			theBridge.queueFileMakerOperation(new FileMakerOperation() {
				public void run(PluginContext context) {
					try {
						log.fine("Triggering script from main thread: " + Thread.currentThread().getName());
						// Re-enters the private String overload; when the bridge runs this on the
						// FileMaker thread the thread check passes and the direct path executes.
						PluginContext.this.triggerScript(filename, scriptname, scriptControl, parameter);
					} catch (FmScriptException e) {
						log.log(Level.SEVERE, "An error occurred while executing script " + scriptname +
								" in file " + filename + ": " + e.toString(), e);
					}
				}
			});
		}
	}

    /**
     * Unlike the String overload, this one has no thread check and writes any non-null parameter,
     * so it must be called on the FileMaker thread by its caller.
     */
    private void triggerScript(String filename, String scriptname, int scriptControl, FMType parameter) throws FmScriptException
    {
        if (filename == null)
            throw new NullPointerException("filename must not be null.");
        
        long paramToken = 0;
        if (parameter != null)
        {
            FMData fmParam = new FMData();
            parameter.writeToData(fmParam);
            paramToken = fmParam.getCToken();
        }

        short errorCode = _triggerScript(filename, scriptname, scriptControl, paramToken, cStartScript);
        if (errorCode != 0)
        {
            throw new FmScriptException(errorCode, filename, scriptname);
        }
    }

    private native short _triggerScript(String filename,
                                        String scriptName,
                                        int scriptControl,
                                        long paramToken,
                                        long cStartScript);

    /**
     * Evaluates a FileMaker expression in plugin context.
     * @param expression the expression to evaluate
     */
    public FMData evaluateExpression(String expression) throws FmCalculationException {
		// Evaluation off the FileMaker thread is only warned about, not refused; the native call
		// still runs.
		if (Thread.currentThread() != filemakerThread)
			log.warning("evaluateExpression called from non-FileMaker thread: " + Thread.currentThread());
		log.fine("evaluateExpression: " + expression);
		if (expression == null) {
            throw new IllegalArgumentException("null value passed to evaluateExpression");
        }
        // noCurrentEnv is true exactly when cCurrentEnv is 0; for example a context created with
        // cCurrentEnv 0 asks native code to evaluate without a current environment.
        short errorCode = _evaluateExpression(expression, cCurrentEnv, envCallback, cCurrentEnv == 0);
        if (errorCode != 0) {
            throw new FmCalculationException(errorCode);
        }
        // The result is fetched by a second native call, and only after the evaluation returned
        // error code 0.
        long dataToken = _getExpressionResult();
		log.finer("dataToken = " + dataToken);
		FMData result = new FMData(dataToken, Thread.currentThread()); // the result belongs to the thread that evaluated it
		log.fine("result is " + result);
		return result;
    }

    public String getFontName(FMText text, short fontNumber) {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    private native String _getFontName(long text,
                                       short fontNumber,
                                       long cCurrentEnv,
                                       long envCallback,
                                       boolean noCurrentEnv);

    /**
     * Results are tied to the FileMaker thread here, whereas evaluateExpression ties them to the
     * calling thread; a missing native SQL library surfaces as a RuntimeException wrapping the
     * UnsatisfiedLinkError.
     */
    public FMData executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException {
        if (sql == null) throw new IllegalArgumentException("A null value was passed to executeSql");
		log.fine("executeSql: " + sql);
		try {
            short errorCode = _executeSql(sql, columnDelimiter, rowDelimiter, cCurrentEnv, envCallback, cCurrentEnv == 0);
            if (errorCode != 0) throw new FmCalculationException(errorCode);
            long dataToken = _getSqlResult();
			log.finer("dataToken = " + dataToken);
			FMData result = new FMData(dataToken, filemakerThread);
			log.fine("result is " + result);
			return result;
        } catch (UnsatisfiedLinkError e) {
            String message = "Could not call executeSql because the optional SQL library is not loaded.";
            throw new RuntimeException(message, e);
        }
	}

    /**
     * This overload goes through SqlBridge with only the current environment, and on a missing
     * library logs the link error and throws a RuntimeException without it as the cause.
     */
    public FMData executeSql(String sql) throws FmCalculationException
    {
        log.config("executeSql: " + sql);

        try
        {
            short errorCode = SqlBridge.executeSql(sql, cCurrentEnv);
            log.config("java 1");
            if (errorCode != 0)
            {
                throw new FmCalculationException(errorCode);
            }
            log.config("java 2");
            long dataToken = SqlBridge.getSqlResult();
            log.config("java 3");
            log.finer("dataToken = " + dataToken);
            FMData result = new FMData(dataToken);
            log.fine("result is " + result);
            return result;
        }
        catch (UnsatisfiedLinkError e)
        {
            String message = "Could not call executeSql because the optional SQL library is not loaded.";
            log.log(Level.WARNING, message, e);
            throw new RuntimeException(message);
        }
    }

    /**
     * Returns the value of a field, converted to the Java type matching its FileMaker field type.
     * @throws FmCalculationException if the field value cannot be evaluated
     */
    public Object getFieldValue(String filename, String fieldName) throws FmCalculationException {
		if (filename == null) {
			throw new NullPointerException("filename must not be null.");
		}
		log.log(Level.INFO, "Getting field value for filename " + filename + ", fieldname " + fieldName);
        String typeInfo;
        try {
            // Any evaluation failure of FieldType is reported as an unknown field, since a field
            // that cannot be typed cannot be read either.
            typeInfo = evaluateExpression("FieldType(\"" + filename + "\" ; \"" + fieldName + "\")").getStringData();
            log.log(Level.INFO, typeInfo);
        } catch (FmCalculationException e) {
            throw new RuntimeException("Unknown field '" + fieldName + "'.  You must pass a \"table::field\" fieldname" +
                    " to the FMPro.getFieldValue function", e);
        }
        // The field name itself is evaluated as an expression to obtain the value to convert.
        FMData value = evaluateExpression(fieldName);
		// typeInfo should be in the form of "<filename><type><category>
		// See FileMaker docs for more information on the constants returned
		// from FieldType().  Separators are the ASCII space ( ) character.
		int firstSpaceIndex = typeInfo.indexOf(' ');
		// The type name is the token between the first and second spaces; for "a b c" the indexes
		// are 1 and 3, giving "b". With fewer than two spaces secondSpace is -1 and substring
		// throws.
		int secondSpace = typeInfo.indexOf(' ', firstSpaceIndex + 1);
		String typeName = typeInfo.substring(firstSpaceIndex + 1, secondSpace);
		Class targetClass = FMType.classForFMType(typeName);
		try {
			// The converter registered for the field's Java class turns the FMData into that
			// class; an unsupported conversion falls back to the value's text.
			return FMType.converterForClass(targetClass).convertData(value, targetClass, this);
		} catch (FMType.UnsupportedTypeConversionException e) {
			// We couldn't get the data; use string value instead.
			log.log(Level.WARNING, "Unable to convert " + value + " to " + targetClass, e);
			return value.getStringData();
		}
	}

	private native short _evaluateExpression(String expression, long cCurrentEnv, long envCallback, boolean noCurrentEnv);

	private native long _getExpressionResult();

	// SQL methods
	private static native short _executeSql(String sql, char columnDelimiter, char rowDelimiter, long cCurrentEnv, long envCallback, boolean noCurrentEnv);

	private static native long _getSqlResult();

	/**
	 * Native handles are left out; dumpDebugInfo logs those instead.
	 */
	public String toString() {
		return "PluginContext{" +
				"theBridge=" + theBridge +
				", thePlugin=" + thePlugin +
				'}';
	}

	public void dumpDebugInfo() {
		log.info("unsafe calls: " + unsafeCalls +
				"\ncStartScript: " + cStartScript +
				"\ncCurrentEnv: " + cCurrentEnv);
	}

	/**
	 * Both accessors lock this context, so a result set on one thread is visible to a later read
	 * on another.
	 */
	public synchronized void setFunctionResult(FMType functionResult) {
		this.functionResult = functionResult;
	}

	public synchronized FMType getFunctionResult() {
		return functionResult;
	}
}
