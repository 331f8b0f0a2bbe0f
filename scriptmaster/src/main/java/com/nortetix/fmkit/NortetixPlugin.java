package com.nortetix.fmkit;

import com.nortetix.NortetixPluginConfigDialog;

import javax.swing.JOptionPane;

/** Abstract superclass for plugins that can be configured through a configuration dialog */
public abstract class NortetixPlugin extends Plugin implements Configurable {

    /**
     * Returns null by default; subclasses can override to supply a support link.
     */
    public String getSupportUrl() {
        return null;
    }

    /**
     * Displays a configuration dialog for the plugin.
     * */
    @Override
    public void configure() {
        NortetixPluginConfigDialog configDialog = new NortetixPluginConfigDialog(this, null, JOptionPane.getRootFrame());
        // Pack before showing so the dialog opens sized to its components.
        configDialog.pack();
        configDialog.setVisible(true);
    }
}
