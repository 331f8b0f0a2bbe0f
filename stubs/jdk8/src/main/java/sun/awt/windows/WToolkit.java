// Stand-in for the Windows JDK's sun.awt.windows.WToolkit, which JDK 17 on Linux lacks:
// embeddedInit() starts AWT the way an embedding host needs it, here by starting the default toolkit.
package sun.awt.windows;

import java.awt.Toolkit;

public class WToolkit
{
    public static void embeddedInit()
    {
        Toolkit.getDefaultToolkit();
    }
}
