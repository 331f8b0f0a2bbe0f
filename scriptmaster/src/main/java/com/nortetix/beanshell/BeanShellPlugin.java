/*
 * Exposes FileMaker plugin functions that run Groovy scripts through a BeanShellModel, add
 * external jars to its classpath, register scripts as new named functions and report the last
 * error. SMSetVariable stages values in the vars map, and the next EvaluateGroovy hands them to
 * the model and then starts a fresh map. errorVars and lastScript hold the inputs of the last
 * evaluation that did not return a value, for SMLastError. loadedJars and tmpJars track classpath
 * entries and the temp copies of container jars, which SMReset and shutdown remove.
 * setPluginBridge must run before any function call, since it creates the model they all use.
 */
package com.nortetix.beanshell;

import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.FunctionSignature;
import com.nortetix.fmkit.IdleHandler;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.design.DesignInfo;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BeanShellPlugin extends RegisterablePlugin implements IdleHandler {
	private static final QuadChar SHORT_ID = new QuadChar("3BSH");
	private static final Logger log = Logger.getLogger(BeanShellPlugin.class.getName());
	/**
	 * Variables staged by SMSetVariable, in insertion order; replaced with an empty map after
	 * every evaluation.
	 */
	private Map vars = new LinkedHashMap();
	/**
	 * Refers to the variable map of the last evaluation that threw or returned null; a non-null
	 * result swaps in an empty map.
	 */
	Map errorVars = new HashMap(0);
	private String lastScript;
	private BeanShellModel beanShellModel;
	/**
	 * Jar name to URL; the name is the URL's path part or the container's file name, and a name
	 * already present is never loaded twice.
	 */
	private Map loadedJars = new HashMap();

	private static final VersionInfo VERSION_INFO = new VersionInfo((byte) 1, "2.05", "7/1/2008");
	/**
	 * Temp files written from container data, deleted by SMReset and shutdown.
	 */
	private Collection tmpJars = new LinkedList();
	/** True to read the plugin jar from the desktop, as when running outside FileMaker */
	static boolean masqueradeAsRuntime;


	public QuadChar getShortId() {
		return SHORT_ID;
	}

	public String getName() {
		return "360Works ScriptMaster";
	}

	public short getProductCode() {
		return 0x18;
	}

	public String getHelpText() {
		return "Allows execution of interpreted java/groovy code.";
	}

	protected VersionInfo getVersion() {
		return VERSION_INFO;
	}

	@Override
	public boolean customizeFunction(StaticFunction eachFunction) {
		if ("EvaluateGroovy".equals(eachFunction.getName())) {
			log.log(Level.INFO, "Function " + eachFunction + " runs in swing");
			eachFunction.setGuiFunction(true);
        }
		return super.customizeFunction(eachFunction);
	}

	public void doIdle(int idleState) {
	}

	public void setPluginBridge(PluginBridge bridge) {
		// Builds the model every plugin function depends on; calls made before this would find
		// beanShellModel null.
		this.beanShellModel = new BeanShellModel(new FMPro(this));
	}

	BeanShellModel getBeanShellModel() {
		return beanShellModel;
	}

	/** @throws InvalidLicenseException if the plugin is registered with the free license */
	void excludeFreeLicense() throws InvalidLicenseException {
		License license = getRegistration().getLicense();
		// A missing license passes; only the free variant is rejected.
		if (license != null && license.getVariant() == License.FREE_VARIANT) {
			throw new InvalidLicenseException("This feature is not available with the free license.", license);
		}
	}

	public String getSupportUrl() {
		return "http://www.fmforums.com/forum/showforum.php?fid/215/keyword/scriptmaster/";
	}

	@Override
	public void shutdown() {
		this.deleteTempJars();
	}

	public String EvaluateGroovyPrototype() {
		return "groovyScript";
	}

	public FMType EvaluateGroovy(String groovyScript) throws Throwable {
		return EvaluateGroovyNoUI(groovyScript);
	}

	private FMType EvaluateGroovyNoUI(String groovyScript)
		throws FeedbackException {
		try {
			// Captured before evaluating so that an exception leaves the script and its variables
			// available to SMLastError.
			errorVars = vars;
			lastScript = groovyScript;
			if (groovyScript == null) {
				return null;
			}
			groovyScript = PluginUtils.convertLineBreaksFromFilemaker(groovyScript);
			final Object result = beanShellModel.evaluateGroovy(groovyScript, vars, false);
			// A null result returns without clearing errorVars or lastScript, so the error dump
			// still shows this run's inputs.
			if (result == null) {
                return null;
            }
            errorVars = new HashMap();
			lastScript = null;
			return convertedResult(result);
		} finally {
			// Runs on success, null result and exception alike, so staged variables apply to one
			// evaluation only; errorVars keeps the old map because only the field is reassigned.
			vars = new LinkedHashMap();
		}
	}

	public static FMType convertedResult(Object result) {
		// Strings get FileMaker line breaks; any other object, null included, goes to
		// bestTypeForJavaObject.
		if (result instanceof String) {
			final String resultWithLineBreaksConverted =
                PluginUtils.convertLineBreaksToFileMaker((String) result);
            log.log(Level.FINE, "Returning TEXT {0}", resultWithLineBreaksConverted);
			return new FMText(resultWithLineBreaksConverted);
		} else {
			return FMType.bestTypeForJavaObject(result);
		}
	}

	public String SMSetVariablePrototype() {
		return "variableName ; value";
	}

	public FMType SMSetVariable(String variableName, String value) {
		// Null or empty names throw NullPointerException; "fmpro" is refused as reserved.
		if (variableName == null || variableName.length() == 0) {
			throw new NullPointerException("variableName must not be empty.");
		} else if ("fmpro".equals(variableName)) {
			throw new IllegalArgumentException("'fmpro' is a reserved variable name.");
        }
		value = PluginUtils.convertLineBreaksFromFilemaker(value);
        vars.put(variableName, value);
		beanShellModel.clearOldVariables();
		return null;
	}

	public String SMGetVariablePrototype() {
		return "variableName";
	}

	public FMType SMGetVariable(String variableName) {
		return convertedResult(beanShellModel.getScriptMasterVariable(variableName));
	}

	public FMType SMVersion() {
		return new FMText(getVersion().stringVersion);
	}

	public FMType SMLastError() {
		// No recorded error gives empty text rather than null.
		if (this.getLastError() == null) {
			return new FMText("");
		} else {
			return new FMText(this.getLastErrorString() +
				"\n\n" + errorVarsDump()
				+ "\n\n---Script---\n" + lastScriptDump());
		}
	}

	protected String getLastErrorString() {
		return getLastError() == null ? null : getLastError().toString();
	}

	private String lastScriptDump() {
		if (lastScript == null) {
            return "<no script>";
        }
        // A 1500-character script is cut to its first 1024 characters followed by "...".
        int maxChars = 1024;
        if (lastScript.length() > maxChars) {
            return "Script:\n" +
                    lastScript.substring(0, maxChars) + "...";
		} else {
			return "Script:\n" +
					lastScript;
		}
	}

	private String errorVarsDump() {
		return "Parameters:\n" +
				errorVars.toString();
	}

	public String SMLoadJarPrototype() {
		return "externalJar";
	}

	public FMType SMLastStackTrace() {
		if (this.getLastError() == null) {
            return null;
        }
        final StringWriter stringWriter = new StringWriter();
        this.getLastError().printStackTrace(new PrintWriter(stringWriter));
		String stackTrace = stringWriter.toString();
        stackTrace = PluginUtils.convertLineBreaksToFileMaker(stackTrace);
		return new FMText(stackTrace);
	}

	public FMType SMLoadJar(FMData externalJar) {
		// A null argument does nothing and still reports success.
		if (externalJar != null) {
            final FMBinaryInterface binary = externalJar.getFMBinary();
            final String errorMessage = "externalJar must be a URL or container data.";
			final String jarName;
			final URL url;
			// Data with no stream types is treated as URL text; a malformed URL becomes a
			// RuntimeException with the shared message.
			if (binary.getStreamTypes().size() <= 0) {
                try {
                    url = new URL(externalJar.getStringData());
                    jarName = url.getFile();
                    // The check is by path only, so two URLs with the same path count as one jar.
                    if (loadedJars.get(jarName) != null) {
                        return successValue();
                    }
                } catch (MalformedURLException e) {
                    throw new RuntimeException(errorMessage);
                }
			} else {
				jarName = binary.getFileName();
				// Container data without a file name cannot be keyed or suffix-checked, so it is
				// rejected.
				if (jarName == null) {
					throw new RuntimeException(".jar file does not have a name!  " +
						"This may happen if you use copy & paste to insert a .jar into a container field.");
				}
				if (loadedJars.get(jarName) != null) {
					return successValue();
				}
				try {
					url = urlForContainerData(binary);
				} catch (IOException e) {
					throw new RuntimeException(errorMessage);
				}
			}

			log.log(Level.INFO, "Loaded external lib at {0}", url);
            // The full set of URLs is handed to the model on each load, not just the new one.
            loadedJars.put(jarName, url);
            beanShellModel.setAdditionalClasspathUrls((URL[]) loadedJars.values().
                    toArray(new URL[loadedJars.size()]));
        }
        return successValue();
	}

	public String SMResetPrototype() {
		return "";
	}

	public FMType SMReset() {
		// Clears the map before deleting temp files and then hands the model an empty array, so it
		// drops every added classpath entry; staged variables are cleared last.
		loadedJars.clear();
		this.deleteTempJars();
		beanShellModel.setAdditionalClasspathUrls((URL[]) loadedJars.values().
				toArray(new URL[loadedJars.size()]));
		vars.clear();
		return successValue();
	}

	private void deleteTempJars() {
		for (Iterator it = tmpJars.iterator(); it.hasNext();) {
            File eachJar = (File) it.next();
            // The result of delete is ignored and entries stay in tmpJars.
            eachJar.delete();
        }
	}

	private URL urlForContainerData(final FMBinaryInterface fmBinary) throws IOException {
		InputStream is = null;
		FileOutputStream out = null;
		final String name = fmBinary.getFileName();
		// Case-insensitive suffix check, done before any file is created.
		if (!name.toLowerCase().endsWith(".jar") && !name.toLowerCase().endsWith(".zip")) {
			throw new IllegalArgumentException("External libs must have a .jar or .zip suffix");
		}
		try {
			final File jarDir = new File(System.getProperty("java.io.tmpdir"), "ScriptMaster");
			if(!jarDir.exists()) {
				jarDir.mkdirs();
			}

			// The container's file name is the temp-file suffix, so the copy keeps its .jar or
			// .zip extension; deleteOnExit covers files that SMReset or shutdown miss.
			final File tmp = File.createTempFile("ScriptMaster", name, jarDir);
            tmp.deleteOnExit();
            is = fmBinary.getStreamForType(QuadChar.FileData);
			out = new FileOutputStream(tmp);
			// Copies in 1024-byte chunks until the stream ends.
			writeInputToOutput(is, out, 1024);

			tmpJars.add(tmp);
			return tmp.toURL();
		} finally {
			// Both streams are closed even when the copy throws.
			if (is != null) {
				is.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	private long writeInputToOutput(InputStream in, OutputStream out, int bufferSize)
			throws IOException {
		final byte[] buffer = new byte[bufferSize];
		long totalBytesRead = 0;
		int lastBytesRead;
		// read returns -1 only at end of stream; each chunk is written at its actual length, which
		// may be shorter than the buffer.
		while ((lastBytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, lastBytesRead);
			totalBytesRead += lastBytesRead;
		}
		if(out != null) {
			out.flush();
		}
		return totalBytesRead;
	}

	public String RegisterGroovyPrototype() {
		return "signature ; script";
	}

	public FMType RegisterGroovy(String signature, String script) throws Exception {
		if (signature == null) {
            throw new FeedbackException("name must not be null.");
        }
        // Validation may throw before anything is registered.
        signature = validateSignature(signature);
		log.log(Level.INFO, "Registering function '" + signature + "'");
		final PluginFunction function =
			new GroovyFunction(beanShellModel.getClassLoader(), new FunctionSignature(signature), script, false);
		this.getPluginBridge().registerFunction(function);
		return successValue();
	}

	@SuppressWarnings({"unchecked"})
    private String validateSignature(String signature) throws FeedbackException {
        final Map<String, List<String>> functions =
                new DesignInfo(this.getContext()).getFunctions();

        String name = signature;
        // The name is the text before the first '(', trimmed: "Add( a , b )" gives "Add".
        int i = name.indexOf('(');
        if (i != -1) {
            name = name.substring(0, i);
        }
        name = name.trim();

        // Compared case-insensitively against every built-in name in every list DesignInfo
        // returns.
        for (final List<String> eachList : functions.values()) {
            for (final String eachBuiltInFunctionName : eachList) {
                if (eachBuiltInFunctionName.equalsIgnoreCase(name)) {
                    throw new FeedbackException(eachBuiltInFunctionName +
                            " is a built-in FileMaker function and cannot be registered.");
                }
            }
        }
        // Commas become FileMaker's parameter separator: "Add(a, b)" becomes "Add(a; b)".
        signature = signature.replace(',', ';');

        // Checked after the built-in test, so "2Add" or "Add-x" fails here, while "Add_2" passes.
        if (!name.matches("^[a-zA-Z]\\w*$")) {
            throw new FeedbackException("Function name contains invalid characters");
        }
        return signature;
	}
}
