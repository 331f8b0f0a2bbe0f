package com.nortetix.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * A static utility class providing methods that can be safely invoked server-side to aid in
 * auditing, application deployment, and related activities.
 *
 */
public class JarUtils {
    /**
     * Determine how many bytes of whichFile are used by the zip content up to and including the zip End-of-Directory-Record.
     * This is what you want if you're trying to strip everything after the zip content (e.g., a digital certificate).
     *
     * @param whichFile
     * @return size of the zip content without trailing cruft appended by signature or other tools
     * @throws IOException
     */
    public static int getJarSize(File whichFile) throws IOException {
        // The zip format stores this signature little-endian, so the scan below compares these
        // big-endian bytes in reverse order.
        final byte[] EOCD_SIGNATURE = int2bytes(0x06054b50);
        final int EOCD_LENGTH = 22;
        final int DIR_START_OFFSET = 16;
        // The EOCD comment length is a 16-bit field, so a buffer of 65536 plus the 22-byte fixed
        // record always reaches back to the last record's start.
        final int MAX_EOCD_COMMENT_LENGTH = 65536;
        int directoryBufferSize = MAX_EOCD_COMMENT_LENGTH + EOCD_LENGTH;
        // A file shorter than the buffer is read whole, and the scan then starts at offset 0.
        if (directoryBufferSize > whichFile.length()) {
            directoryBufferSize = (int) whichFile.length();
        }

        byte[] directoryBuffer = new byte[directoryBufferSize];

        // This is the file offset at which the buffer begins; directoryBuffer[n] lies at file
        // offset pos + n.
        long pos = whichFile.length() - directoryBuffer.length;
        int fileOffset = 0;

        FileInputStream fileIn = new FileInputStream(whichFile);
        try {
            // skip() may skip fewer bytes than asked, so it is repeated until the buffer's start
            // is reached.
            while (fileOffset < pos) {
                fileOffset += fileIn.skip(pos - fileOffset);
            }

            int bytesRead = 0;
            // read() may return fewer bytes than asked, so it is repeated until the buffer is
            // full.
            while (bytesRead < directoryBuffer.length) {
                bytesRead += fileIn.read(directoryBuffer, bytesRead, directoryBuffer.length - bytesRead);
            }
        } finally {
            fileIn.close();
        }

        // The scan starts 4 bytes from the end so that n + 3 stays inside the buffer.
        for (int n = directoryBufferSize - 4; n >= 0; n--) {
            // Search for the signature from last bytes read to the first.
            // Return as soon as the signature is found, since we're looking for the LAST EOCD record.
            if ((directoryBuffer[n] == EOCD_SIGNATURE[3]) && (directoryBuffer[n + 1] == EOCD_SIGNATURE[2]) &&
                (directoryBuffer[n + 2] == EOCD_SIGNATURE[1]) && (directoryBuffer[n + 3] == EOCD_SIGNATURE[0])) {
                // This counts every byte from the signature to the end of the file.
                int recordLength = (int) whichFile.length() - fileOffset - n;
                byte[] archiveDirectory = new byte[recordLength];
                System.arraycopy(directoryBuffer, n, archiveDirectory, 0, recordLength);
                // The central directory size is the little-endian field at bytes 12 to 15 of the
                // record, so the most significant byte is passed first.
                int directorySize = bytes2int(archiveDirectory[DIR_START_OFFSET - 1], archiveDirectory[DIR_START_OFFSET - 2],
                    archiveDirectory[DIR_START_OFFSET - 3],
                    archiveDirectory[DIR_START_OFFSET - 4]);
                // The central directory offset is the little-endian field at bytes 16 to 19 of the
                // record.
                int offsetToEntryDirectoryStart = bytes2int(archiveDirectory[DIR_START_OFFSET + 3], archiveDirectory[DIR_START_OFFSET + 2],
                    archiveDirectory[DIR_START_OFFSET + 1],
                    archiveDirectory[DIR_START_OFFSET]);
                // Example: a directory at offset 1000, 200 bytes long, with 22 bytes from the
                // signature to the end of the file, gives 1222.
                return recordLength + directorySize + offsetToEntryDirectoryStart;
            }
        }

        throw new RuntimeException("getJarSize failed, could not find zip file signature");
    }

    /**
     * Example: 0x06054b50 becomes {0x06, 0x05, 0x4b, 0x50}.
     */
    private static byte[] int2bytes(final int input) {
        byte[] output = new byte[4];
        // store most significant byte first: big endian
        output[0] = (byte)(input >> 24);
        output[1] = (byte)(input >> 16);
        output[2] = (byte)(input >> 8);
        output[3] = (byte)input;
        return output;
    }

