package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class MethodScanner {
	private static final Logger log = Logger.getLogger(MethodScanner.class.getName());

	public static List<Method> findFMFunctions(Class theClass) {
		List<Method> result = new LinkedList<Method>();
		// Includes inherited public methods; only those declared by Plugin itself are dropped, so
		// methods from other superclasses still count.
		Method methods[] = theClass.getMethods();
		for (Method eachMethod : methods) {
			// find all of the public methods in the given class which are not declared by Plugin
			// and whose return value is an FMType
			if (eachMethod.getDeclaringClass() != Plugin.class) {
				// Any FMType subtype matches; void and primitive returns never do.
				if (FMType.class.isAssignableFrom(eachMethod.getReturnType())) {
					result.add(eachMethod);
				} else {
					log.finer("Skipping method: " + eachMethod);
				}
			}
		}
		log.finer("Methods found: " + result.toString());
		return result;
	}
}
