package com.nortetix.fmkit;

/**
 * A plugin that the user can configure from FileMaker's plug-in preferences.
 */
public interface Configurable {

    /**
     * Lets the user configure the plugin.
     */
    public void configure();
}
