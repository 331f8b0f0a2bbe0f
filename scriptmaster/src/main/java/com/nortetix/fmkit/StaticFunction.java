package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** An implementation of PluginFunction backed by a reflected plugin method.
 */
public final class StaticFunction implements PluginFunction
{
    private Method targetMethod;

    private Class[] paramClasses;
    private Converter[] paramConverters;
    private int argCount;
    private String prototype;
    private String name = "";
    private int flags = DISPLAY_IN_ALL_DIALOGS;
    private short functionID;

    private static final Logger log = Logger.getLogger(StaticFunction.class.getName());

    private Integer minArgs;

    //If the function has an array of type Foo[] as it's last argument then, converter
    //is setup to handle variable arguments of type Foo. And in Plugin call is dispatched using array Object[] .
    //Where maxArgs will be set to -1 representing variable number of arguments.
    private int maxArgs;

    private boolean isGuiFunction = false;

    /**
     * All reflection and converter lookup happens here. A parameter type without a converter makes
     * FMType.converterForClass throw, so the function cannot be built for such a method.
     */
    public StaticFunction(Method methodToTrigger)
        throws FMType.UnsupportedTypeConversionException
    {
        initialize(methodToTrigger);
    }

    private void initialize(Method methodToTrigger)
        throws FMType.UnsupportedTypeConversionException
    {
        targetMethod = methodToTrigger;
        paramClasses = targetMethod.getParameterTypes();
        argCount = paramClasses.length;

        maxArgs = argCount;

        if (paramClasses.length >= 1)
        {
            // An array as the last parameter means a variable number of arguments
            Class lastParamType = paramClasses[paramClasses.length - 1];

            // Only the last parameter can take a variable count. Its slot in paramClasses is
            // replaced by the component type, so String[] becomes String both for conversion and
            // for the prototype.
            if (lastParamType.isArray())
            {
                // FileMaker using -1 to denote that there can be more args
                maxArgs = -1;
                paramClasses[paramClasses.length - 1] = lastParamType.getComponentType();
            }
        }

        paramConverters = new Converter[argCount];
        for (int n = 0; n < argCount; n++)
        {
            // Here we first extract the class of the component if it's an array. This is a one only function
            // currently to support one parameter to a function that can be interpreted not as an array of
            // Objects but as a fixed number of arguments. This is must be a last argument.
            // Check just above that we strip away the array type and simply look for the next argument.
            Class paramClass = paramClasses[n];
            // Any parameter still of array type gets the converter for its component type, e.g.
            // the String[] left over from a String[][] last parameter.
            if (paramClass.isArray())
            {
                paramClass = paramClass.getComponentType();
            }
            // Tells us as to which converter to use.
            paramConverters[n] = FMType.converterForClass(paramClass);
        }

        // assign default name and prototype
        setName(targetMethod.getName());
        // Joins simple type names with " ; ". For example, (String, int, String[]) gives "String ;
        // int ; String", and a nested class keeps its "Outer$Inner" form.
        StringBuffer buffer = new StringBuffer(30);
        for (int n = 0; n < argCount; n++)
        {
            if (n != 0)
                buffer.append(" ; ");

            String className = paramClasses[n].getName();

            int mark = className.lastIndexOf('.');
            if (mark != -1) // just in case we don't have the extra '.' afterward
            {
                className = className.substring(mark + 1);
            }

            buffer.append(className);
        }
        prototype = buffer.toString();
    }

