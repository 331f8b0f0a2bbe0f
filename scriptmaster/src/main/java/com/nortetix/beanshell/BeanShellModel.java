package com.nortetix.beanshell;

import com.nortetix.beanshell.compilation.CompiledClass;
import com.nortetix.beanshell.compilation.FunctionCompiler;
import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.io.IOUtils;
import com.nortetix.security.JarUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringParser;
import com.nortetix.shared.StringUtils;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * The data model class for the BeanShellPlugin.  This contains the methods
 * that do the dirty work of the plugin, such as evaluating scripts.
 *
 */
public class BeanShellModel {

	private static final Logger log = Logger.getLogger( BeanShellModel.class.getName());

	/** The language constant for the Groovy scripting language */
	public static final String GROOVY = "groovy";
	/** The language constant for javascript */
	public static final String JAVASCRIPT = "javascript";

	/**
	 * Binding of the last evaluation; it is null before the first one and after clearOldVariables.
	 */
	private Binding binding;

	/**
	 * Built lazily from urls and dropped whenever urls change.
	 */
	private ClassLoader customClassLoader;
	private URL[] urls;
	private Map threadMap = Collections.synchronizedMap(new HashMap());
	private FMPro fmpro;

	public BeanShellModel(FMPro fmpro) {
		super();
		this.fmpro = fmpro;
		}

	/**
	 * Runs an external command.
	 * @param command the command to run
	 * @param runInBackground flag to run the process in the background, in which case
	 * the output of the command is ignored, and null is returned
	 * @return the output of the command
	 */
	public String evaluateRuntimeCommand(String command, boolean runInBackground) throws IOException, InterruptedException, EvaluateException
		{
		log.log( Level.INFO, command);
		BufferedReader input = null;
		BufferedReader error = null;
		try
			{
			// Runtime.exec(String) splits the command on whitespace, so an argument containing
			// spaces cannot be passed as a single argument.
			Process process = Runtime.getRuntime().exec( command);

			if (runInBackground)
				{
				// its output is read and dropped, so that it never blocks on a full pipe
				_readInBackground( new BufferedReader( new InputStreamReader( process.getInputStream())), null);
				_readInBackground( new BufferedReader( new InputStreamReader( process.getErrorStream())), null);
				return null;
				}

			input = new BufferedReader( new InputStreamReader( process.getInputStream()));
			error = new BufferedReader( new InputStreamReader( process.getErrorStream()));
			StringBuffer errorContents = new StringBuffer();
			Thread errorReader = _readInBackground( error, errorContents);   // both pipes are read while the command runs

			// Standard output is read to its end on this thread while the other thread drains the
			// error stream.
			String contents = _readerContents( input);
			int exitCode = process.waitFor();
			// Joining ensures errorContents holds all of the error output before it is used.
			errorReader.join();
			// A non-zero exit drops the standard output and reports the error text and exit code
			// instead.
			if (exitCode != 0)
				{
				// failed
				throw new EvaluateException( errorContents.toString(), exitCode);
				}

			return contents;
			}
		finally
			{
			try
				{
				if (input != null)
					input.close();
				if (error != null)
					error.close();
				}
			catch (IOException e)
				{
				log.log( Level.WARNING, "Failed closing output stream", e);
				}
			}
		}

	/**
	 * Reads a command's output to its end on a thread of its own.
	 * @param result where the output goes, or null to drop it
	 */
	private Thread _readInBackground(final BufferedReader reader, final StringBuffer result) {
		// Daemon, so an unfinished reader never keeps the JVM alive.
		Thread thread = new Thread( "Command output") {
			public void run() {
				try {
					String eachLine;
					// Lines are rejoined with "\r", so output "a\nb\n" becomes "a\rb\r".
					while ((eachLine = reader.readLine()) != null)
						if (result != null)
							result.append( eachLine).append( "\r");
					reader.close();
					}
				catch (IOException e) {
					log.log( Level.WARNING, "Failed reading command output", e);
					}
				}
			};
		thread.setDaemon( true);
		thread.start();
		return thread;
		}

