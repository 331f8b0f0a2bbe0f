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

public class LicenseKeyEntryDialog extends JDialog
{
    private static final Logger log = Logger.getLogger(LicenseKeyEntryDialog.class.getName());
    private final Registration registration;
    private boolean hitOK = false;
    private NortetixPlugin whichPlugin;

    public LicenseKeyEntryDialog(Frame owner, Registration registration, NortetixPlugin whichPlugin)
    {
        super(owner);
        this.registration = registration;
        this.whichPlugin = whichPlugin;
        setModal(true);
        setResizable(false);
        initComponents();
    }

    public boolean showDialog()
    {
        panel.setRegistration(registration);

        pack();
        setLocation(150, 150);
        setVisible(true);
        toBack();
        toFront();
        return hitOK;

    }

    private void initComponents()
    {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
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
                    panel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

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

        // JFormDesigner - End of component initialization  //GEN-END:initComponents
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    panel.checkLicense();
                    hitOK = true;
                    dispose();
                }
                catch (InvalidLicenseException e)
                {
                    log.info("Registration failed with exception: " + e.getMessage());
                }
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        if (whichPlugin.getSupportUrl() == null)
        {
            helpButton.setVisible(false);
        }

        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
                launch(whichPlugin.getSupportUrl());
            }
        });

        bugButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
                BugReporter reporter = new BugReporter(LicenseKeyEntryDialog.this, whichPlugin, registration);
                reporter.pack();
                reporter.setVisible(true);
            }
        });

    }

    public int launch(String url)
    {
        try
        {
            // magic incantation to determine if we're on windows
            boolean windows = System.getProperty("os.name").indexOf("Windows") >= 0;

            // where we store the arguments to be passed to the command line
            String[] cmd;
            if (windows)
            {
                cmd = new String[]{
                        "cmd.exe",
                        "/C",
                        "start",
                        url
                };
            }
            else
            {
                cmd = new String[]{
                        "open",
                        url
                };
            }

            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
            return p.exitValue();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private LicenseKeyEntryPanel panel;
    private JPanel panel1;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JButton bugButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
