// Compile-time stand-in for the JDK's sun.awt.EmbeddedFrame (not visible under javac --release 8).
// At run time the JDK's own class is used: this one is never loaded.
package sun.awt;

import java.awt.Frame;

public abstract class EmbeddedFrame extends Frame
{
}
