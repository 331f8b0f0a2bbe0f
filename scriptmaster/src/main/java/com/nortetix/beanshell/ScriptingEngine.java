package com.nortetix.beanshell;

/**
 * Generic interface for a scripting engine used by the BeanShell plugin.
 * 
 * 
 */
public interface ScriptingEngine {

	/**
	 * Executes a single script (which may call methods) and returns the result
	 * or throws EvaluateException.
	 */
	public Object evaluate(String script) throws EvaluateException;
	
}
