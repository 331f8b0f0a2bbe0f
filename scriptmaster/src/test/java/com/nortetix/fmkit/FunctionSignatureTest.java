/*
 * Checks how FunctionSignature parses a prototype text, a name then semicolon-separated parameter
 * names, and how StaticFunction derives argument counts from a Java method.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class FunctionSignatureTest {

    @Test
    public void parsesNameAndParameters() {
        // Spaces around the name, parentheses and parameters are trimmed, but the prototype keeps
        // the inner text with its separators.
        FunctionSignature signature = new FunctionSignature(" Greet( firstName ; last_name ) ");
        assertEquals("firstName ; last_name", signature.getPrototype());
        assertEquals(Arrays.asList("firstName", "last_name"), signature.getArgNames());
        assertEquals(2, signature.getMinArgs());
        // No parentheses and empty parentheses both mean no arguments.
        assertEquals(0, new FunctionSignature("Now").getMaxArgs());
        assertEquals(0, new FunctionSignature("Now()").getMaxArgs());
    }

    /**
     * Only its parameter types matter: a String followed by a String array.
     */
    public static FMType greet(String greeting, String[] names) {
        return null;
    }

    @Test
    public void aTrailingArrayTakesAnyNumberAfterTheLeadingArguments() throws Exception {
        StaticFunction greet = new StaticFunction(getClass().getMethod("greet", String.class, String[].class));
        // The trailing array takes zero or more arguments, so the minimum is 1, the greeting, and
        // the maximum is -1 for no limit.
        assertEquals(1, greet.getMinArgs());
        assertEquals(-1, greet.getMaxArgs());
    }

    @Test
    public void refusesInvalidParameterNames() {
        // A leading digit, a space inside a name, and an empty name between two semicolons must
        // each be refused.
        for (String bad : new String[] {"F(1st)", "F(a b)", "F(a ; ; b)"}) {
            try {
                new FunctionSignature(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid parameter name"));
            }
        }
    }
}
