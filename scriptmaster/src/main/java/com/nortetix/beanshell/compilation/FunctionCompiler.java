package com.nortetix.beanshell.compilation;

import groovy.lang.GroovyClassLoader;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.tools.GroovyClass;

/**
 * Compiles the Groovy script of a ScriptMaster function into class files.
 */
public class FunctionCompiler {

	/**
	 * Compiles a script.  The script class is named after the source name
	 * <code>className</code> less its extension, for example
	 * <code>scriptmaster.Module_X.script</code> gives the class
	 * <code>scriptmaster.Module_X</code>; classes that the script declares
	 * keep their own names.
	 *
	 * @param className the source name of the script
	 * @param script the Groovy script
	 * @param classLoader the class loader that finds the classes the script uses
	 * @return every class that Groovy generates for the script
	 */
	public List<CompiledClass> compile(String className, String script, ClassLoader classLoader) {
		// The text after the last dot is dropped: "scriptmaster.Module_X.script" gives
		// "scriptmaster.Module_X". A name without a dot throws StringIndexOutOfBoundsException.
		final String scriptClassName = className.substring(0, className.lastIndexOf('.'));

		CompilerConfiguration configuration = new CompilerConfiguration();
		// the generated plugin may run on Java 8, like this plugin
		configuration.setTargetBytecode(CompilerConfiguration.JDK8);
		// the script class gets the name CompiledFunction loads; Groovy would make
		// one simple name of the whole source name (scriptmaster_Module_X)
		configuration.addCompilationCustomizers(new CompilationCustomizer(CompilePhase.CONVERSION) {
			@Override
			public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
				// Only the script class is renamed. Classes declared in the script keep their own
				// names.
				if (classNode.isScript()) {
					classNode.setName(scriptClassName);
				}
			}
		});

		// The script's references to other classes are resolved through the given class loader.
		CompilationUnit unit = new CompilationUnit(configuration, null, new GroovyClassLoader(classLoader));
		unit.addSource(className, script);
		// Compiles only as far as class generation. The bytes stay in memory and nothing is
		// written to disk. Syntax errors are thrown from here.
		unit.compile(Phases.CLASS_GENERATION);

		List<CompiledClass> result = new LinkedList<CompiledClass>();
		// The script class plus every class the script declares, each as its own entry.
		for (GroovyClass eachClass : unit.getClasses()) {
			result.add(new CompiledClass(eachClass.getName(), eachClass.getBytes()));
		}
		return result;
	}
}
