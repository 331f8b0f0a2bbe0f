/*
 * Checks that DesignInfo groups built-in calculation functions by category, with Left under Text
 * and Case under Logical.
 */
package com.nortetix.fmkit.design;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

public class DesignInfoTest {

    @Test
    public void builtInFunctionsAreGroupedAndKnowLeft() {
        Map functions = new DesignInfo(null).getFunctions();
        // A failure prints the category names found.
        assertTrue(functions.keySet().toString(), functions.size() > 10);
        assertTrue(((List) functions.get("Text")).contains("Left"));
        assertTrue(((List) functions.get("Logical")).contains("Case"));
    }
}
