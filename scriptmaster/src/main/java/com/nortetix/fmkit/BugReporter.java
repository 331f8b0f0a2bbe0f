/*
 * Shows a modal dialog that collects an email address, phone number and problem description. It
 * posts them as a URL-encoded form body to an HTTP endpoint, along with plugin, environment and
 * license details and, optionally, the log file's contents. The constructors store the plugin and
 * registration and then build and wire the widgets. OK runs submitBug and disposes the dialog only
 * if that returns normally. Any failure is shown in a message box and the dialog stays open.
 * submitBug writes the fields through sendData in a fixed order, closes the body, and turns any
 * non-2xx response into an exception carrying the server's error text.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A simple bug report dialog.  Allows the user to enter a bug report and then
 * sends it to the bug report server.
 *
 */
public class BugReporter extends JDialog {
    /**
     * Used for unexpected submission failures and for the outcome of the FileMaker version lookup.
     */
    private static final Logger log = Logger.getLogger(BugReporter.class.getName());
    /**
     * Supplies name, version, bridge and context for the report; submitBug dereferences it without
     * a null check.
     */
    private Plugin whichPlugin;
    /**
     * May be null, in which case submitBug sends no order or license fields.
     */
    private Registration registration;
    public BugReporter(Frame parent, Plugin whichPlugin, Registration registration) {
        // The true flag makes the dialog modal, so setVisible blocks the caller until the dialog
        // is disposed.
        super(parent, true);
        this.whichPlugin = whichPlugin;
        this.registration = registration;
        initComponents();
    }
    /**
     * Owner-is-a-dialog variant, which lets the reporter open over another modal dialog, as the
     * license entry dialog's bug button does.
     */
    public BugReporter(Dialog parent, Plugin whichPlugin, Registration registration) {
        super(parent, true);
        this.whichPlugin = whichPlugin;
        this.registration = registration;
        initComponents();
    }
    /**
     * Builds the widget tree, sizes and centres the dialog, and attaches the button handlers; the
     * fields it creates are read later by submitBug.
     */
    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panel1 = new JPanel();
        includeLogOption = new JCheckBox();
        label1 = new JLabel();
        panel2 = new JPanel();
        label2 = new JLabel();
        emailField = new JTextField();
        label3 = new JLabel();
        phoneField = new JTextField();
        label4 = new JLabel();
        scrollPane1 = new JScrollPane();
        problemField = new JTextArea();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            // Gives a 12-pixel margin on every side between the window edge and the content.
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new BorderLayout());

                //======== panel1 ========
                {
                    // Trailing alignment puts the log checkbox at the right edge of the bottom
                    // strip.
                    panel1.setLayout(new FlowLayout(FlowLayout.TRAILING));

                    //---- includeLogOption ----
                    includeLogOption.setText("Include log file");
                    // Log attachment starts enabled; submitBug reads this state only when OK is
                    // pressed.
                    includeLogOption.setSelected(true);
                    panel1.add(includeLogOption);
                }
                contentPanel.add(panel1, BorderLayout.SOUTH);

                //---- label1 ----
                label1.setText("Enter your bug report in the fields below:");
                contentPanel.add(label1, BorderLayout.NORTH);

                //======== panel2 ========
                {
                    // Column 1 (the text fields) and row 3 (the description area) carry the
                    // weight, so extra window size goes to the inputs rather than the labels.
                    panel2.setLayout(new GridBagLayout());
                    ((GridBagLayout)panel2.getLayout()).columnWidths = new int[] {0, 0, 0};
                    ((GridBagLayout)panel2.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
                    ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
                    ((GridBagLayout)panel2.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0, 1.0E-4};

                    //---- label2 ----
                    label2.setText("Email:");
                    panel2.add(label2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 5, 5), 0, 0));
                    panel2.add(emailField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 5, 0), 0, 0));

                    //---- label3 ----
                    label3.setText("Phone number:");
                    panel2.add(label3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 5, 5), 0, 0));
                    panel2.add(phoneField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 5, 0), 0, 0));

                    //---- label4 ----
                    label4.setText("Problem description");
                    // Spans both columns so the label sits above the full-width description area.
                    panel2.add(label4, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 5, 0), 0, 0));

                    //======== scrollPane1 ========
                    {
                        // The 300x200 minimum keeps the description area usable if the layout is
                        // squeezed below its 400x200 preferred size.
                        scrollPane1.setMinimumSize(new Dimension(300, 200));
                        scrollPane1.setPreferredSize(new Dimension(400, 200));

                        //---- problemField ----
                        problemField.setWrapStyleWord(true);
                        // Lines wrap at word boundaries, so long text flows down rather than
                        // widening the area.
                        problemField.setLineWrap(true);
                        scrollPane1.setViewportView(problemField);
                    }
                    // Placed in row 3, the only row with vertical weight, so it absorbs extra
                    // height.
                    panel2.add(scrollPane1, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
                }
                contentPanel.add(panel2, BorderLayout.CENTER);
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                // A 12-pixel top border separates the buttons from the form.
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                buttonBar.setLayout(new GridBagLayout());
                ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
                ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                //---- okButton ----
                okButton.setText("OK");
                // Column 0 has weight 1.0 and holds nothing, so it takes all slack and pushes OK
                // and Cancel to the right.
                buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 5), 0, 0));

                //---- cancelButton ----
                cancelButton.setText("Cancel");
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Sizing must happen before centring, because setLocationRelativeTo uses the window's
        // current size.
        pack();
        setLocationRelativeTo(getOwner());
        // Makes OK the root pane's default button, so the keyboard default action submits the
        // report.
        getRootPane().setDefaultButton(okButton);

        // Cancel discards the form without sending anything.
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BugReporter.this.dispose();
            }
        });
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposal follows submitBug, so a failed submission keeps the user's typed text
                // in place.
                try {
                    submitBug();
                    BugReporter.this.dispose();
                } catch (IllegalArgumentException ex) {
                    // not worth logging
                    JOptionPane.showMessageDialog(BugReporter.this, 
                            ex.getLocalizedMessage(), "Could not submit bug report",
                            JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    // something unexpected happened
                    log.log(Level.SEVERE, "Could not submit bug report", ex);
                    
                    // Reached for I/O errors and for the IllegalStateException that submitBug
                    // raises on a non-2xx response; the server's error text becomes the message.
                    JOptionPane.showMessageDialog(BugReporter.this, 
                            ex.getLocalizedMessage(), "Could not submit bug report",
                            JOptionPane.ERROR_MESSAGE);
                    
                }
            }
        });
    }

    /**
     * Actually performs the bug submission.
     * @throws IOException To indicate a problem connecting to or sending data to the
     * bug report server.
     * @throws IllegalArgumentException If required data wasn't given.
     */
    private void submitBug() throws IOException {
        // An empty email rejects the report before any connection is opened; the listener shows
        // this as a plain message without logging.
        if (emailField.getText() == null || emailField.getText().length() == 0)
            throw new IllegalArgumentException("You must include an email address");
        // The scriptmaster.bugReportUrl system property overrides the endpoint.
        String bugReportUrl = System.getProperty("scriptmaster.bugReportUrl", "https://www.bugreports.example/BugReporter/Plugin");
        HttpURLConnection connection = 
            (HttpURLConnection) new URL(bugReportUrl).openConnection();
        // Connecting and reading each give up after 10 seconds, surfacing as an IOException in the
        // OK handler.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Enabling output makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        // UTF-8 here matches the "utf-8" passed to URLEncoder, though the encoded output is itself
        // plain ASCII.
        Writer writer = 
            new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()),
                    "utf-8");
        // The finally block closes the writer even if building a field fails, flushing whatever
        // was buffered.
        try {
            // Email goes first with isFirst true, so the body starts without an ampersand, e.g.
            // "email=a%40b.c&phone=&problemReport=...".
            sendData(writer, "email", emailField.getText(), true);
            sendData(writer, "phone", phoneField.getText(), false);
            sendData(writer, "problemReport", problemField.getText(), false);
            sendData(writer, "pluginName", whichPlugin.getName(), false);
            sendData(writer, "pluginVersion", whichPlugin.getVersion().toString(), 
                false);
            // Without a bridge the systemEnvironment field is omitted entirely.
            if (whichPlugin.getPluginBridge() != null) {
                String systemEnvironment = 
                    whichPlugin.getPluginBridge().getSystemEnvironment();
                // The version lookup is best effort: a calculation failure is only logged, and the
                // environment text is sent without the version line.
                try {
                    String filemakerVersion = 
                        whichPlugin.getContext().evaluateExpression(
                            "Get(ApplicationVersion)").getStringData();
                    systemEnvironment += "\nFileMaker version:" + filemakerVersion;
                    log.info("Successfully retrieved fileMaker version during configure: " + filemakerVersion);
                } catch (FmCalculationException ex) {
                    // Error code 100 is reported as "no file open"; every other code is logged
                    // with the exception text.
                    if (ex.getErrorCode() == 100) {
                        log.warning("Couldn't get FileMaker version because there is no file open.");
                    } else {
                        log.warning("Couldn't get FileMaker version: " + ex.toString());
                    }
                }
                    
                sendData(writer, "systemEnvironment", systemEnvironment, false);
            }
            // orderId is sent only when a license exists; the + "" turns the order ID into a
            // string for encoding.
            if (registration != null) {
                if (registration.getLicense() != null)
                    sendData(writer, "orderId", registration.getLicense().getOrderID() + "", false);
                sendData(writer, "licenseInfo", registration.getLicenseInfo(), false);
            }
            // The log is attached only if the box is ticked and the file exists; otherwise the
            // body ends after the last field.
            if (includeLogOption.isSelected() && PluginBridge.getLogFile().exists()) {
                // The fixed key needs no encoding; the file's contents follow as the value.
                writer.write("&log=");
                // FileReader decodes the file with the platform default charset.
                Reader logReader = new FileReader(PluginBridge.getLogFile());
                // The file is streamed in 8192-char chunks, each URL-encoded as read, so it is
                // never held in memory all at once.
                char[] buff = new char[8192];
                int charsRead;
                try {        
                    while ((charsRead = logReader.read(buff)) != -1) {
                        String logChunk = new String(buff, 0, charsRead);
                        writer.write(URLEncoder.encode(logChunk, "utf-8"));
                    }
                } finally {
                    // Closes the log file even when encoding or writing a chunk throws.
                    logReader.close();
                }

            }
        } finally {
            // Closing completes the request body; the response code is only read after this.
            writer.close();
        }
        // Any status outside 200–299 counts as a failure; e.g. a 500 reply goes on to read the
        // error stream.
        if (connection.getResponseCode() < 200 ||
            connection.getResponseCode() >= 300) {
            InputStream err = connection.getErrorStream();
            try {
                // Reads as many bytes as available() reports, in one read call, and uses them as
                // the exception message.
                byte[] errBytes = new byte[err.available()];
                int count = err.read(errBytes);
                String errString = new String(errBytes, 0, count);
                throw new IllegalStateException(errString);
            } finally {
                // Closes the error stream whether or not the message was read.
                err.close();
            }
        }

        
    }
    
    /**
     * Appends one form pair, prefixed with "&" unless first; e.g. key "problemReport" and value "a
     * b&c" give "&problemReport=a+b%26c".
     */
    private void sendData(Writer writer, String key, String value, boolean isFirst) throws IOException {
            if (!isFirst) writer.write("&");
            writer.write(URLEncoder.encode(key, "utf-8") + 
                    "=" + URLEncoder.encode(value, "utf-8"));
    }
    
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel panel1;
    private JCheckBox includeLogOption;
    private JLabel label1;
    private JPanel panel2;
    private JLabel label2;
    /**
     * The only field submitBug requires to be non-empty.
     */
    private JTextField emailField;
    private JLabel label3;
    private JTextField phoneField;
    private JLabel label4;
    private JScrollPane scrollPane1;
    private JTextArea problemField;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;

}