	/**
	 * Same joining as _readInBackground: every line, including the last, ends with "\r".
	 */
	private String _readerContents(BufferedReader reader) throws IOException {
		StringBuffer result = new StringBuffer();
		String eachLine;
		while ((eachLine = reader.readLine()) != null)
			result.append( eachLine).append( "\r");
		return result.toString();
		}

	/**
	 * Evaluates a given block of Groovy <code>script</code>, setting any variables defined
	 * in <code>vars</code> (plus <code>fmpro</code>) before hand.
	 * @param script the script to evaluate
	 * @param vars a Map of variables to set prior to evaluating the script
	 * @return the result of evaluating the actual script
	 */
	public Object evaluateGroovy(String script, Map vars) throws CompilationFailedException {
		// The caller's map is copied, and "fmpro" is set afterwards, so it always replaces any
		// entry of that name.
		binding = new Binding( new HashMap(vars));
		binding.setVariable( "fmpro", fmpro);

		// Code that looks classes up through the context loader also sees the added classpath
		// jars.
		Thread.currentThread().setContextClassLoader( getClassLoader());
		
		GroovyShell shell = new GroovyShell( getClassLoader(), binding);
		return shell.evaluate( script);
		}

    public Object evaluateGroovy(final String script, Map vars, final boolean runInBackground)
			throws CompilationFailedException {

		binding = new Binding(new HashMap(vars));
		binding.setVariable("fmpro", fmpro);

		Thread.currentThread().setContextClassLoader(getClassLoader());
		final GroovyShell shell = new GroovyShell(getClassLoader(), binding);

		if (runInBackground) {
			throw new AbstractMethodError("Not Implemented");
		} else {
			return shell.evaluate(script);
		}
	}

	/**
	 * Returns the ClassLoader so programmatically generated scripts can find their packages
	 * correctly.  Returns the default BeanShellModel class loader if no custom ClassLoader
	 * has been setAdditionalClasspathUrls().
	 */
	ClassLoader getClassLoader() {
		// The custom loader is reused until setAdditionalClasspathUrls replaces the URLs.
		if (urls == null)
			return this.getClass().getClassLoader();
		else
			{
			if (customClassLoader == null)
				customClassLoader = new URLClassLoader(urls, this.getClass().getClassLoader());
			return customClassLoader;
			}
		}

	/**
	 * Sets the URLs the model can use as a classpath when evaluating scripts.
	 * @param urls an array of URL objects in the classpath to use
	 */
	public void setAdditionalClasspathUrls(URL[] urls) {
		this.urls = urls;
		// Dropping the cached loader makes the next getClassLoader build one over the new URLs.
		customClassLoader = null;
		}

	/**
	 * Retrieves the value of a given ScriptMaster variable from the Binding of the last
	 * call to evaluate.  Returns null if the variable name is null.  If no script has been
	 * evaluated yet, or if the binding has been cleared after evaluting a script, then
	 * calling this method causes an immediate IllegalStateException to be thrown.
	 * @param variableName the name of the variable
	 * @return the value of that variable
	 */
	public Object getScriptMasterVariable(String variableName) {
		if (variableName == null)
			return null;
		// This check comes after the null-name check, so a null name returns null even when there
		// is no binding.
		if (binding == null)
			throw new IllegalStateException( "You can only get ScriptMaster variables after evaluating a script, and before setting any new variables.");
		return binding.getVariable( variableName);
		}

	/**
	 * Clears the binding left over from the previous evaluation.
	 */
	public void clearOldVariables() {
		binding = null;
		}

