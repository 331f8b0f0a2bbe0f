package com.nortetix.fmkit;

/** Encapsulates the calling of a FileMaker script.
 */
public class ScriptCall
{

    private String filename;
    private String scriptName;
    private String params;
    private int scriptControl = 3;
    private FMException executionException;
    private Object userInfo;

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

    public FMException getExecutionException()
    {
        return executionException;
    }

    void setExecutionException(FMException executionException)
    {
        this.executionException = executionException;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getScriptName()
    {
        return scriptName;
    }

    public String getParams()
    {
        return params;
    }

    public Object getUserInfo()
    {
        return userInfo;
    }

    public void setUserInfo(Object userInfo)
    {
        this.userInfo = userInfo;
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
