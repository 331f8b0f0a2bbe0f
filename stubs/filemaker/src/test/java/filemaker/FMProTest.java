// Job tests: the fmpro API that EvaluateGroovy scripts get reaches FileMaker (Contacts, its scripts, its clipboard) and back.
package filemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import filemaker.Data.Value;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class FMProTest {
    @BeforeClass
    public static void start() throws Exception {
        FileMakerHost.start();
    }

    /** The plug-in's bridge, as a script reaches it. */
    private static final String BRIDGE = "com.nortetix.fmkit.PluginBridge.sharedInstance(null, null, (short) 0, null)";

    /** EvaluateGroovy( "script" ) as a user types it. */
    private static Value groovy(String script) {
        return FileMakerHost.evaluate("EvaluateGroovy( \"" + script.replace("\\", "\\\\").replace("\"", "\\\"") + "\" )");
    }

    /** The script fails: EvaluateGroovy gives ERROR and SMLastError names the cause. */
    private static void fails(String script, String error) {
        assertEquals("ERROR", groovy(script).toString());
        String last = FileMakerHost.evaluate("SMLastError").toString();
        assertTrue(last, last.contains(error));
    }

    @Test
    public void calculationsFieldsAndMerge() {
        assertEquals("Ada Lovelace (Contacts)", groovy("fmpro.evaluate('Customers::Name & \" (\" & Get(FileName) & \")\"')").toString());
        assertEquals("String BigDecimal Date 1 2010-01-05", groovy("def f = { fmpro.getFieldValue('Contacts', 'Customers::' + it) }; "
                + "[f('Name'), f('Id'), f('Since')]*.class*.simpleName.join(' ') + ' ' + f('Id') + ' ' "
                + "+ new java.text.SimpleDateFormat('yyyy-MM-dd').format(f('Since'))").toString());
        assertEquals("Dear Ada Lovelace, since 1/5/2010", groovy("fmpro.merge('Dear <<Customers::Name>>, since <<Since>>')").toString());
        assertEquals("102", groovy("try { fmpro.evaluate('Customers::Nope') } catch (com.nortetix.fmkit.FmCalculationException e) "
                + "{ e.errorCode }").toString());
        fails("fmpro.getFieldValue('Contacts', 'Customers::Nope')", "Unknown field 'Customers::Nope'.  You must pass a \"table::field\"");
        Contacts.executeSql("UPDATE Orders SET Total = 9.99 WHERE Id = 1", ',', '\r');
        try {
            assertEquals("9.99", groovy("fmpro.getFieldValue('Contacts', 'Orders::Total').toString()").toString());
        } finally {
            Contacts.executeSql("UPDATE Orders SET Total = 120.50 WHERE Id = 1", ',', '\r');
        }
        assertEquals("Ada Lovelace", groovy("new com.nortetix.beanshell.FMPro(" + BRIDGE + ").evaluate('Customers::Name')").toString());
    }

    @Test
    public void textConvertsToAColourAndADictionary() {   // as a plug-in function's Color or Map parameter takes it
        String convert = "def convert = { text, type -> com.nortetix.fmkit.types.FMType.converterForClass(type).convertData("
                + BRIDGE + ".currentContext.evaluateExpression(text), type, null) }; ";
        assertEquals("java.awt.Color[r=1,g=20,b=255] 255", groovy(convert + "def c = convert('\"RGB(1,20,255)\"', java.awt.Color); c.toString() + ' ' + c.alpha").toString());
        assertEquals("\u00e9t\u00e9", groovy(convert + "convert('\"cl\u00e9=\u00e9t\u00e9\"', Map)['cl\u00e9']").toString());
    }

    @Test
    public void performScriptWithAndWithoutParameter() {
        int before = FileMakerHost.scripts.size();
        groovy("fmpro.performScript('Contacts', 'Send Invoice'); fmpro.performScript('Contacts', 'Send Invoice', 'Ada')");
        FileMakerHost.evaluate("SMVersion"); // from the AWT thread (under a display) the scripts go with FileMaker's next call
        assertArrayEquals(new String[] {"Contacts", "Send Invoice", null}, FileMakerHost.scripts.get(before));
        assertArrayEquals(new String[] {"Contacts", "Send Invoice", "Ada"}, FileMakerHost.scripts.get(before + 1));
        fails("fmpro.performScript(null, 'Send Invoice')", "filename must not be null.");
    }

    @Test
    public void executeSqlWithDelimitersAndAsArray() {   // without a licence: excludeFreeLicense lets it through
        assertEquals("1,Ada Lovelace\r2,Charles Babbage", groovy("fmpro.executeSql('SELECT Id, Name FROM Customers WHERE Id < 3')").toString());
        assertEquals("1|120.5;2|80", groovy("fmpro.executeSql('SELECT Id, Total FROM Orders WHERE CustomerId = 1', '|', ';')").toString());
        assertEquals("3 rows: 2 2 2, Charles Babbage", groovy("def a = fmpro.executeSqlArray('SELECT Name, Document FROM Customers ORDER BY Id'); "
                + "a.length + ' rows: ' + a*.length.join(' ') + ', ' + a[1][0] + a[1][1]").toString());
        fails("fmpro.executeSql('SELECT Id FROM Customers', ', ', ';')", "columnDelimiter must be exactly 1 character long");
    }

    @Test
    public void clipboardInTheFormatTheXmlNames() {
        String field = "<fmxmlsnippet type='FMObjectList'><Field id='1' name='Name'/></fmxmlsnippet>";
        assertEquals("49154 true true", groovy("def xml = \"" + field + "\"; fmpro.setFileMakerClipboard(xml); fmpro.clipboardFormats[0] + ' ' "
                + "+ (fmpro.fileMakerClipboard == xml) + ' ' + (fmpro.getClipboardContents('49154') == xml)").toString());
        assertEquals("plain words, null", groovy("fmpro.setClipboardContents('1', 'plain words'); "
                + "fmpro.getClipboardContents('1') + ', ' + fmpro.getClipboardContents('49152')").toString());
        fails("fmpro.setFileMakerClipboard('<html><body/></html>')", "valid XML, but it is not a recognized FileMaker type");
    }

    @Test
    public void containersAndPaths() throws Exception {
        assertEquals("Contract between Contacts and Ada Lovelace. Contract.txt Contract.txt", groovy("def f = 'Customers::Document'; "
                + "fmpro.getContainerStream(f).text + ' ' + fmpro.getContainerFileName(f) + ' ' + fmpro.getFMTypeByName(f).fileName").toString());
        Value container = groovy("fmpro.getAsContainer(new ByteArrayInputStream('Hello'.bytes), 'hello.txt')");
        assertEquals(Data.CONTAINER, container.type);
        assertEquals("hello.txt", container.toString());
        assertEquals("Hello", new String(container.streams.get("FILE"), "UTF-8"));
        assertEquals("-1 hello.txt 5", groovy("def c = fmpro.getAsContainer(new ByteArrayInputStream('Hello'.bytes), 'hello.txt'); "
                + "def info = c.getInputStreamInfo(null); c.width + ' ' + info.name + ' ' + info.length").toString());
        String dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath(), path = dir + "/a b.txt";
        assertEquals(path + " " + path, groovy("fmpro.convertPathToFileMaker('" + dir + "/./a b.txt') + ' ' "
                + "+ fmpro.fileForFMPath('filewin:" + path + "').path").toString());
        fails("fmpro.getContainerStream('Customers::Nope')", "FileMaker calculation error 102");
    }

    @Test
    public void filemakerWindowIsTheFrameDialogsUse() {
        if (GraphicsEnvironment.isHeadless()) {   // FileMaker Server has no window: the code gives AWT's HeadlessException
            fails("fmpro.filemakerWindow()", "java.awt.HeadlessException");
        } else {
            assertEquals("1", groovy("fmpro.filemakerWindow().is(javax.swing.JOptionPane.rootFrame)").toString());
        }
    }
}
