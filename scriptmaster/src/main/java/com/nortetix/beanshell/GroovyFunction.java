package com.nortetix.beanshell;

import com.nortetix.fmkit.FunctionSignature;
import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Runs a Groovy script with the converted call arguments bound as script variables named after the
 * signature's arguments.
 */
public class GroovyFunction implements PluginFunction, Serializable {
	private Script compiledScript;
	private static Converter paramConverter; // shared String converter for all instances
	private boolean isGuiFunction;
	private FunctionSignature functionSignature;

	static {
		// If String conversion is not supported, the class fails to load and no GroovyFunction can
		// exist.
		try {
			paramConverter = FMType.converterForClass(String.class);
		}
		catch (FMType.UnsupportedTypeConversionException e) {
			throw new RuntimeException(e);
		}
	}

	public GroovyFunction(ClassLoader classLoader, FunctionSignature signature, String script, boolean isGui) {
		this.functionSignature = signature;
		// The class loader lets the script find the classes it uses. The variable map is sized for
		// the argument names.
		GroovyShell shell = new GroovyShell(classLoader,new Binding(new HashMap(functionSignature.getArgNames().size())));
		compiledScript = shell.parse(script);
		// Only scripts in the default package are accepted. A script that declares a package is
		// rejected before any call.
		if (compiledScript.getClass().getPackage() != null && compiledScript.getClass().getPackage().getName().length() > 0)
			throw new IllegalArgumentException("You cannot specify a package for ScriptMaster modules. Please remove the first line of your script with the package statement and try again.");
		isGuiFunction = isGui;
	}

	public GroovyFunction(FunctionSignature functionSignature, Script compiledScript, boolean isGui) {
		this.functionSignature = functionSignature;
		this.compiledScript = compiledScript;
		isGuiFunction=isGui;
	}

	/**
	 * Returns the external name of the function, as specified in the function's
	 * prototype.
	 */
	public String getName() {
		return functionSignature.getName();
	}

	/**
	 * Gets the function id, which is a deterministic calculation based on the name of the function.
	 */
	public short getFunctionID() {
		// Uses the same formula as CompiledFunction, so a function gets the same id whether it is
		// interpreted or compiled.
		return (short) getName().hashCode();
	}

	/**
	 * Returns the prototype of the function. The prototype looks for example
	 * (when registered in the plugin) like this in the Calculation dialog of
	 * FileMaker when selecting the function:
	 *
	 * <code>Trig(			radians			{ ; decimals }		)</code>
	 *
	 * The interesting part about this line is that it specifies the names of
	 * all parameters, though it is not important for FM beyond that they are
	 * plausible names. It is important though for knowing the number and order
	 * of parameters that the function expects. Finally, there can be optional
	 * parameters (in this example <code>decimals</code> is optional)
	 * and a variable number of parameters can be specified (in the example at
	 * least <code>radians</code> is mandatory whereas <code>decimals</code>
	 * is optional and can occur more than once.)
	 *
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
		return DISPLAY_IN_ALL_DIALOGS | EVALUATE_ON_SERVER;
	}

	public boolean isGuiFunction() {
		return isGuiFunction;
	}

	/**
	 * Take the FMData array and convert to a Java object array.
	 * Each non-null parameter is converted to a String; null parameters stay null.
	 *
	 * @param rawParams   	the FMData parameters as received from FileMaker
	 * @param pluginContext   the current state of the {@link PluginContext} for the conversion, in case the data uses file-specific information (such as FMBinary) or a list separator that
	 * is not the default of a regular comma
	 * @return  An array of java Object types containing the converted values suitable for passing onto
	 *           this function. This can be passed virtually unchanged to <code>invoke()</code>.
	 */
	public Object[] convertParams(FMData[] rawParams, PluginContext pluginContext) {
		// The array is a String[], so only Strings or null can be stored in it. Storing anything
		// else throws ArrayStoreException.
		Object[] result = new String[rawParams.length];
		for (int i = 0; i < rawParams.length; i++) {
			FMData eachRaw = rawParams[i];
			result[i] = eachRaw == null ? null : paramConverter.convertData(eachRaw,String.class, pluginContext);
		}
		return result;
	}

	/**
	 * The properly parameter-converted array from convertParams is given as
	 * <code>parameters</code>; each value is bound to the variable of the
	 * corresponding argument name before the script is run.
	 *
	 * @param pluginInstance    the plugin instance
	 * @param parameters
	 *            the parameter array previously constructed by
	 *            <code>convertParams()</code>.
	 * @return the invocation result, as a Java object, to be converted to FMData by the system
	 */
	public Object invoke(Plugin pluginInstance, Object[] parameters) throws IllegalAccessException, InvocationTargetException {
		BeanShellPlugin plugin = (BeanShellPlugin)pluginInstance;
		BeanShellModel model = plugin.getBeanShellModel();

		// Scripts resolve classes through the model's loader. The previous context loader is not
		// restored afterwards.
		Thread.currentThread().setContextClassLoader(model.getClassLoader());

		// Leftovers from the previous run are cleared before the new arguments are bound.
		model.clearOldVariables();
		plugin.errorVars = new HashMap<>();
		// This binding belongs to the compiled script and lasts across calls. Only as many names
		// as there are parameters are set, so an omitted optional argument keeps its value from
		// the last call. More parameters than argument names throws IndexOutOfBoundsException.
		Binding binding = compiledScript.getBinding();	// the binding belonging to the compiled script
		for (int i=0; i<parameters.length; ++i)
			binding.setVariable(functionSignature.getArgNames().get(i), parameters[i]);
		// Bound after the arguments, so an argument named fmpro is overwritten.
		binding.setVariable("fmpro", model.getFmpro());
		FMType result = BeanShellPlugin.convertedResult(compiledScript.run());
		// Only reached when the script returns normally. If run throws, the model keeps its
		// previous binding.
		model.setBinding(binding);
		return result;

	}

	@Override
	public String toString() {
		return "PluginFunction{" + "name='" + getName() + "'" + "}";
	}

}
