package com.nortetix;

import com.nortetix.fmkit.BugReporter;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.NortetixPlugin;
import com.nortetix.license.client.Registration;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class NortetixPluginConfigDialog extends JDialog {
	private NortetixPlugin whichPlugin;
	private Registration registration;
    
	public NortetixPluginConfigDialog(final NortetixPlugin whichPlugin, final Registration registration)
		throws HeadlessException {
		super(PluginBridge.createNativeFrame(false), whichPlugin.getName() + " configuration", true);
		this.whichPlugin = whichPlugin;
		this.registration = registration;
		this.initComponents();
	}

	private void initComponents() {
		final JPanel buttonPanel = new JPanel(new GridLayout());

		final JButton bugButton = new JButton("Report a bug");
		bugButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final BugReporter reporter = new BugReporter(
					NortetixPluginConfigDialog.this, NortetixPluginConfigDialog.this.whichPlugin, registration);
				reporter.pack();
                reporter.setVisible(true);
			}
		});
		buttonPanel.add(bugButton);
        
		if (whichPlugin.getSupportUrl() != null) { // An optional button
			final JButton supportButton = new JButton("Ask a question");
			supportButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					launch(whichPlugin.getSupportUrl());
				}
			});
			buttonPanel.add(supportButton);
		}
        
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { // Standard OK button
				NortetixPluginConfigDialog.this.dispose();
			}
		});
		buttonPanel.add(okButton);
        
		final JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonRow.add(buttonPanel);

		this.getRootPane().setDefaultButton(okButton); // Make OK the default
        
		this.setContentPane(buttonRow); // Set our content
	}

	// Opens the given URL with the platform's default handler and returns the exit code
	public int launch (String url) { 
		try {
			boolean windows = System.getProperty("os.name").indexOf("Windows") >= 0;
			String[] cmd = windows  //differs on Mac, Solaris, Linux/Unix
				? new String[] {"cmd.exe", "/C", "start", url}
				: new String[] {"open", url};
			
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			return p.exitValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}    
}
