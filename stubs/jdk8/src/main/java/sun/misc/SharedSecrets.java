// Stand-in for the Java 8 JDK's sun.misc.SharedSecrets, which JDK 17 lacks: only the setter the plug-in calls at shutdown.
package sun.misc;

public class SharedSecrets
{
    private static Object javaNetAccess;

    public static void setJavaNetAccess(Object access)
    {
        // The value is stored but nothing reads it back, unlike JDK 8, which also offers a
        // matching getter.
        javaNetAccess = access;
    }
}
