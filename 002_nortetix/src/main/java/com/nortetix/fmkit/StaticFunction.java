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

/**
 * StaticFunction is a PluginFunction that represents a "calculation" function. It handles
 * parameter conversion and invokes the target plugin method using reflection.
 */
public final class StaticFunction implements PluginFunction {
    private Method targetMethod;
    private Class[] paramClasses;
    private Converter[] paramConverters;
    private int argCount;
    private String prototype;
    private String name = "";
    private int flags = 65280;
    private short functionID;
    private final static Logger log = Logger.getLogger(StaticFunction.class.getName());
    private Integer minArgs;
    private int maxArgs;
    private boolean isGuiFunction = false;

    public StaticFunction(Method methodToTrigger) throws FMType.UnsupportedTypeConversionException {
        initialize(methodToTrigger);
    }

    private void initialize(Method methodToTrigger) throws FMType.UnsupportedTypeConversionException {
        this.targetMethod = methodToTrigger;
        paramClasses = targetMethod.getParameterTypes();
        argCount = paramClasses.length;
        maxArgs = argCount;
        if(paramClasses.length >= 1) {
            Class lastParamType = paramClasses[paramClasses.length - 1];
            if(lastParamType.isArray()) {
                // a trailing array takes any number of optional arguments of its component type
                maxArgs = -1;
                paramClasses[paramClasses.length - 1] = lastParamType.getComponentType();
            }
        }
        paramConverters = new Converter[argCount];
        for(int n=0; n<argCount; n++) {
            Class fmTypeClass = paramClasses[n];
            if(fmTypeClass.isArray()) {
                fmTypeClass = fmTypeClass.getComponentType();
            }
            paramConverters[n] = FMType.converterForClass(fmTypeClass);
        }
        name = targetMethod.getName();
        functionID = (short)Math.abs(name.hashCode());
        StringBuffer buffer = new StringBuffer(30);
        for(int n = 0; n < argCount; n++)
        {
            if(n != 0)
                buffer.append(" ; ");
            String className = paramClasses[n].getName();
            int mark = className.lastIndexOf('.');
            if(mark != -1)
                className = className.substring(mark + 1);
            buffer.append(className);
        }

        prototype = buffer.toString();
    }

    public String getName() {
        return name;
    }

    public short getFunctionID() {
        return functionID;
    }

    public String getPrototype() {
        return prototype;
    }

    public final void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    public int getMinArgs() {
        return minArgs == null ? maxArgs : minArgs.intValue();
    }

    public void setMinArgs(Integer minArgs) {
        this.minArgs = minArgs;
    }

    public int getMaxArgs() {
        return maxArgs;
    }

    public int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final Method getTargetMethod() {
        return targetMethod;
    }

    public boolean isGuiFunction() {
        return isGuiFunction;
    }

    public void setGuiFunction(boolean guiFunction) {
        isGuiFunction = guiFunction;
    }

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
                        parameters[n] = paramConverters[n].convertData(rawParam, paramClass);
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
                        optionalParams[destIndex] = converter.convertData(rawParam, paramClass);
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
                        parameters[n] = paramConverters[n].convertData(rawParam, paramClass);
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
    
    public Object invoke(Plugin pluginInstance, Object[] parameters) throws IllegalAccessException, InvocationTargetException {
        try {
            return targetMethod.invoke(pluginInstance, parameters);
        } catch(IllegalArgumentException e) {
            log.log(Level.SEVERE, "Make sure that PRIMITIVE TYPES ARE NOT USED AS OPTIONAL PARAMS");
            throw e;
        }
    }

    private Object defaultClassValue(Class paramClass) {
        if(!paramClass.isPrimitive()) {
            // for normal Objects, we can't do much better than null
            return null;
        } else {
            // primitives need a boxed zero value
            if(paramClass == Boolean.TYPE) {
                return Boolean.FALSE;
            } else if(paramClass == Byte.TYPE) {
                return new Byte((byte)0);
            } else if(paramClass == Character.TYPE) {
                return new Character((char)0);
            } else if(paramClass == Short.TYPE) {
                return new Short((short)0);
            } else if(paramClass == Integer.TYPE) {
                return new Integer(0);
            } else if(paramClass == Long.TYPE) {
                return new Long(0L);
            } else if(paramClass == Float.TYPE) {
                return new Float(0.0f);
            } else if(paramClass == Double.TYPE) {
                return new Double(0.0);
            } else {
                throw new RuntimeException("Unknown primitive type '" + paramClass + "'");
            }
        }
    }

    public String toString() {
        return "PluginFunction{" +
                "name='" + name + "'" +
                ", functionID=" + functionID +
                ", minArgs=" + minArgs  +
                ", maxArgs=" + maxArgs +
                '}';
    }
}
