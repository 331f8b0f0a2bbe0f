package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Plugin
{
    private static final Logger log = Logger.getLogger(Plugin.class.getName());

    private Throwable lastError;
    private Short applicationType;
    private LinkedList currentFunctions = new LinkedList();
    private PluginBridge pluginBridge;

    public abstract QuadChar getShortId();

    public abstract String getName();

    public abstract String getHelpText();

    protected abstract VersionInfo getVersion();

    public final PluginContext getContext()
    {
        return pluginBridge.getCurrentContext();
    }

    public PluginBridge getPluginBridge()
    {
        return pluginBridge;
    }

    final void init(PluginBridge pluginBridge)
    {
        this.pluginBridge = pluginBridge;

        log.config("Created new plugin instance: " + getClass().getName()
                + " named " + getName() + "; version: " + getVersion().stringVersion);

        init();
    }

    public void init()
    {
    }

    public boolean customizeFunction(StaticFunction eachFunction)
    {
        return true;
    }

    protected FMType handleException(Throwable e, Object[] params)
    {
        return handleExceptionByStoringError(e, params);
    }

    public final FMType invokeFunctionNoErrors(PluginFunction whichFunction, Object[] parameters)
    {
        // reset the last error if the error function isn't calling us again
        if (!whichFunction.getName().endsWith("LastError") && !whichFunction.getName().endsWith("LastStackTrace"))
            lastError = null;

        // keep a stack of the functions currently running, so errors can be attributed to the innermost one
        try
        {
            currentFunctions.addLast(whichFunction);
            try
            {
                return invokeFunction(whichFunction, parameters);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
        catch (Throwable t)
        {
            return handleException(t, parameters);
        }
        finally
        {
            currentFunctions.removeLast();
        }
    }

    protected FMType invokeFunction(PluginFunction function, Object[] parameters) throws Exception
    {
        return (FMType) function.invoke(this, parameters);
    }

    public void shutdown()
    {
    }

    public boolean isVersionCompatible(short apiVersion, short applicationType)
    {
        // the application is assumed to be compatible with any version of the plugin
        return true;
    }

    protected void setLastError(Throwable t, Object[] parameters)
    {
        if (t == null)
        {
            throw new NullPointerException("lastError throwable must not be null.");
        }

        // move on to the original cause
        while (t.getCause() != null)
        {
            t = t.getCause();
        }

        PluginFunction f = (PluginFunction) currentFunctions.getLast();
        lastError = t;

        if (parameters == null)
            log.log(Level.SEVERE, "PluginFunction " + f + " got an error", t);
        else
        {
            // convert array arguments to Lists so they are logged readably
            List paramList = new ArrayList(parameters.length);
            for (int n = 0; n < parameters.length; n++)
            {
                if (parameters[n] instanceof Object[])
                    paramList.add(Arrays.asList((Object[]) parameters[n]));
                else
                    paramList.add(parameters[n]);
            }

            log.log(Level.SEVERE, "PluginFunction " + f + " got an error with converted args " + paramList, t);
        }
    }

    protected Throwable getLastError()
    {
        return lastError;
    }

    protected FMText defaultLastError()
    {
        String result = getLastErrorString();
        return result == null ? null : new FMText(result);
    }

    protected String getLastErrorString()
    {
        Throwable t = getLastError();
        if (t == null) return null;

        // checked exceptions with a message report just the message; everything else reports the full description
        String result;
        if (t instanceof Error || t instanceof RuntimeException || t.getMessage() == null)
        {
            result = t.toString();
        }
        else
        {
            result = t.getLocalizedMessage();
        }

        return result;
    }

    protected FMType defaultVersion()
    {
        return new FMText(getVersion().stringVersion);
    }

    protected FMText handleExceptionByStoringError(Throwable e, Object[] params)
    {
        try
        {
            setLastError(e, params);
            return failureValue();
        }
        catch (Exception e1)
        {
            // There was an error in the error handler itself!!
            log.log(Level.SEVERE, "There was an error in the error handler itself!", e1);
            return new FMText("ERROR");
        }
    }

    protected FMNumber successValue()
    {
        return new FMNumber(new Integer(1));
    }

    protected FMText failureValue()
    {
        return new FMText("ERROR");
    }

    protected void setApplicationType(Short type)
    {
        applicationType = type;
    }

    protected Short getApplicationType()
    {
        return applicationType;
    }

    String getOptionString()
    {
        StringBuffer buffer = new StringBuffer(11);

        buffer.append(getShortId().toString());

        // version number
        buffer.append("1");

        // configuration support
        buffer.append((this instanceof Configurable ? 'Y' : 'n'));

        buffer.append("n");

        buffer.append("Y");

        // idle time
        buffer.append((this instanceof IdleHandler ? 'Y' : 'n'));

        buffer.append("n");

        buffer.append("n");

        String result = buffer.toString();
        assert result.length() == 11;

        return result;
    }

    public void setPluginBridge(PluginBridge bridge)
    {
    }
}
