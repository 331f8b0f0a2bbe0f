package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The LicenseKeyEntryPanel class provides a JPanel for entering a license key.
 */
public class LicenseKeyEntryPanel extends JPanel {

	public LicenseKeyEntryPanel() {
		initComponents();
		customizeComponents();
	}

	/**
	 * Check the license.
	 * @throws InvalidLicenseException if the license is invalid or is a developer license
	 */
	public void checkLicense() throws InvalidLicenseException {
		try {
			registration.setCompanyName(registeredToField.getText());
			registration.setLicenseKey(licenseKeyField.getText());
			registration.checkLicense(); // throws exception
			// variants 3 and 4 are developer licenses
			if (registration.getLicense().getVariant() == 3
					|| registration.getLicense().getVariant() == 4) {
				throw new InvalidLicenseException("You cannot use a developer license in the preference dialog; " +
						"you must the registration functions.", registration.getLicense());
			}
			licenseText.setText(registration.getLicenseInfo());
		} catch (InvalidLicenseException e) {
			licenseText.setText(e.getLocalizedMessage());
			throw e;
		}
	}

	public void setRegistration(Registration registration, boolean displayLicenseKey) {
		this.registration = registration;
		licenseText.setText(registration.getLicenseInfo());
		registeredToField.setText(registration.getCompanyName());
		if (displayLicenseKey)
			licenseKeyField.setText(registration.getLicenseKey());
	}

	private Registration registration;

	private void customizeComponents() {
	}

	private void initComponents() {
		licenseText = new JTextArea();
		licenseKeyLabel = new JLabel();
		licenseKeyField = new JTextField();
		registeredToField = new JTextField();
		registeredToLabel = new JLabel();
		setLayout(null);

		// ---- licenseText ----
		licenseText.setText("<Plugin name>\nRegistered to: <Company name>\nLicense type: <Put license type here>");
		licenseText.setLineWrap(true);
		licenseText.setWrapStyleWord(true);
		licenseText.setOpaque(false);
		licenseText.setEditable(false);
		add(licenseText);
		licenseText.setBounds(50, 10, 300, 65);

		// ---- licenseKeyLabel ----
		licenseKeyLabel.setText("License key:");
		add(licenseKeyLabel);
		licenseKeyLabel.setBounds(new Rectangle(new Point(30, 80), licenseKeyLabel.getPreferredSize()));
		add(licenseKeyField);
		licenseKeyField.setBounds(120, 80, 250, licenseKeyField.getPreferredSize().height);
		add(registeredToField);
		registeredToField.setBounds(120, 110, 250, 22);

		// ---- registeredToLabel ----
		registeredToLabel.setText("Registered to:");
		add(registeredToLabel);
		registeredToLabel.setBounds(new Rectangle(new Point(20, 110), registeredToLabel.getPreferredSize()));

		{ // compute preferred size
			Dimension preferredSize = new Dimension();
			for (int i = 0; i < getComponentCount(); i++) {
				Rectangle bounds = getComponent(i).getBounds();
				preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
				preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
			}
			Insets insets = getInsets();
			preferredSize.width += insets.right;
			preferredSize.height += insets.bottom;
			setMinimumSize(preferredSize);
			setPreferredSize(preferredSize);
		}
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JTextArea licenseText;
	private JLabel licenseKeyLabel;
	private JTextField licenseKeyField;
	private JTextField registeredToField;
	private JLabel registeredToLabel;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