	/**
	 * Simple main method for testing plugin output.
	 *
	 * @param args command line arguments (ignored)
	 * @throws Exception in case of error
	 */
	public static void main(String[] args) throws Exception {
		BeanShellModel shellModel = new BeanShellModel( null);
		Collection<FunctionDefinition> functions = new LinkedList<FunctionDefinition>();
		functions.add( new FunctionDefinition( "helloWorld", (short) 1, "println('Hello world')", true));

		JarOutputStream jarStream = new JarOutputStream(new FileOutputStream( "/tmp/new.jar"));
		try {
			shellModel.generateModulesJar(functions, jarStream);
			}
		finally {
			jarStream.close();
			}

		URL[] testUrls = new URL[] { new URL(  "file:/tmp/new.jar") };

		URLClassLoader pluginClassLoader = new URLClassLoader(
				new URL[] { new URL(  "file:/Applications/FileMaker%20Pro%2011%20Advanced/Extensions/MyPluginName.fmplugin/Contents/Resources/Java/plugin.jar") });

		URLClassLoader classLoader = new URLClassLoader( testUrls, pluginClassLoader);
		Class<?> aClass = classLoader.loadClass( "scriptmaster.Module_LTE1NTQxMzU1ODQX");
		Script s = (Script) aClass.newInstance();
		s.run();
		}

	/**
	 * Retrieves whether or not a given thread is running or not.
	 * @param id the generated ID of the thread, or, if null, returns whether any threads remain
	 * @return whether the given thread is alive or not
	 */
	public boolean isRunning(Object id) {
		// With a null id, any registered thread counts, alive or not.
		if (id != null)
			{
			Thread t = (Thread) threadMap.get( id);
			return t != null && t.isAlive();
			}
		else
			return !threadMap.isEmpty();
		}

	/**
	 * Interrupts the thread with the given ID, or, if null, removes and interrupts all threads.
	 * @param id the ID of the thread to kill, or null to kill all associated threads
	 */
	public void cancel(Object id) {
		if (id != null)
			{
			Thread t = (Thread) threadMap.get( id);
			if (t != null)
				t.interrupt();
			}
		else
			{
			// The threads are copied before the map is cleared, and each interrupt is guarded, so
			// one failure does not stop the rest.
			Thread[] allThreads = (Thread[]) threadMap.values().toArray(new Thread[0]);
			threadMap.clear();
			for (int i = 0; i < allThreads.length; i++)
				{
				Thread eachThread = allThreads[i];
				try
					{
					eachThread.interrupt();
					}
				catch (Exception e)
					{
					log.log( Level.WARNING, "Failed interrupting thread " + eachThread, e);
					}
				}
			}
		}

	/**
	 * @return Returns the fmpro.
	 */
	public FMPro getFmpro() {
		return this.fmpro;
		}

	/**
	 * Returns the current binding.
	 * @return the binding
	 */
	public Binding getBinding() {
		return binding;
		}

	/**
	 * Sets the current binding to a new value.
	 * @param binding the new binding to use
	 */
	public void setBinding(Binding binding) {
		this.binding = binding;
		}

	/**
	 * Generates a new copy of the ScriptMaster plugin runtime with the given properties and
	 * embedding the given scripts as modules, saving the plugin files to folderToWriteTo,
	 * and contacting the ScriptMaster Create servers to generate a registration key
	 * for the plugin.
	 *
	 * @return The Register function call to place in the $register variable
	 */
	String generatePlugin(String pluginName, String quadChar, String pluginPrefix, String helpText,
			String versionString,
			String licenseKey,
			File macSourcePluginDir,
			File windowsSourcePluginFile,
			File folderToWriteTo, String registeredTo, Collection<FunctionDefinition> functionsToInclude) throws IOException, FeedbackException {
		// Rules: no dot in pluginName, a quadChar of exactly four characters, a numeric version,
		// and an existing target folder.
		if (pluginName.indexOf( '.') != -1)
			throw new IllegalArgumentException( "pluginName cannot contain dot characters");
		if (quadChar.length() != 4)
			throw new IllegalArgumentException( "quadChar must consist of exactly 4 alphanumeric characters");
		if (helpText == null)
			helpText = "";

		// CR and LF become spaces so the help text stays on one line once it is a manifest
		// attribute value.
		helpText = helpText.replaceAll("[\\x0A\\x0D]", " ");

		try {
			// Any BigDecimal form passes: "2.05" and "1E3" are accepted, while "2.0.5" and "2.05b"
			// are rejected.
			new BigDecimal(versionString);
			}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("versionString must be a strictly numeric value");
			}

