/*
 * A modal dialog that offers support actions for one plugin: "Report a bug" opens a BugReporter
 * owned by this dialog and given the plugin and registration, "Ask a question" passes the plugin's
 * support URL to launch, and "OK" disposes the dialog. Both constructors store the plugin and
 * registration before initComponents, because the button setup and listeners read those fields.
 */
package com.nortetix;

import com.nortetix.fmkit.BugReporter;
import com.nortetix.fmkit.NortetixPlugin;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.license.client.Registration;

import java.awt.FlowLayout;
import java.awt.Frame;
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

	public NortetixPluginConfigDialog( NortetixPlugin whichPlugin, Registration registration, Frame owner) throws HeadlessException
		{
		super(owner, whichPlugin.getName() + " configuration", true);
		this.whichPlugin = whichPlugin;
		this.registration = registration;
		initComponents();
		}

	public NortetixPluginConfigDialog(final NortetixPlugin whichPlugin, final Registration registration)
		throws HeadlessException {
		super(PluginBridge.createNativeFrame(false), whichPlugin.getName() + " configuration", true);
		this.whichPlugin = whichPlugin;
		this.registration = registration;
		this.initComponents();
	}

	private void initComponents() {
		JPanel buttonPanel = new JPanel( new GridLayout());

		JButton bugButton = new JButton( "Report a bug");
		bugButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				BugReporter reporter = new BugReporter(NortetixPluginConfigDialog.this, whichPlugin, registration);
				reporter.pack();
				reporter.setVisible( true);
				}
			});
		buttonPanel.add( bugButton);

		// The question button is added only when a support URL exists at build time, so a plugin
		// without one shows two buttons.
		if (whichPlugin.getSupportUrl() != null)
			{
			JButton supportButton = new JButton( "Ask a question");
			supportButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					launch( whichPlugin.getSupportUrl());
					}
				});

			buttonPanel.add( supportButton);
			}

		JButton okButton = new JButton( "OK");
		okButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				dispose();
				}
			});

		buttonPanel.add( okButton);

		// The GridLayout panel gives all buttons equal width, and the trailing FlowLayout keeps
		// that panel at its preferred size against the trailing edge.
		JPanel buttonRow = new JPanel( new FlowLayout( FlowLayout.TRAILING));
		buttonRow.add( buttonPanel);

		getRootPane().setDefaultButton( okButton);
		setContentPane( buttonRow);
		}

	// Opens the given URL with the platform's default handler and returns the exit code
	public int launch(String url) {
		try {
			String osName = System.getProperty("os.name");
			// Any os.name without "Windows" takes the "open" branch.
			boolean windows = osName.indexOf("Windows") >= 0;
			String[] cmd;
			if (windows) {
				cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};   // no command shell, so '&' stays in the URL
				}
			else {
				cmd = new String[]{"open", url};
				}
			Process process = Runtime.getRuntime().exec( cmd);
			// This blocks the calling thread until the opener process exits, and the streams are
			// closed only afterwards.
			process.waitFor();
			process.getOutputStream().close();
			process.getInputStream().close();
			process.getErrorStream().close();
			return process.exitValue();
			}
		catch (Exception e) {
			// Any failure, including an interrupted wait, is rethrown unchecked, so callers get an
			// exception instead of an exit code.
			throw new RuntimeException(e);
			}
		}

	}
