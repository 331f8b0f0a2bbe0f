package com.nortetix.beanshell.compilation;

/**
 * A class file made by the FunctionCompiler: the class name and its bytecode.
 */
public class CompiledClass {
	private final String name;
	private final byte[] bytes;

	/**
	 * The array is stored as given, not copied, so later changes to it show through getBytes.
	 */
	public CompiledClass(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	/**
	 * @return the fully qualified class name, such as scriptmaster.Module_X
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the bytes of the class file
	 */
	public byte[] getBytes() {
		return bytes;
	}
}
