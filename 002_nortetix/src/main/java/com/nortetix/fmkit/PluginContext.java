package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginContext
{
    private static final Logger log = Logger.getLogger(PluginContext.class.getName());
    private boolean unsafeCalls;
    private long cStartScript;
    private long envCallback;
    private long cCurrentEnv;
    private PluginBridge theBridge;
    private Plugin thePlugin;
    private Thread filemakerThread;

    PluginContext(PluginBridge theBridge, Plugin thePlugin, boolean unsafeCalls, long cStartScript, long envCallback, long cCurrentEnv, Thread filemakerThread)
    {
        this.theBridge = theBridge;
        this.thePlugin = thePlugin;
        this.unsafeCalls = unsafeCalls;
        this.cStartScript = cStartScript;
        this.envCallback = envCallback;
        this.cCurrentEnv = cCurrentEnv;
        this.filemakerThread = filemakerThread;
    }

    public boolean isUnsafeCalls()
    {
        return unsafeCalls;
    }

    Thread getFilemakerThread()
    {
        return filemakerThread;
    }

    public void triggerScript(ScriptCall script) throws FmScriptException
    {
        try
        {
            triggerScript(
                    script.getFilename(),
                    script.getScriptName(),
                    script.getScriptControl(),
                    script.getParams());
        }
        catch (FmScriptException e)
        {
            script.setExecutionException(e);
            throw e;
        }
    }

    private void triggerScript(String filename, String scriptname, int currentScriptSettings, FMType parameter) throws FmScriptException
    {
        if (filename == null)
            throw new NullPointerException("filename must not be null.");
        
        long paramToken = 0;
        if (parameter != null)
        {
            FMData fmParam = new FMData();
            parameter.writeToData(fmParam);
            paramToken = fmParam.getCToken();
        }

        short errorCode = _triggerScript(filename, scriptname, currentScriptSettings, paramToken, cStartScript);
        if (errorCode != 0)
        {
            throw new FmScriptException(errorCode, filename, scriptname);
        }
    }

    private native short _triggerScript(String filename, String scriptname, int currentScriptSettings, long paramToken, long startScript);

    public FMData evaluateExpression(String expression) throws FmCalculationException
    {
        if (Thread.currentThread() != filemakerThread)
        {
            log.warning("evaluateExpression called from non-FileMaker thread: " + Thread.currentThread());
        }
        log.fine("evaluateExpression: " + expression);

        if (expression == null)
            throw new IllegalArgumentException("null value passed to evaluateExpression");

        short errorCode = _evaluateExpression(expression, cCurrentEnv, envCallback, cCurrentEnv == 0);
        if (errorCode != 0)
        {
            throw new FmCalculationException(errorCode);
        }
        long dataToken = _getExpressionResult();
        log.finer("dataToken = " + dataToken);
        FMData result = new FMData(dataToken);
        log.fine("result is " + result);
        return result;
    }

    public String getFontName(FMText text, short fontId)
    {
        return _getFontName(text.getFmData().getCToken(), fontId, cCurrentEnv, envCallback, cCurrentEnv == 0);
    }

    private native String _getFontName(long textToken, short fontId, long currentEnv, long envCallback, boolean noCurrentEnv);

    public FMData executeSql(String sql) throws FmCalculationException
    {
        log.config("executeSql: " + sql);

        try
        {
            short errorCode = SqlBridge.executeSql(sql, cCurrentEnv);
            log.config("java 1");
            if (errorCode != 0)
            {
                throw new FmCalculationException(errorCode);
            }
            log.config("java 2");
            long dataToken = SqlBridge.getSqlResult();
            log.config("java 3");
            log.finer("dataToken = " + dataToken);
            FMData result = new FMData(dataToken);
            log.fine("result is " + result);
            return result;
        }
        catch (UnsatisfiedLinkError e)
        {
            String message = "Could not call executeSql because the optional SQL library is not loaded.";
            log.log(Level.WARNING, message, e);
            throw new RuntimeException(message);
        }
    }

    public Object getFieldValue(String filename, String fieldName) throws FmCalculationException
    {
        if (filename == null)
            throw new NullPointerException("filename must not be null.");

        log.log(Level.INFO, "Getting field value for filename " + filename + ", fieldname " + fieldName);

        String typeInfo;
        try
        {
            typeInfo = evaluateExpression("FieldType(\"" + filename + "\" ; \"" + fieldName + "\")").getStringData();
            log.log(Level.INFO, typeInfo);
        }
        catch (FmCalculationException e)
        {
            throw new RuntimeException("Unknown field '" + fieldName + "'.  You must pass a \"table::field\" fieldname to the FMPro.getFieldValue function", e);
        }

        FMData value = evaluateExpression(fieldName);

        // the type name is the second space-separated word of the FieldType result
        int firstSpaceIndex = typeInfo.indexOf(' ');
        int secondSpace = typeInfo.indexOf(' ', firstSpaceIndex + 1);

        String typeName = typeInfo.substring(firstSpaceIndex + 1, secondSpace);
        Class targetClass = FMType.classForFMType(typeName);

        try
        {
            return FMType.converterForClass(targetClass).convertData(value, targetClass);
        }
        catch (FMType.UnsupportedTypeConversionException e)
        {
            log.log(Level.WARNING, "Unable to convert " + value + " to " + targetClass, e);
            return value.getStringData();
        }
    }

    private native short _evaluateExpression(String expression, long currentEnv, long envCallback, boolean noCurrentEnv);

    private native long _getExpressionResult();

    public String toString()
    {
        return "PluginContext{" +
                "theBridge=" + theBridge +
                ", thePlugin=" + thePlugin +
                '}';
    }

    public void dumpDebugInfo()
    {
        log.info(
                "unsafe calls: " + unsafeCalls +
                "\ncStartScript: " + cStartScript +
                "\ncCurrentEnv: " + cCurrentEnv
        );
    }
}
