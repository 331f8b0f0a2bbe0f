// Job test: the plug-in loads in the FileMaker stand-in the way the start loads it, registers its functions and answers.
package filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import filemaker.Data.Value;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class PluginLoadsTest {
    @Test
    public void loadsRegistersItsFunctionsAndEvaluatesGroovy() throws Exception {
        FileMakerHost.start();
        assertEquals("true", System.getProperty("com.nortetix.logging.configured"));   // it logs to the file FileMaker named, new or not
        Set<String> names = FileMakerHost.functions().values().stream().map(f -> f.name).collect(Collectors.toSet());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("EvaluateGroovy", "SMSetVariable", "SMGetVariable",
                "SMVersion", "SMLastError", "SMLastStackTrace", "SMLoadJar", "SMReset", "RegisterGroovy")));

        Value number = FileMakerHost.evaluate("EvaluateGroovy( \"1 + 1\" )");
        assertEquals(Data.NUMBER, number.type);
        assertEquals("2", number.toString());

        Value text = FileMakerHost.evaluate("EvaluateGroovy( \"'a' * 3\" )");
        assertEquals(Data.TEXT, text.type);
        assertEquals("aaa", text.toString());
    }
}