    /**
     * This is true only for entries directly under META-INF/, matched case-insensitively.
     * "meta-inf/MANIFEST.MF" is true, while "META-INF/x/y.class" is false and must be signed.
     */
    private static boolean isTopLevelMetaInf(String name) {
        final String prefix = "META-INF/";
        return name.regionMatches(true, 0, prefix, 0, prefix.length())
                && name.indexOf('/', prefix.length()) == -1;
    }

    /**
     * The first argument is the most significant byte. Masking with 0xFF stops negative bytes from
     * sign-extending. Example: (0, 0, 1, 2) gives 258.
     */
    private static int bytes2int(byte input0, byte input1, byte input2, byte input3) {
        return ((0xFF & input0) << 24) +
                        ((0xFF & input1) << 16) +
                        ((0xFF & input2) << 8) +
                        (0xFF & input3);
    }

    /**
     * Ascertain that every class in the specified jar file has been signed by its author.
     * If every class is properly signed, this method will return a collection indicating the
     * authors of the software as determined from their signing certificate.
     * Throws a CertificateException describing the first improperly-signed
     * class encountered in the jar file. If "onlyTrusted" is true, then we check to ensure
     * that every class is not only correctly signed, but also signed by a trusted authority.
     *
     *
     * @param jarFile the file containing the application binaries
     * @param onlyTrusted check whether the code in the jar file is signed by audited and trusted Certificate Authorities
     * @return a collection indicating the authors (as indicated by the signing certificate/certificate chain) of the successfully verified signed jar
     * @throws IOException if the jar file cannot be opened
     * @throws GeneralSecurityException if a class is not signed at all, if a class is improperly signed, or if "onlyTrusted" is true and a class is not signed by a trusted authority
     */
    public static Collection<X509Certificate> verifyJar(File jarFile, boolean onlyTrusted) throws IOException, GeneralSecurityException {
        FileInputStream fileIn = new FileInputStream(jarFile);
        try {
            // Passing true makes the stream check each entry against the jar's signature. On
            // success, the other overload's finally closes this stream and with it fileIn.
            return verifyJar(new JarInputStream(fileIn, true), onlyTrusted);
        } catch (IOException e) {
            fileIn.close();   // not a jar: the JarInputStream that would close it was never made
            throw e;
        }
    }

