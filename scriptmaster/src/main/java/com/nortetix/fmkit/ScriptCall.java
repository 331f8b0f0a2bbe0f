package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Encapsulates the calling of a FileMaker script.
 */
public class ScriptCall
{

    /**
     * filename and scriptName are checked for null in both constructors. params may be null, and
     * toString then shows it as 'null'.
     */
    private String filename;
    private String scriptName;
    private String params;
    /**
     * Starts as PluginBridge.SCRIPT_PAUSE until setScriptControl changes it.
     */
    private int scriptControl = PluginBridge.SCRIPT_PAUSE;
    private FMException executionException;
    private Object userInfo;
	private long userInfoLength;

    public ScriptCall(String filename, String scriptName, String params)
    {
        if (filename == null)
            throw new NullPointerException("filename must not be null.");
        if (scriptName == null)
            throw new NullPointerException("scriptName must not be null.");

        this.filename = filename;
        this.scriptName = scriptName;
        this.params = params;
    }

    public ScriptCall(String filename, String scriptName, FMType params) {
        if(filename == null) {
            throw new NullPointerException("filename must not be null.");
        }
        if(scriptName == null) {
            throw new NullPointerException("scriptName must not be null.");
        }
        this.filename = filename;
        this.scriptName = scriptName;
        // The FMType is turned into text once here, so later changes to that object don't reach
        // this call.
        this.params = params == null ? null : params.getAsString();
    }

    /**
     * Returns the exception resulting from execution of the script, or null if no error occurred.
     * @return The exception resulting from execution of the script
     */
    public FMException getExecutionException()
    {
        return executionException;
    }

    void setExecutionException(FMException executionException)
    {
        this.executionException = executionException;
    }

    /**
     * Returns the name of the file containing the script
     * @return the name of the file containing the script
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * Returns the name of the script
     * @return  the name of the script
     */
    public String getScriptName()
    {
        return scriptName;
    }

    /**
     * Returns the FMType object being passed as a parameter, or <code>null</code> if no parameter exists
     * @return the FMType object being passed as a parameter, or <code>null</code> if no parameter exists
     */
    public String getParams()
    {
        return params;
    }

    public Object getUserInfo()
    {
        return userInfo;
    }

	public long getUserInfoLength() {
		return userInfoLength;
	}

    /**
     * Leaves userInfoLength unchanged, so it may still hold the length of an earlier stream.
     */
    public void setUserInfo(Object userInfo)
    {
        this.userInfo = userInfo;
    }

	public void setUserInfo(String userInfo) {
		// getBytes() uses the platform default charset. The stored length is the byte count, which
		// can differ from the character count.
		byte[] bytes = userInfo.getBytes();
		setUserInfo(new ByteArrayInputStream(bytes), bytes.length);
	}
	
	/**
	 * Sets user information associated with the current script.
	 */
	public void setUserInfo(InputStream userInfo, long userInfoLength) {
		this.userInfo = userInfo;
		this.userInfoLength = userInfoLength;
	}

    public int getScriptControl()
    {
        return scriptControl;
    }

    public void setScriptControl(int scriptControl)
    {
        this.scriptControl = scriptControl;
    }

    public String toString()
    {
        return "script '" + scriptName + "' in file '" + filename + "' with parameter '" + params + "'";
    }
}
