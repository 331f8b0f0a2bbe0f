package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class MethodScanner
{
    private static final Logger log = Logger.getLogger(MethodScanner.class.getName());

    public static List findFMFunctions(Class theClass)
    {
        List result = new LinkedList();
        Method[] methods = theClass.getMethods();
        for (int n = 0; n < methods.length; n++)
        {
            Method eachMethod = methods[n];
            if (eachMethod.getDeclaringClass() == Plugin.class)
            {
                // This method is inherited from the Plugin class; skip it.
                continue;
            }

            if (FMType.class.isAssignableFrom(eachMethod.getReturnType()))
            {
                result.add(eachMethod);
                continue;
            }

            log.fine("Skipping method: " + eachMethod);
        }

        log.fine("Methods found: " + result.toString());

        return result;
    }
}
