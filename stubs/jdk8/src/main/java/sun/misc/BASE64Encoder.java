// Stand-in for the Java 8 JDK's sun.misc.BASE64Encoder, which JDK 17 lacks: hands the work to java.util.Base64.
package sun.misc;

import java.util.Base64;

public class BASE64Encoder
{
    /**
     * Lines break every 76 characters and end in "\r\n" here, unlike the JDK 8 class, which ends
     * each line with the platform line separator.
     */
    public String encode(byte[] bytes)
    {
        return Base64.getMimeEncoder().encodeToString(bytes);
    }
}
