package com.nortetix.laf;

import java.awt.Font;
import java.awt.Toolkit;
import java.util.Collections;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Gives Swing's components the Windows desktop font, once the Windows look and feel is installed.
 */
public class WindowsFontPatch {

    /**
     * Sets every default font of the current look and feel to the Windows message box font;
     * does nothing where Windows doesn't tell that font.
     */
    public void patch() {
        Object desktopFont = Toolkit.getDefaultToolkit().getDesktopProperty("win.messagebox.font");
        // Anything other than a Font, including null, leaves the defaults as they are.
        if (!(desktopFont instanceof Font)) {
            return;
        }
        // Wrapped as a UIResource so Swing treats it as a look-and-feel default that a later look
        // and feel may replace.
        FontUIResource font = new FontUIResource((Font) desktopFont);
        for (Object eachKey : Collections.list(UIManager.getLookAndFeelDefaults().keys())) {
            if (eachKey instanceof String && ((String) eachKey).endsWith(".font")) {
                UIManager.put(eachKey, font);
            }
        }
    }
}
