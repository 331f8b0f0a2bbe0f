package com.nortetix.beanshell;

import com.nortetix.fmkit.FunctionSignature;
import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.FMData;

import groovy.lang.Script;

import java.lang.reflect.InvocationTargetException;

/**
 * Delegates to a GroovyFunction internally, and provides mostly static metadata
 * for the function.
 * 
 */
public class CompiledFunction implements PluginFunction {

	/**
	 * Created on the first call to getGroovyFunction and reused for every later call.
	 */
	private FunctionSignature functionSignature;
	private GroovyFunction groovyFunction;
	private FunctionDefinition functionDefinition;
	private ClassLoader classLoader;

	/**
	 * Constructs a CompiledFunction, which is a function that is already fully
	 * compiled to bytecode.
	 * 
	 * @param classLoader
	 *            the class loader used to load the compiled script class.
	 * @param functionDefinition
	 *            the function definition, which contains the signature and
	 *            class name.
	 */
	public CompiledFunction(ClassLoader classLoader, FunctionDefinition functionDefinition) {
		this.functionDefinition = functionDefinition;
		// The signature is parsed once here, and name, prototype and argument counts all come from
		// it, so none of them needs the script class loaded.
		functionSignature = new FunctionSignature(functionDefinition.getSignature());
		this.classLoader = classLoader;
	}

	/**
	 * Returns the external name of the function, as specified in the function's
	 * prototype.
	 */
	public String getName() {
		return functionSignature.getName();
	}

	/**
	 * Gets the function id, which is a deterministic calculation based on the
	 * name of the function.
	 */
	public short getFunctionID() {
		// Only the low 16 bits of the name's hash code are kept, so two names whose hash codes
		// share those bits get the same id.
		return (short) getName().hashCode();
	}

	/**
	 * Returns the prototype of the function. The prototype looks for example
	 * (when registered in the plugin) like this in the Calculation dialog of
	 * FileMaker when selecting the function:
	 * <code>Trig( radians { ; decimals })</code> The interesting part about
	 * this line is that it specifies the names of all parameters, though it is
	 * not important for FM beyond that they are plausible names. It is
	 * important though for knowing the number and order of parameters that the
	 * function expects. Finally, there can be optional parameters (in this
	 * example <code>decimals</code> is optional) and a variable number of
	 * parameters can be specified (in the example at least <code>radians</code>
	 * is mandatory whereas <code>decimals</code> is optional and can occur more
	 * than once.)
	 */
	public String getPrototype() {
		return functionSignature.getPrototype();
	}

	/**
	 * Returns the minumum number of arguments that the function expects.
	 */
	public int getMinArgs() {
		return functionSignature.getMinArgs();
	}

	/**
	 * Returns the maximum number of arguments that the function expects.
	 */
	public int getMaxArgs() {
		return functionSignature.getMaxArgs();
	}

	/**
	 * Returns the function flags passed to FileMaker, which control when the
	 * function is calculated and what function parameters have to be
	 * evaluated.
	 * 
	 */
	public int getFlags() {
		// Fixed for every compiled function, whatever the definition says.
		return DISPLAY_IN_ALL_DIALOGS | EVALUATE_ON_SERVER;
	}

	public boolean isGuiFunction() {
		// Read from the definition, so it answers without loading the script class.
		return functionDefinition.isGuiFunction();
	}

	/**
	 * Take the FMData array and convert to a Java object array. This is done
	 * by iterating over the passed <code>rawParams</code> and converting them
	 * to the expected Java types.
	 * 
	 * @param rawParams
	 *            the FMData parameters as received from FileMaker
	 * @param pluginContext
	 *            the current state of the {@link PluginContext} for the
	 *            conversion, in case the data uses file-specific information
	 *            (such as FMBinary) or a list separator that is not the default
	 *            of a regular comma
	 * @return An array of java Object types containing the converted values
	 *         suitable for passing onto this function. This can be passed
	 *         virtually unchanged to <code>invoke()</code>.
	 */
	public Object[] convertParams(FMData[] rawParams, PluginContext pluginContext) {
		return getGroovyFunction().convertParams(rawParams, pluginContext);
	}

	/**
	 * The properly parameter-converted array from convertParams is given as
	 * <code>parameters</code> and passed on to the compiled script.
	 * 
	 * @param pluginInstance
	 *            the plugin instance
	 * @param parameters
	 *            the parameter array previously constructed by
	 *            <code>convertParams()</code>.
	 * @return the invocation result, as a Java object, to be converted to
	 *         FMData by the system
	 */
	public Object invoke(Plugin pluginInstance, Object[] parameters) throws IllegalAccessException,
	InvocationTargetException {
		return getGroovyFunction().invoke(pluginInstance, parameters);
	}

	/**
	 * Loads and instantiates the script class on first use, then returns that same instance. If
	 * loading fails the field stays null, and the next call tries again.
	 */
	public PluginFunction getGroovyFunction() {
		if (groovyFunction == null)
			try {
				String className = functionDefinition.getClassName();
				if (className.endsWith(".script")) {	// strip the ".script" suffix to get the loadable class name
					// For example "scriptmaster.Module_X.script" becomes "scriptmaster.Module_X",
					// the name FunctionCompiler gives the script class.
					className = className.substring(0, className.lastIndexOf(".script"));
				}
				Class<?> clazz = classLoader.loadClass(className);
				// The class must have an accessible no-argument constructor. Any failure here is
				// wrapped below together with the signature.
				Script compiledScript = (Script) clazz.newInstance();
				groovyFunction = new GroovyFunction(functionSignature, compiledScript, functionDefinition.isGuiFunction());
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
				throw new RuntimeException("Unable to instantiate compiled ScriptMaster function: " + functionSignature.getSignature(), e);
			}
		return groovyFunction;
	}

}