    /*
     * Getters and Setters
     * ========================================================================================
     */

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // The cast keeps only the low 16 bits of the absolute hash, so 70000 becomes 4464. IDs can
        // therefore be negative, and different names can share one.
        this.name = name;
        // We use a scheme for function ID that is invariant on the methods in the class.  All that matters is
        // the name of the function, so overloads with different parameter lists share one ID.
        functionID = (short) Math.abs(name.hashCode());
    }

    public short getFunctionID()
    {
        return functionID;
    }

    public String getPrototype()
    {
        return prototype;
    }

    public final void setPrototype(String prototype)
    {
        this.prototype = prototype;
    }

    public int getMinArgs()
    {
        // Without an explicit minimum, every fixed parameter is required. (String, int, String[])
        // gives 2, and three plain parameters give 3.
        return minArgs == null ? (maxArgs == -1 ? argCount - 1 : maxArgs) : minArgs;
    }

    public void setMinArgs(Integer minArgs)
    {
        this.minArgs = minArgs;
    }

    public int getMaxArgs()
    {
        return maxArgs;
    }

    public int getFlags()
    {
        return flags;
    }

    public final void setFlags(int flags)
    {
        this.flags = flags;
    }

    public final Method getTargetMethod()
    {
        return targetMethod;

    }

    public boolean isGuiFunction()
    {
        return isGuiFunction;
    }

    public void setGuiFunction(boolean guiFunction)
    {
        isGuiFunction = guiFunction;
    }

    /**
     * Converts FileMaker arguments by position. Missing fixed arguments become null in the varargs
     * case but primitive zero values otherwise.
     */
    public Object[] convertParams(FMData[] rawParams,
                                  PluginContext pluginContext)
    {
        Object[] parameters = new Object[argCount];
        try
        {
            if (maxArgs == -1)
            {
                //Is the number of arguments varying ?
                int n;
                for (n = 0; n < argCount - 1; n++)
                {
                    Class paramClass = paramClasses[n];
                    if (n < rawParams.length)
                    {
                        FMData rawParam = rawParams[n];
                        parameters[n] = paramConverters[n].convertData(rawParam, paramClass, pluginContext);
                    } else
                    {
                        // A null here only works for reference types; invoke fails if this
                        // parameter is primitive.
                        parameters[n] = null;
                    }
                }

                // handle last (optional) param
                Class paramClass = paramClasses[n];
                Converter converter = paramConverters[n];
                // Everything from position n onward goes into one typed array. For example, 5 raw
                // values for (String, int, String[]) give a String[3]. With no extra values the
                // last argument stays null rather than an empty array.
                int optionalParamCount = rawParams.length - n;
                if (optionalParamCount > 0)
                {
                    // Array.newInstance builds an array of the real component type, so the method
                    // receives, say, a String[] and not an Object[].
                    Object[] optionalParams = (Object[]) Array.newInstance(paramClass, optionalParamCount);
                    // Now the object array needs to be populated with the actual param values
                    int destIndex = 0;
                    for (; n < rawParams.length; n++)
                    {
                        // Take the value from frist param and put it in this variable args and then pass the
                        // whole array as a single argument of Object[]
                        FMData rawParam = rawParams[n];
                        optionalParams[destIndex] = converter.convertData(rawParam, paramClass, pluginContext);
                        destIndex++;
                    }
                    //Actual params for the call to the method
                    parameters[argCount - 1] = optionalParams;
                }
            } else
            {
                for (int n = 0; n < argCount; n++)
                {
                    Class paramClass = paramClasses[n];
                    if (n < rawParams.length)
                    {
                        FMData rawParam = rawParams[n];
                        parameters[n] = paramConverters[n].convertData(rawParam, paramClass, pluginContext);

                    } else
                    {
                        // Missing primitive arguments get zero or false, since reflection cannot
                        // pass null for them.
                        parameters[n] = defaultClassValue(paramClass);
                    }

                }
            }
            return parameters;
        } catch (IndexOutOfBoundsException e)
        {
            log.log(Level.WARNING, "error in convertParams", e);
            throw new IllegalArgumentException(toString()
                + " Expected " + argCount + " parameters, but received " + rawParams.length);

        }

    }

    /**
     * Follows the same rules as the method above, but converters get a null context, and the
     * converted arguments are logged at FINER.
     */
    public Object[] convertParams(FMData[] rawParams) {
        Object[] parameters = new Object[argCount];
        try {
            if(maxArgs == -1) {
                // last parameter is an array, so we will treat it specially
                // determine the component type because that is what we will need
                Class paramClass = null;
                int n;
                for(n=0; n<argCount-1; n++) {
                    paramClass = paramClasses[n];
                    if(n < rawParams.length) {
                        final FMData rawParam = rawParams[n];
                        parameters[n] = paramConverters[n].convertData(rawParam, paramClass, null);
                    } else {
                        parameters[n] = null;
                    }
                }

                paramClass = paramClasses[n];
                Converter converter = paramConverters[n];
                int remainder = rawParams.length - n;
                if (remainder > 0) {
                    Object[] optionalParams = (Object[])Array.newInstance(paramClass, remainder);
                    int destIndex = 0;
                    // put the last few parameters into the array at the end
                    for (; n < rawParams.length; n++) {
                        final FMData rawParam = rawParams[n];
                        optionalParams[destIndex] = converter.convertData(rawParam, paramClass, null);
                        // increment the destination counter
                        destIndex++;
                    }
                    parameters[argCount-1] = optionalParams;
                }
            } else {
                for(int n = 0; n < argCount; n++) {
                    Class paramClass = paramClasses[n];
                    if(n < rawParams.length) {
                        final FMData rawParam = rawParams[n];
                        parameters[n] = paramConverters[n].convertData(rawParam, paramClass, null);
                    } else {
                        parameters[n] = defaultClassValue(paramClass);
                    }
                }
            }
            if(log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, "PluginFunction {0} invoked with converted args {1}", new Object[]{this, Arrays.asList(parameters)});
            }
            return parameters;
        } catch(IndexOutOfBoundsException e) {
            log.log(Level.WARNING, "error in convertParams", e);
            throw new IllegalArgumentException(toString() + " Expected " + argCount + " parameters, but received " + rawParams.length);
        }
        
    }

    public Object invoke(Plugin pluginInstance, Object[] parameters)
        throws IllegalAccessException, InvocationTargetException
    {
        try
        {
            // Reflection throws IllegalArgumentException, among other cases, when null reaches a
            // primitive parameter. It is logged and rethrown unchanged.
            return targetMethod.invoke(pluginInstance, parameters);
        } catch (IllegalArgumentException e)
        {
            log.log(Level.SEVERE, "Make sure that PRIMITIVE TYPES ARE NOT USED AS OPTIONAL PARAMS");
            throw e;
        }
    }

    /**
     * Returns null for reference types and the zero value or false for each primitive.
     */
    private Object defaultClassValue(Class paramClass)
    {
        if (!paramClass.isPrimitive())
        {
            return null;
        }
        if (paramClass == Boolean.TYPE)
        {
            return Boolean.FALSE;
        } else if (paramClass == Byte.TYPE)
        {
            return (byte) 0;
        } else if (paramClass == Character.TYPE)
        {
            return '\0';
        } else if (paramClass == Short.TYPE)
        {
            return (short) 0;
        } else if (paramClass == Integer.TYPE)
        {
            return 0;
        } else if (paramClass == Long.TYPE)
        {
            return 0L;
        } else if (paramClass == Float.TYPE)
        {
            return 0f;
        } else if (paramClass == Double.TYPE)
        {
            return 0d;
        }

        // should never get here
        throw new RuntimeException("Unknown primitive type '" + paramClass + "'");
    }

    public String toString()
    {
        return "PluginFunction{" +
            "name='" + name + '\'' +
            ", functionID=" + functionID +
            ", minArgs=" + minArgs +
            ", maxArgs=" + maxArgs +
            '}';
    }
}