		if (!folderToWriteTo.exists())
			throw new IllegalArgumentException("No folder exists at " + folderToWriteTo.getAbsolutePath());

		// The web service is called before anything is written, so a failure here leaves the disk
		// untouched.
		String generatedLicenseKey = callWebService(pluginName, helpText, versionString, quadChar, licenseKey, functionsToInclude);

		DebugTimer dt = new DebugTimer("Customizing plugin from jar file");

		// Output goes to folderToWriteTo/pluginName/MAC and folderToWriteTo/pluginName/WIN, plus
		// Registration.txt.
		folderToWriteTo = new File( folderToWriteTo, pluginName);

		if (macSourcePluginDir != null) {
			dt.markTime("Generating mac plugin");

			File macDir = new File( folderToWriteTo, "MAC");
			File macDestPluginDir = new File( macDir, pluginName + ".fmplugin");
			// An existing Mac bundle is deleted and copied again; copyRecursive leaves out
			// plugin.jar, which is written next from the running plugin's jar.
			if (macDestPluginDir.exists())
				IOUtils.deleteRecursive( macDestPluginDir);
			if (!macDestPluginDir.exists() && !macDestPluginDir.mkdirs())
				throw new IOException("Could not create Mac plugin directory: " + macDestPluginDir);

			copyRecursive(macSourcePluginDir, macDestPluginDir);

			File newJarFile = new File(macDestPluginDir, "Contents/Resources/Java/plugin.jar");

			JarOutputStream jarOutput = new JarOutputStream(new BufferedOutputStream(new FileOutputStream( newJarFile)));
			JarInputStream jarInput = null;

			try {
				jarInput = new JarInputStream(new BufferedInputStream(getPluginJarStream()));
				writeModifiedJar(pluginName, quadChar, pluginPrefix, helpText, versionString, jarInput, jarOutput);
				}
			finally {
				if (jarInput != null)
					jarInput.close();
				jarOutput.close();
				}

			// On Mac the modules go into a separate scriptmaster_modules.jar beside plugin.jar.
			File scriptMasterModulesFile = new File(newJarFile.getParentFile(), "scriptmaster_modules.jar");
			JarOutputStream modulesOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(scriptMasterModulesFile)));
			try {
				generateModulesJar(functionsToInclude, modulesOut);
				}
			finally {
				modulesOut.close();
				}
			}

		if (windowsSourcePluginFile != null) {
			dt.markTime("Generating windows plugin");

			File winDir = new File( folderToWriteTo, "WIN");
			File winDestPlugin = new File( winDir, pluginName + ".fmx");

			if (!winDir.exists() && !winDir.mkdirs())
				throw new IOException("Could not create Windows plugin directory: " + winDir);

			FileOutputStream winDestStream = new FileOutputStream(winDestPlugin);
			try {
				// copy the non-jar portion to the destination file

				int jarSize = JarUtils.getJarSize(windowsSourcePluginFile);
				int fmxSize = (int) (windowsSourcePluginFile.length() - jarSize);
				FileInputStream winSourceStream = new FileInputStream(windowsSourcePluginFile);
				try {
					writeBytes(winSourceStream, winDestStream, fmxSize);
					}
				finally {
					winSourceStream.close();
					}
				// append the new plugin.jar

				JarOutputStream jarOutput = new JarOutputStream(new BufferedOutputStream(winDestStream));
				try {
					JarInputStream jarInput = new JarInputStream(new BufferedInputStream(getPluginJarStream()));
					try {
						writeModifiedJar(pluginName, quadChar, pluginPrefix, helpText, versionString, jarInput, jarOutput);
						}
					finally {
						jarInput.close();
						dt.stop();
						}

					// On Windows the modules are written into the same jar as the plugin entries,
					// not a separate file.
					generateModulesJar(functionsToInclude, jarOutput);
					}
				finally {
					jarOutput.close();
					}
				}
			finally {
				winDestStream.close();
				}
			}

		dt.stop();

		// For prefix "Xy", key "K1" and registeredTo "Owner", this gives XyRegister( "K1"; "Owner"
		// ).
		String registerFunction = pluginPrefix + "Register( \""+generatedLicenseKey+ "\"; \""+registeredTo+"\" )";

		File registrationInfo = new File(folderToWriteTo, "Registration.txt");

		// Passing false overwrites any earlier Registration.txt.
		FileWriter writer = new FileWriter(registrationInfo, false);
		try {
			writer.write("To register your generated plugin in FileMaker, add this script step to your startup script:\n\nSet Variable[$register; "+registerFunction+"]");
			}
		finally {
			writer.close();
			}

		return registerFunction;
		}

	static InputStream getPluginJarStream() throws IOException {
		File file;
		if (BeanShellPlugin.masqueradeAsRuntime)
			file = new File("/Users/developer/Desktop/plugin.jar");
		else
			file = PluginBridge.getPluginJar();

		InputStream result = new FileInputStream( file);

		long skipAmount = pluginJarSkipAmount();
		// skip may skip fewer bytes than asked, so it is repeated until the whole amount is
		// consumed.
		while (skipAmount > 0) {
			skipAmount -= result.skip(skipAmount);
			}
		return result;
		}

	static long pluginJarSkipAmount() throws IOException {
		File file = PluginBridge.getPluginJar();

		long skipAmount = 0;
		// A plugin file that is not a .jar holds the jar at its end; the leading native bytes are
		// skipped. For example, 500,000 bytes with a 200,000-byte jar gives a skip of 300,000.
		if (!file.getName().endsWith(".jar"))
			{
			int jarSize = JarUtils.getJarSize(file);
			skipAmount = file.length() - jarSize;
			}
		return skipAmount;
		}

	private String callWebService(String pluginName, String helpText, String version, String quadChar, String licenseKey, java.util.Collection<FunctionDefinition> functionsList) throws IOException, FeedbackException {
		// Function signatures are joined with "\n", one per line.
		StringBuffer functionString = new StringBuffer();
		for (FunctionDefinition definition : functionsList) {
			if (functionString.length() > 0)
				functionString.append("\n");
			functionString.append( definition.getSignature());
			}

		StringBuffer soapCall = new StringBuffer();
		soapCall.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> " +
		"<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"> " +
		"<Header> " +
		"<ns2:AuthenticatedUser xmlns=\"http://vendor.example/x_360Store\" xmlns:ns2=\"http://vendor.example\"> " +
		"<ns2:username>YOUR_USERNAME</ns2:username> <ns2:password>YOUR_PASSWORD</ns2:password> " +
		"</ns2:AuthenticatedUser> </Header> <Body> " +
		"<CreateScriptMasterPlugin xmlns=\"http://vendor.example/x_360Store\" xmlns:ns2=\"http://vendor.example\"> <PluginName>");
		// Every user value is XML-escaped before it goes into the SOAP body.
		StringUtils.escapeXMLString(pluginName, soapCall);
		soapCall.append("</PluginName>");
		soapCall.append("<HelpText>");
		StringUtils.escapeXMLString(helpText, soapCall);
		soapCall.append("</HelpText>");
		soapCall.append("<Version>");
		StringUtils.escapeXMLString(version, soapCall);
		soapCall.append("</Version>");
		soapCall.append("<QuadChar>");
		StringUtils.escapeXMLString(quadChar, soapCall);
		soapCall.append("</QuadChar>");
		soapCall.append("<InputLicenseKey>");
		StringUtils.escapeXMLString(licenseKey, soapCall);
		soapCall.append("</InputLicenseKey>");
		soapCall.append("<FunctionsList>");
		StringUtils.escapeXMLString(functionString.toString(), soapCall);
		soapCall.append("</FunctionsList>" +
				"</CreateScriptMasterPlugin></Body></Envelope>");

		URL url = new URL("http://plugin-service.example/websvcmgr.php");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("content-type", "text/xml");
		conn.setDoOutput(true);
		try {
			OutputStreamWriter wr = new OutputStreamWriter( conn.getOutputStream(), "utf-8");
			wr.write(soapCall.toString());
			wr.close();
			}
		catch (java.io.IOException ioException) {
			// Any failure while sending the request is reported as being offline.
			throw new FeedbackException("You do not have a network connection. You must be online in order to generate plugins.");
			}

			try
				{
				InputStream responseStream = conn.getInputStream();
				try {
					String response = IOUtils.inputStreamAsString(responseStream);
					// The generated key is the text between the ResultLicenseKey tags of the
					// response.
					return new StringParser(response).getStringBetween("<ResultLicenseKey>", "</ResultLicenseKey>", false);
					}
				finally {
					responseStream.close();
					}
				}
			catch (java.io.IOException ioException) {
				// Only HTTP 500 is turned into a FeedbackException, using the faultstring when the
				// body has one; other failures are rethrown as they are.
				if (conn.getResponseCode() == 500) {
					InputStream errStream = conn.getErrorStream();
					try {
						String error = IOUtils.inputStreamAsString(errStream);
						if (error.contains("<faultstring>"))
							error = new StringParser(error).getStringBetween("<faultstring>", "</faultstring>", false);
						FeedbackException exception = new FeedbackException("Server error: " + error);
						if (ioException != null)
							exception.initCause(ioException);
						throw exception;
						}
					finally {
						errStream.close();
						}
					}
				throw ioException;
				}
		}

	private void writeBytes(InputStream in, OutputStream out, long size) throws IOException {
		byte[] buffer = new byte[8192];
		long bytesWritten = 0;
		while (bytesWritten < size) {
			// never read past the requested size
			int bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, size - bytesWritten));
			out.write(buffer, 0, bytesRead);
			bytesWritten += bytesRead;
			}
		}

	private void writeModifiedJar(String pluginName, String quadChar, String pluginPrefix, String helpText, String versionString, JarInputStream jarInput, JarOutputStream jarOutput) throws IOException {
		Manifest manifest = jarInput.getManifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.putValue("plugin-name", pluginName);
		String value = attributes.getValue("plugin-options");
		// Only the first four characters are replaced. With "ABCD", "XXXXrest" becomes "ABCDrest",
		// so the attribute must have at least four characters.
		value = quadChar + value.substring(4);
		attributes.putValue("plugin-options", value);
		// flag to recognize this plugin as a ScriptMaster file
		attributes.putValue("is-scriptmaster-runtime", "true");
		attributes.putValue( "plugin-help", helpText);
		attributes.putValue( "plugin-version", versionString);
		attributes.putValue( "plugin-prefix", pluginPrefix);

		// The edited manifest is written as the first entry, where JarInputStream expects it.
		jarOutput.putNextEntry( new JarEntry( "META-INF/MANIFEST.MF"));
		manifest.write( jarOutput);
		jarOutput.closeEntry();

		// finally, copy all jar entries from the input file to the output file
		copyJarInputToOutput(jarInput, jarOutput);
		}

	/**
	 * modules.dat layout: an int count, then for each function its script, signature, GUI flag and
	 * short ID. Any reader must use the same order.
	 */
	private void generateModulesJar(Collection<FunctionDefinition> functionsToInclude, JarOutputStream modulesOut) throws IOException {
		JarEntry modules = new JarEntry("META-INF/modules.dat");
		modulesOut.putNextEntry( modules);
		ObjectOutputStream objectOut = new ObjectOutputStream( new BufferedOutputStream( modulesOut));
		objectOut.writeInt(functionsToInclude.size());
		log.info( "Wrote functions size: " + functionsToInclude.size());
		for (FunctionDefinition definition : functionsToInclude) {
			objectOut.writeObject(definition.getScript());
			objectOut.writeObject(definition.getSignature());
			objectOut.writeBoolean(definition.isGuiFunction());
			objectOut.writeShort(definition.getFunctionId());
			}
		// Flushing pushes the buffered bytes into this entry before it is closed. objectOut is not
		// closed because that would close the jar stream.
		objectOut.flush();
		modulesOut.closeEntry();

		FunctionCompiler compiler = new FunctionCompiler();
		for (FunctionDefinition eachDef : functionsToInclude) {
			String script = eachDef.getScript();
			ClassLoader cl = getClassLoader();
			// Compiling with the current class loader lets scripts resolve classes from the loaded
			// jars.
			List<CompiledClass> compiledClasses = compiler.compile(eachDef.getClassName(), script, cl);
			for (CompiledClass eachCompiledClass : compiledClasses)
				{
				log.log( Level.INFO, "Adding " + eachDef.getSignature() + " / " + eachCompiledClass.getName());
				// Class names map to paths, so "a.B" is stored as "a/B.class".
				JarEntry eachEntry = new JarEntry(eachCompiledClass.getName().replace( '.', '/') + ".class");
				modulesOut.putNextEntry( eachEntry);
				modulesOut.write(eachCompiledClass.getBytes());
				modulesOut.closeEntry();
				}
			}

		// also write out the jars passed in by the additional classpath jars
		if (urls != null) {
			for (URL eachModuleJar : urls) {
				JarInputStream stream = null;
				try {
					stream = new JarInputStream( eachModuleJar.openStream());
					copyJarInputToOutput(stream, modulesOut);
					}
				finally {
					IOUtils.closeQuietly(stream);
					}
				}
			}
		}

	private void copyJarInputToOutput(JarInputStream jarInput, JarOutputStream jarOutput) throws IOException {
		JarEntry inputEntry;
		while ((inputEntry = jarInput.getNextJarEntry()) != null) {
			String path = inputEntry.getName();

			try {
				// Only files directly under META-INF/ are checked: META-INF/X.SF is dropped,
				// META-INF/sub/X.SF is kept. Old signatures would not match the rewritten
				// manifest.
				if (path.startsWith("META-INF/") && path.indexOf('/') == path.lastIndexOf('/')) {
					// this is a top level jar entry, so filter out known
					// signing files

					if (path.endsWith( ".RSA") || path.endsWith( ".DSA") || path.endsWith( ".SF") )
						continue;
					}

				JarEntry newEntry = new JarEntry(inputEntry);
				// -1 makes the output stream recompute the compressed size instead of copying the
				// source's value.
				newEntry.setCompressedSize(-1);
				jarOutput.putNextEntry( newEntry);
				try {
					IOUtils.writeInputToOutput(jarInput, jarOutput, 8192);
					}
				finally {
					jarOutput.closeEntry();
					}
				}
			catch (ZipException e) {
				// Duplicate names, which are common when merging jars, are skipped quietly; other
				// zip errors skip only that entry, and the copy goes on.
				if (e.getMessage().startsWith( "duplicate entry"))
					log.fine("Duplicate entry, ignored: " + e.getMessage());
				else
					log.log( Level.WARNING, "Exception while adding " + inputEntry, e);
				}
			finally {
				jarInput.closeEntry();
				}
			}
		}

	public static void copyRecursive(File srcFile, File dstDir)
	throws IOException {
		if (srcFile.isDirectory()) {
			// Create the destination directory.
			if (!dstDir.exists())
				dstDir.mkdir();

			// Copy all the children of srcFile.
			String children[] = srcFile.list();
			for (int i = 0; i < children.length; i++) {
				// Recursive call on child srcFile.
				copyRecursive(new File(srcFile, children[i]), new File(
						dstDir, children[i]));
			}
		} else {
			// It's not a directory, so perform the copy, skipping plugin.jar.
			if (!"plugin.jar".equals(srcFile.getName()))
				IOUtils.copyFile(srcFile, dstDir);
		}
	}

	}
