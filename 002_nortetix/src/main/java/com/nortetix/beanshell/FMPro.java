package com.nortetix.beanshell;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.FmScriptException;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;

public class FMPro {
	private PluginBridge pluginBridge;

	public FMPro(PluginBridge pluginBridge) {
		this.pluginBridge = pluginBridge;
	}

	public Object getFieldValue(String fileName, String fieldName) throws FmCalculationException {
		return pluginBridge.getCurrentContext().getFieldValue(fileName, fieldName);
	}

	// Evaluates the calculation in the current context
	public String evaluate(String calc) throws FmCalculationException {
		final FMData fmData = pluginBridge.getCurrentContext().evaluateExpression(calc);
		return fmData == null ? null : fmData.getStringData();
	}

	public void performScript(String filename, String scriptName)
		throws FmCalculationException, FmScriptException {
		performScript(filename, scriptName, null);
	}

	public void performScript(String filename, String scriptName, String parameters)
		throws FmCalculationException, FmScriptException {
		final PluginContext currentContext = pluginBridge.getCurrentContext();
		currentContext.triggerScript(new ScriptCall(filename, scriptName, new FMText(parameters)));
	}

	public String merge(String template) {
		return PluginUtils.mergeString(pluginBridge.getCurrentContext(), template, null);
	}
}
