package com.nortetix.beanshell;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Overall model for our plugin, acts as API for the rest of the code to access groovy.
 */
public class BeanShellModel {
	private static final Logger log = Logger.getLogger(BeanShellModel.class.getName());

	public static final String GROOVY = "groovy";
	public static final String JAVASCRIPT = "javascript";
	private Binding binding;
	private ClassLoader customClassLoader;
	private URL[] urls;
	private Map threadMap = Collections.synchronizedMap(new HashMap());
	private FMPro fmpro;

	public BeanShellModel(FMPro fmpro) {
		this.fmpro = fmpro;
	}

	public String evaluateRuntimeCommand(String command, boolean runInBackground)
			throws IOException, InterruptedException, EvaluateException {
		log.log(Level.INFO, command);
		BufferedReader input = null, error = null;
		try {
			final Process process = Runtime.getRuntime().exec(command);
			if (runInBackground) {
				return null;
			} else {
				input = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				final int exitCode = process.waitFor();
                if (exitCode != 0) {
                    throw new EvaluateException(_readerContents(error), exitCode);
                }
				return _readerContents(input);

			}
		} finally {
			try {
                if (input != null) input.close();
                if (error != null) error.close();
            } catch (IOException e) {
				log.log(Level.WARNING, "Failed closing output stream", e);
			}

		}
	}

	private String _readerContents(BufferedReader reader) throws IOException {
        final StringBuffer result = new StringBuffer();
        String eachLine;
        while ((eachLine = reader.readLine()) != null) {
            result.append(eachLine).append("\r");
        }
        return result.toString();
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

	ClassLoader getClassLoader() {
		if (urls == null) {
			return getClass().getClassLoader();
		} else {
			if (customClassLoader == null) {
				customClassLoader = new URLClassLoader(urls, getClass().getClassLoader());
			}
			return customClassLoader;
		}
	}

	public void setAdditionalClasspathUrls(URL[] urls) {
		this.urls = urls;
		customClassLoader = null;
	}

	public Object getScriptMasterVariable(String variableName) {
		if (variableName == null) {
			return null;
		}
		if (binding == null) {
			throw new IllegalStateException(
				"You can only get ScriptMaster variables after evaluating a script, and before setting any new variables.");
		}
		return binding.getVariable(variableName);
	}

	public void clearOldVariables() {
		this.binding = null;
	}

	public static void main(String[] args) throws IOException, CompilationFailedException {
		// Turn on logging:
		Logger.global.setLevel(Level.ALL);
		Logger.global.addHandler(new FileHandler("C:/debug.txt"));

		log.log(Level.INFO, "Testing BeanShellModel");
		final GroovyShell shell = new GroovyShell(new Binding());
		final File file = new File(args[0]);
		shell.evaluate(file);
	}

	public boolean isRunning(Object id) {
		if (id != null) {
            Thread t = (Thread) threadMap.get(id);
            return (t != null && t.isAlive());
		} else {
			return !threadMap.isEmpty();
		}
	}

	public void cancel(Object id) {
		if (id != null) {
			final Thread t = (Thread) threadMap.get(id);
			if (t != null) {
				t.interrupt();
			}
		} else {
			final Thread[] allThreads = (Thread[]) threadMap.values().toArray(new Thread[0]);
			threadMap.clear();
			for (int i = 0; i < allThreads.length; i++) {
				final Thread eachThread = allThreads[i];
				try {
					eachThread.interrupt();
				} catch (Exception e) {
					log.log(Level.WARNING, "Failed interrupting thread " + eachThread, e);
				}
			}
		}

	}

	public FMPro getFmpro() {
		return fmpro;
	}

	public Binding getBinding() {
		return binding;
	}
	
	public void setBinding(Binding binding) {
		this.binding = binding;
	}
}
