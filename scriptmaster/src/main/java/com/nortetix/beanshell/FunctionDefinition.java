package com.nortetix.beanshell;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import sun.misc.BASE64Encoder;

/**
 * A data bean for the signature and recipe for creating a ScriptMaster
 * function. This is immutable.
 * 
 */
public final class FunctionDefinition implements Serializable {
	static final long serialVersionUID = 1L;

	private final String signature;
	private final String script;
	private boolean guiFunction;

	private short functionId;

	
	public FunctionDefinition(String signature, short functionId, String script, boolean guiFunction) {
		this.signature = signature;
		this.script = script;
		this.guiFunction = guiFunction;
		this.functionId = functionId;
	}

	public String getSignature() {
		return signature;
	}
	
	
	public short getFunctionId() {
		return functionId;
	}
	
	public String getScript() {
		return script;
	}

	/**
	 * Returns a class name for this definition, derived from the hash code of
	 * the signature.
	 */
	public String getClassName() {
		try {
			// Equal signatures always map to the same name, but distinct signatures can share a
			// hash and collide. The decimal hash string is Base64-encoded and '=' padding becomes
			// 'X', so a hash of 0 gives "0" → "MA==" → "scriptmaster.Module_MAXX.script".
			return ("scriptmaster.Module_" + new BASE64Encoder().encode(String.valueOf(signature.hashCode()).getBytes("UTF-8")).replace('=', 'X') + ".script");
		}
		catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);	// impossible
		}
	}

	
	@Override
	public String toString() {
		return "FunctionDefinition{" +
		"signature='" + signature + '\'' +
		'}';
	}

	public boolean isGuiFunction() {
		return guiFunction;
	}
}
