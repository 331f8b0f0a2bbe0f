/*
 * Checks that an external command run through BeanShellModel still ends when it writes far more to
 * standard output and standard error than a pipe holds, and that a non-zero exit code becomes an
 * EvaluateException.
 */
package com.nortetix.beanshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BeanShellModelTest {

    /**
     * The timeout turns a hang, such as the command blocking on a full pipe, into a failure.
     */
    @Test(timeout = 60000)
    public void aCommandThatSaysMoreThanAPipeHoldsStillEnds() throws Exception {
        File script = File.createTempFile("chatty", ".sh");
        Files.write(script.toPath(), "seq 100000; seq 100000 >&2; exit $1\n".getBytes());
        BeanShellModel model = new BeanShellModel(null);
        String output = model.evaluateRuntimeCommand("sh " + script + " 0", false);
        // Lines come back ended by \r: 100000 lines each ending in \r split into 100000 pieces,
        // because split drops the trailing empty string.
        assertEquals(100000, output.split("\r").length);
        try {
            model.evaluateRuntimeCommand("sh " + script + " 3", false);
            fail();
        } catch (EvaluateException e) {
            // The message is "Exit code " + code + ": " + the output, so with exit 3 it starts
            // with the first numbers seq prints and ends with its last line.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Exit code 3: 1\r2\r") && e.getMessage().endsWith("\r100000\r"));
        }
    }
}
