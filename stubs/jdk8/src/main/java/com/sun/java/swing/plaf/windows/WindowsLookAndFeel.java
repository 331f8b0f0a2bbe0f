// Stand-in for the Windows JDK's WindowsLookAndFeel, which JDK 17 on Linux lacks. Like the real one
// off Windows it is not supported, so UIManager.setLookAndFeel throws UnsupportedLookAndFeelException.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

public class WindowsLookAndFeel extends BasicLookAndFeel
{
    public String getName()
    {
        return "Windows";
    }

    public String getID()
    {
        return "Windows";
    }

    public String getDescription()
    {
        return "The Microsoft Windows Look and Feel";
    }

    public boolean isNativeLookAndFeel()
    {
        return false;
    }

    public boolean isSupportedLookAndFeel()
    {
        return false;
    }
}
