// Job tests: each function the plug-in registers, called from a calculation as the start calls it.
package filemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.PluginBridge;
import filemaker.Data.Value;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptMasterFunctionsTest {
    @BeforeClass
    public static void start() throws Exception {
        FileMakerHost.start();
    }

    private static String eval(String calculation) {
        return FileMakerHost.evaluate(calculation).toString();
    }

    /** A jar holding class lib.Greeter (hi(name) gives "Hi name"), compiled now. */
    private static File greeterJar(String name) throws Exception {
        Path dir = Files.createTempDirectory("lib"), src = dir.resolve("Greeter.java");
        Files.write(src, "package lib; public class Greeter { public static String hi(String n) { return \"Hi \" + n; } }".getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", src.toString()));
        File jar = dir.resolve(name).toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("lib/Greeter.class"));
            out.write(Files.readAllBytes(dir.resolve("Greeter.class")));
        }
        return jar;
    }

    @Test
    public void evaluateGroovyGivesFileMakerTypes() throws Exception {
        assertEquals("a\rb", eval("EvaluateGroovy( \"'''a\u00b6b'''\" )"));
        Value number = FileMakerHost.evaluate("EvaluateGroovy( \"6 * 7\" )");
        assertEquals(Data.NUMBER, number.type);
        assertEquals("42", number.toString());
        Value date = FileMakerHost.evaluate("EvaluateGroovy( \"new GregorianCalendar(2020, 0, 2, 3, 4, 5).time\" )");
        assertEquals(Data.TIMESTAMP, date.type);
        assertEquals("1/2/2020 3:04:05", date.toString());
        File file = Files.createTempFile("note", ".txt").toFile();
        Files.write(file.toPath(), "hello".getBytes());
        Value container = FileMakerHost.evaluate("EvaluateGroovy( \"new File('" + file + "')\" )");
        assertEquals(Data.CONTAINER, container.type);
        assertEquals(file.getName(), container.toString());
        assertArrayEquals("hello".getBytes(), container.streams.get("FILE"));
        assertEquals("1\r2\rthree", eval("EvaluateGroovy( \"[1, 2, 'three']\" )"));
        String image = "new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_";
        for (String[] each : new String[][] {{image + "4BYTE_ABGR)", "image.png"},
                {"com.nortetix.fmkit.types.FMBinary.fmBinaryForImage(" + image + "INT_ARGB), 'pic')", "pic.png"}}) {
            Value picture = FileMakerHost.evaluate("EvaluateGroovy( \"" + each[0] + "\" )");   // with alpha: PNG, not an empty JPEG
            assertEquals(each[1], picture.toString());
            assertTrue(picture.streams.get("PNGf").length > 0);
        }
        assertEquals("x", eval("EvaluateGroovy( \"new com.nortetix.fmkit.types.FMText('x').asString\" )"));
        assertEquals("ERROR", eval("EvaluateGroovy( \"no such thing\" )"));
    }

    @Test
    public void variablesGoInBeforeAScriptAndComeOutAfter() {
        assertEquals("", eval("SMSetVariable( \"x\" ; \"20\" )"));
        assertEquals("21", eval("EvaluateGroovy( \"y = (x as int) + 1\" )"));
        assertEquals("21", eval("SMGetVariable( \"y\" )"));
        assertEquals("ERROR", eval("SMSetVariable( \"\" ; \"1\" )"));
        assertTrue(eval("SMLastError").contains("variableName must not be empty."));
        assertEquals("ERROR", eval("SMSetVariable( \"fmpro\" ; \"1\" )"));
        assertTrue(eval("SMLastError").contains("'fmpro' is a reserved variable name."));
    }

    @Test
    public void lastErrorAndStackTraceTellOfAFailedCall() {
        eval("SMSetVariable( \"n\" ; \"7\" )");
        assertEquals("ERROR", eval("EvaluateGroovy( \"(n as int) / 0\" )"));
        String error = eval("SMLastError");
        assertTrue(error, error.startsWith("java.lang.ArithmeticException: Division by zero"));
        assertTrue(error, error.contains("{n=7}") && error.endsWith("(n as int) / 0"));
        String trace = eval("SMLastStackTrace");
        assertTrue(trace, trace.startsWith("java.lang.ArithmeticException") && trace.contains("\r\tat "));
    }

    @Test
    public void version() {
        assertEquals("2.05", eval("SMVersion"));
    }

    @Test
    public void loadJarFromAUrlAndAContainerFieldThenReset() throws Exception {
        File jar = greeterJar("greeter.jar");
        String greet = "EvaluateGroovy( \"lib.Greeter.hi('Ada')\" )";
        assertEquals("1", eval("SMLoadJar( \"" + jar.toURI() + "\" )"));
        assertEquals("Hi Ada", eval(greet));
        assertEquals("1", eval("SMReset"));
        assertEquals("ERROR", eval(greet));

        String document = Contacts.field("Customers", "Document").toString();
        Contacts.executeSql("UPDATE Customers SET Document = 'file:" + jar + "' WHERE Id = 1", ',', '\r');
        try {
            assertEquals("1", eval("SMLoadJar( Customers::Document )"));
            assertEquals("Hi Ada", eval(greet));
        } finally {
            Contacts.executeSql("UPDATE Customers SET Document = '" + document + "' WHERE Id = 1", ',', '\r');
            eval("SMReset");
        }
        assertEquals("ERROR", eval("SMLoadJar( \"greeter\" )"));
        assertTrue(eval("SMLastError").contains("externalJar must be a URL or container data."));
    }

    @Test
    public void registerGroovyAddsAFunctionThatBindsItsArguments() {
        assertEquals("1", eval("RegisterGroovy( \"Join( a ; b )\" ; \"a + '-' + b\" )"));
        assertTrue(FileMakerHost.functions().values().stream().anyMatch(f -> f.prototype.equals("Join( a ; b )")));
        assertEquals("x-y", eval("Join( \"x\" ; \"y\" )"));
        assertEquals("ERROR", eval("RegisterGroovy( \"Left( text ; n )\" ; \"text\" )"));
        assertTrue(eval("SMLastError").contains("Left is a built-in FileMaker function"));
        assertEquals("ERROR", eval("RegisterGroovy( \"Bad-Name( a )\" ; \"a\" )"));
        assertTrue(eval("SMLastError").contains("Function name contains invalid characters"));
    }

    @Test
    public void idleReachesThePluginAndShutdownUnregistersAndDeletesCopiedJars() throws Exception {
        PluginBridge bridge = FileMakerHost.start();
        List<LogRecord> severe = new ArrayList<>();
        Logger.getLogger("com.nortetix").addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE) {
                    severe.add(r);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        bridge.fmxIdle(PluginBridge.IDLESTATE_IDLE, false, 1, 2);
        assertTrue(severe.isEmpty());

        String jar = "shutdown" + System.nanoTime() + ".jar";
        assertEquals("1", eval("SMLoadJar( \"" + greeterJar(jar).toURI() + "\" )"));
        File copies = new File(System.getProperty("java.io.tmpdir"), "ScriptMaster");
        assertEquals(1, copies.list((d, n) -> n.endsWith(jar)).length);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            bridge.fmxShutdown(false, 1, 2);
            assertTrue(FileMakerHost.functions().isEmpty());
            assertEquals(0, copies.list((d, n) -> n.endsWith(jar)).length);
        } finally {   // FileMaker enables the plug-in again
            Thread.currentThread().setContextClassLoader(loader);
            bridge.fmxInit(PluginBridge.VERSION_12, FileMakerHost.applicationVersion(), 1, false, 1, 2);
            eval("SMReset");
        }
        assertEquals("2.05", eval("SMVersion"));
    }
}
