/*
 * Shows a modal dialog that hosts a license key entry panel with OK, Cancel, "Ask a question" and
 * "Report a bug" buttons. showDialog loads the registration into the panel, shows the dialog,
 * blocks until it closes and returns whether OK succeeded. OK asks the panel to check the license,
 * and only a check that throws no InvalidLicenseException sets the result and closes the dialog.
 * The help button closes the dialog and opens the plugin's support URL through an OS launcher. The
 * bug button opens a BugReporter owned by this dialog.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 *  A dialog for allowing users to enter their registration information.
 *
 */
public class LicenseKeyEntryDialog extends JDialog {
    private static final Logger log = Logger.getLogger(LicenseKeyEntryDialog.class.getName());

    /**
     * Handed both to the entry panel and to any BugReporter opened from here.
     */
    private final Registration registration;
    
    /**
     * Stays false unless a license check passes; showDialog reads it after the modal dialog
     * closes.
     */
    private boolean hitOK = false;
    
    /**
     * Provides the support URL for the help button and plugin details for bug reports.
     */
    private NortetixPlugin whichPlugin;
    
    public LicenseKeyEntryDialog(Frame owner, Registration registration, NortetixPlugin whichPlugin) {
        super(owner);
        this.registration = registration;
        this.whichPlugin = whichPlugin;
        // Modality is set before the dialog is shown, so setVisible in showDialog blocks until
        // disposal.
        setModal(true);
        setResizable(false);
        initComponents();
    }
    
    /**
     * Shows the dialog.
     * @param showLicenseKey Whether the license key field should be displayed.
     * @return whether the user confirmed with a valid license
     */
    public boolean showDialog(boolean showLicenseKey) {
        // Passes the flag through to the panel to control whether the license key field appears.
        panel.setRegistration(registration, showLicenseKey);
        pack();
        // The fixed position 150,150 replaces the centring done in initComponents.
        setLocation(150, 150);
        // Blocks here until OK succeeds, Cancel is pressed or the help button closes the dialog.
        setVisible(true);
        toBack();
        toFront();
        return hitOK;
    }

    public boolean showDialog()
    {
        // Uses the panel's one-argument setRegistration, with no license-key flag.
        panel.setRegistration(registration);

        pack();
        setLocation(150, 150);
        setVisible(true);
        toBack();
        toFront();
        return hitOK;

    }
    
    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panel = new LicenseKeyEntryPanel();
        panel1 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();
        bugButton = new JButton();

        //======== this ========
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new BorderLayout());
                contentPanel.add(panel, BorderLayout.CENTER);

                //======== panel1 ========
                {
                    panel1.setLayout(new FlowLayout(FlowLayout.TRAILING));

                    //---- okButton ----
                    okButton.setText("OK");
                    panel1.add(okButton);

                    //---- cancelButton ----
                    cancelButton.setText("Cancel");
                    panel1.add(cancelButton);

                    //---- helpButton ----
                    helpButton.setText("Ask a question");
                    panel1.add(helpButton);

                    //---- bugButton ----
                    bugButton.setText("Report a bug");
                    panel1.add(bugButton);
                }
                contentPanel.add(panel1, BorderLayout.SOUTH);
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(getOwner());
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    // checkLicense throws on failure, so hitOK is set and the dialog closed only
                    // when the license is accepted.
                    panel.checkLicense();
                    hitOK = true;
                    LicenseKeyEntryDialog.this.dispose();
                } catch (InvalidLicenseException e) {
                    // A rejected license is only logged, and the dialog stays open so the user can
                    // try again.
                    log.info("Registration failed with exception: " + e.getMessage());
                }
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closing via Cancel leaves hitOK false, so showDialog returns false.
                LicenseKeyEntryDialog.this.dispose();
            }
        });
        // Without a support URL the help button is hidden, so its handler is never triggered.
        if (whichPlugin.getSupportUrl() == null)
            helpButton.setVisible(false);
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing first lets showDialog return false before the browser launch runs.
                LicenseKeyEntryDialog.this.dispose();
                launch(whichPlugin.getSupportUrl());
            }
        });
        bugButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the Dialog constructor so the modal reporter belongs to this modal dialog
                // and can receive input over it.
                BugReporter reporter = new BugReporter(LicenseKeyEntryDialog.this, 
                        whichPlugin, registration);
                reporter.pack();
                reporter.setVisible(true);
            }
        });
    }
    
    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private LicenseKeyEntryPanel panel;
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel panel1;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JButton bugButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables

    /**
     * Launches the default user system web browser with the given URL.
     * Execution blocks until launcher exits.
     * @param url the URL to open
     * @return the launcher's exit value
     */
    public int launch(String url) {
        try {
            // Any OS name not containing "Windows" takes the "open" command path.
            boolean isWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
            String[] cmd;

            if (isWindows) {
                cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};   // no command shell, so '&' stays in the URL
            } else {
                cmd = new String[]{"open", url};
            }
            // Passing an argument array means no shell parses the URL.
            Process process = Runtime.getRuntime().exec(cmd);
            
            // Waits for the launcher to exit before closing its three streams.
            process.waitFor();
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();

            return process.exitValue();

        } catch (Exception ex) {
            // Every failure, including an interrupted wait, is rethrown unchecked to the caller.
            throw new RuntimeException(ex);
        }

    }    
    
}