    /**
     * Ascertain that every class in the specified input stream has been signed by its author.
     * If every class is properly signed, this method will return a collection indicating the
     * authors of the software as determined from their signing certificate.
     * Throws a CertificateException describing the first improperly-signed
     * class encountered in the input stream. If "onlyTrusted" is true, then we check to ensure
     * that every class is not only correctly signed, but also signed by a trusted authority.
     *
     *
     * @param jarStream the file containing the application binaries in stream form
     * @param onlyTrusted whether to check if the signatures are from a trusted CA
     * @return a collection indicating the authors (as indicated by the signing certificate/certificate chain) of the successfully verified signed jar
     * @throws IOException if the jar file cannot be opened
     * @throws GeneralSecurityException if a class is not signed at all, if a class is improperly signed, or if "onlyTrusted" is true and a class is not signed by a trusted authority
     */
    public static Collection<X509Certificate> verifyJar(JarInputStream jarStream, boolean onlyTrusted) throws IOException, GeneralSecurityException {
        // The stream is always closed on exit, whether verification passes or throws.
        try {
            // The set keeps one copy of each distinct signer certificate, however many entries
            // that signer signed.
            Collection<X509Certificate> result = new HashSet<X509Certificate>();
            // The map is keyed by the string form of each CA certificate's issuer DN. When two
            // aliases share an issuer name, the later alias's key replaces the earlier one.
            Map<String, PublicKey> publicKeysByIssuerName = new HashMap<String, PublicKey>();
            if (onlyTrusted) {
                // In order to verify whether a file is signed by a trusted authority, we need
                // to get a java.security.PublicKey that is associated with the
                // issuer DN (distinguished name) of the certificate chain associated with this
                // entry in the jar file. We can get this public key by loading the
                // cacerts keystore from the java.home directory and then looking for a matching
                // DN.
                try {
                    KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
                    File cacertsFile = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
                    FileInputStream fileIn = new FileInputStream(cacertsFile);
                    try {
                        // A null password loads the keystore without checking its integrity.
                        cacerts.load(fileIn, null);
                    } finally {
                        fileIn.close();
                    }
                    Enumeration<String> en = cacerts.aliases();
                    while (en.hasMoreElements()) {
                        String alias = en.nextElement();
                        // The cast assumes every keystore entry is an X.509 certificate. Any
                        // failure here surfaces as the RuntimeException below rather than a
                        // GeneralSecurityException.
                        X509Certificate caCert = (X509Certificate) cacerts.getCertificate(alias);
                        publicKeysByIssuerName.put(caCert.getIssuerDN().getName(), caCert.getPublicKey());
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Could not get list of trusted certificate issuers: " + e.toString(), e);
                }
            }
            JarEntry eachEntry;
            byte[] buffer = new byte[8192];
            // On a cache hit, the scan of publicKeysByIssuerName is skipped, but the signature is
            // still verified against the cached key.
            Map.Entry<String, PublicKey> trustedCert = null;  // Cache the most recently used trusted cert
            while ((eachEntry = jarStream.getNextJarEntry()) != null) {
                // Directory entries carry no content and are not required to be signed.
                if (eachEntry.isDirectory()) {
                    continue;
                }
                try {
                    while (jarStream.read(buffer, 0, buffer.length) != -1) {
                        // don't bother processing; the entry must be read fully before its certificates are available.
                    }
                    // Certificates are only available after the entry's bytes have been read
                    // through the verifying stream.
                    Certificate[] certs = eachEntry.getCertificates();
                    // Manifest and signature files are not themselves signed, so top-level
                    // META-INF entries are exempt. They are also not added to the result.
                    if (isTopLevelMetaInf(eachEntry.getName())) {
                        // skip metadata
                        continue;
                    }
                    if ((certs == null) || (certs.length == 0)) {
                        throw new CertificateException("The jar file contains one or more unsigned class files. First unsigned class is " + eachEntry.getName());
                    }
                    // certs contains the evidence trail for the certificate's chain of authority, from
                    // the specific person who signed this file up towards the Certificate Authority.
                    // For the onlyTrusted=true set, each certificate in the signer's chain must be
                    // signed by the next one, and trust is assessed in the last certificate of that chain.
                    //
                    // Certificate chains could get very long, and it would be nice to reuse our
                    // work if we have already determined that we trust the Certificate Authority
                    // (deepest certificate in the chain). So we hold onto the previous trusted certificate.
                    if (onlyTrusted) {
                        // TODO: Pay attention to certificate expiration.
                        X509Certificate endOfChain = (X509Certificate) certs[0];
                        // The chain is walked only while each certificate is issued by the next
                        // one. The walk stops at the first certificate that does not continue the
                        // chain.
                        for (int i = 1; i < certs.length; i++) {
                            X509Certificate next = (X509Certificate) certs[i];
                            if (!endOfChain.getIssuerX500Principal().equals(next.getSubjectX500Principal())) {
                                break;
                            }
                            // verify() throws if the link's signature does not check out, which
                            // aborts the whole jar.
                            endOfChain.verify(next.getPublicKey());
                            endOfChain = next;
                        }
                        // Trust is decided by the issuer name of the last linked certificate. The
                        // string must exactly match a key built from the CA certificates' issuer
                        // names.
                        String issuer = endOfChain.getIssuerDN().getName();
                        if ((trustedCert == null) || (! trustedCert.getKey().equals(issuer))) {
                            trustedCert = null;
                            for (Map.Entry<String, PublicKey> keyEntry : publicKeysByIssuerName.entrySet()) {
                                if (keyEntry.getKey().equals(issuer)) {
                                    trustedCert = keyEntry;
                                    break;
                                }
                            }
                            // Even if certs[] is internally consistent, it's no good if it's
                            // not validly signed by one of our trusted audited CAs.
                            if (trustedCert == null) {
                                throw new CertificateException("This certificate was not signed by a trusted CA certificate");
                            }
                        }
                        // The check always runs, including on a cache hit, so a matching name
                        // alone is never enough.
                        endOfChain.verify(trustedCert.getValue());
                    }
                    // Only the first certificate, the signer's own, is reported. CA certificates
                    // further up the chain are not added.
                    result.add((X509Certificate) certs[0]);
                } finally {
                    // closeEntry() runs on every path, including the continue for META-INF and
                    // thrown exceptions.
                    jarStream.closeEntry();
                }
            }
            return result;
        } finally {
            jarStream.close();
        }
    }
}
