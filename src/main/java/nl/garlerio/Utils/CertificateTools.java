package nl.garlerio.Utils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * CertificateTools provides a collection of useful utilities for Java X509Certificate (public key
 * certificates) that can be used for parsing and validating them.
 *
 */
public class CertificateTools {

    // ASN.1 OID ("1.2.3.4") for Extended Key Usage Property specifying "TLS Web Server Authentication" (any serverAuth usage is specified by this flag)
    public static final String OID_EKU_TLS_SERVER = "1.3.6.1.5.5.7.3.1";
    // ASN.1 OID ("1.2.3.4") for Extended Key Usage Property specifying "TLS Web Client Authentication" (any clientAuth usage is specified by this flag)
    public static final String OID_EKU_TLS_CLIENT = "1.3.6.1.5.5.7.3.2";
    // ASN.1 OID ("1.2.3.4") for Extended Key Usage Property specifying any type of Use
    public static final String OID_EKU_ANY_USAGE = "2.5.29.37.0";
    // ASN.1 OID ("1.2.3.4") for Subject Distinguished Name Attribute specifying Title
    public static final String OID_ATTRIBUTE_TITLE = "2.5.4.12";
    // GeneralName type values of subject alternative names
    public static final int SUBJECT_ALT_GENERAL_NAME_OTHER = 0;
    /**
     * These values are the type numbers found at index 0 of each entry returned by
     * X509Certificate.getSubjectAlternativeNames. getSubjectAltNames compares against them
     * directly, so they must keep that numbering.
     */
    public static final int SUBJECT_ALT_GENERAL_NAME_RFC822 = 1;
    public static final int SUBJECT_ALT_GENERAL_NAME_DNS = 2;
    public static final int SUBJECT_ALT_GENERAL_NAME_X400_ADDRESS = 3;
    public static final int SUBJECT_ALT_GENERAL_NAME_DIRECTORY = 4;
    public static final int SUBJECT_ALT_GENERAL_NAME_EDI = 5;
    public static final int SUBJECT_ALT_GENERAL_NAME_URI = 6;
    public static final int SUBJECT_ALT_GENERAL_NAME_IP_ADDRESS = 7;
    public static final int SUBJECT_ALT_GENERAL_NAME_REGISTERED_ID = 8;

    /**
     * computeFingerprintSHA1 computes and returns the certificate's SHA-1 fingerprint.
     *
     * @param cert [IN] The X509Certificate object to compute the SHA-1 fingerprint of.
     * @return A String instance that contains the hex-string representation of the SHA-1 fingerprint of the supplied certificate, or an empty String on failure.
     */
    static public String computeFingerprintSHA1(Certificate cert)  {
        String result;

        try {
            // The hash is taken over the DER encoding from getEncoded(), so the same certificate
            // always gives the same fingerprint. Any failure, including a null cert, ends in the
            // catch below.
            result = Conversion.toHexString(CryptoTools.computeHash("SHA-1", cert.getEncoded()));
        }
        catch (Exception e) {
            // Failures give an empty string instead of an exception, so callers must treat an
            // empty result as "no fingerprint".
            result = new String();
        }

        return result;
    }

    /**
     * computeFingerprintSHA256 computes and returns the certificate's SHA-256 fingerprint.
     *
     * @param cert [IN] The X509Certificate object to compute the SHA-256 fingerprint of.
     * @return A String instance that contains the hex-string representation of the SHA-256 fingerprint of the supplied certificate, or an empty String on failure.
     */
    static public String computeFingerprintSHA256(Certificate cert)  {
        String result;

        try {
            // Same as the SHA-1 variant, only the digest algorithm differs.
            result = Conversion.toHexString(CryptoTools.computeHash("SHA-256", cert.getEncoded()));
        }
        catch (Exception e) {
            result = new String();
        }

        return result;
    }

    /**
     * getDistinguishedName obtains the certificate's subject Distinguished Name (DN) in its RFC 2253
     * form.
     *
     * @param certificate [IN] The certificate to parse (where the certificate's subject is retrieved, not the issuer)
     * @return The subject DN of the certificate.
     */
    static public String getDistinguishedName(final X509Certificate certificate) {
        // getName() without arguments gives the RFC 2253 string that getDistinguishedNameMap
        // parses.
        return certificate.getSubjectX500Principal().getName();
    }

    /**
     * getIssuerDistinguishedName obtains the certificate's Issuer Distinguished Name (DN) in its RFC 2253
     * form.
     *
     * @param certificate [IN] The certificate to parse (where the certificate's issuer is retrieved, not the subject)
     * @return The issuer DN of the certificate.
     */
    static public String getIssuerDistinguishedName(final X509Certificate certificate) {
        return certificate.getIssuerX500Principal().getName();
    }

    /**
     * getDistinguishedNameMap parses the supplied Distinguished Name (DN) into a field-name to
     * field-value mapping provided in a Map<String, String>. By using this utility function, the
     * DN's fields can be individually accessed. The function always returns a Map even if there is
     * no Common Name or the Map is empty; a DN that cannot be parsed yields an empty Map. The Title
     * attribute is stored under the field name "T".
     *
     * @param distinguishedName The supplied Distinguished Name to parse
     * @return A thread-safe String-to-String map of the DN fields to their associated values.
     */
    static public ThreadSafeMap<String, String> getDistinguishedNameMap(final String distinguishedName)
    {
        ThreadSafeMap<String, String> map = new ThreadSafeMap<String, String>();

        try {
            // Parsing happens in the constructor, so a malformed DN throws before anything is put
            // and the map stays empty, never partially filled.
            LdapName name = new LdapName(distinguishedName);
            // getRdns() lists RDNs from the rightmost in the string to the leftmost. A repeated
            // type overwrites the earlier one, so for "OU=a,OU=b" the map keeps "a".
            for(Rdn rdn : name.getRdns()) {
                String fieldName = rdn.getType();
                Object fieldValue = rdn.getValue();

                if(fieldName != null && fieldValue != null) {
                    // X500Principal.getName() writes attributes it has no keyword for as dotted
                    // OIDs, so Title arrives as this OID. It is stored under "T" for callers.
                    if(fieldName.equals(OID_ATTRIBUTE_TITLE)) {
                        fieldName = "T";
                    }

                    // Values written as '#' hex, as used for OID-typed attributes, come back from
                    // Rdn as the encoded bytes. They are decoded with the platform charset, and
                    // trim() drops characters at or below U+0020 from both ends.
                    if(fieldValue instanceof byte[]) {
                        fieldValue = new String((byte[])fieldValue).trim();
                    }

                    map.put(fieldName, fieldValue.toString());
                }
            }
        }
        catch(InvalidNameException e) {
            // ignore parsing errors
        }

        return map;
    }

    /**
     * getDistinguishedNameMap retrieves the given certificate's subject Distinguished Name (DN) in
     * a Map<String, String> form. This is a convenience wrapper around the function definition
     * taking a Distinguished Name String.
     *
     * @param certificate [IN] The certificate to access the subject Distinguished Name (DN) from.
     * @return A ThreadSafeMap containing the given certificate's subject Distinguished Name (DN) field names and values.
     */
    static public ThreadSafeMap<String, String> getDistinguishedNameMap(final X509Certificate certificate) {
        return getDistinguishedNameMap(getDistinguishedName(certificate));
    }

    /**
     * getIssuerDistinguishedNameMap retrieves the given certificate's certificate issuer
     * Distinguished Name (DN) in a Map<String, String> form. This is a convenience wrapper around
     * the function definition taking a Distinguished Name String.
     *
     * @param certificate [IN] The certificate to access the issuer Distinguished Name (DN) from.
     * @return A ThreadSafeMap containing the given certificate's issuer Distinguished Name (DN) field names and values.
     */
    static public ThreadSafeMap<String, String> getIssuerDistinguishedNameMap(final X509Certificate certificate) {
        return getDistinguishedNameMap(getIssuerDistinguishedName(certificate));
    }

    /**
     * getCommonName retrieves and returns the Common Name (CN) contained in the given Distinguished Name (DN) Map.
     *
     * @param map [IN] The given Distinguished Name (DN) Map to retrieve the Common Name (CN) from.
     * @return The Common Name (CN) of the certificate.
     * @throws CertificateException Thrown if the Common Name (CN) cannot be located in the Map.
     */
    static public String getCommonName(ThreadSafeMap<String, String> map) throws CertificateException {
        // Check if the Map contains a Common Name (CN)
        if (!map.containsKey("CN")) {
            // An empty map from an unparsable DN also ends here.
            throw new CertificateException("Could not locate Common Name (CN) attribute in Distinguished Name (DN) field of the X509 certificate");
        }

        return map.get("CN");
    }

    /**
     * getIdentityCertificate retrieves and returns the identifying X509Certificate from a given PKCS12 KeyStore if available.
     *
     * @param keyStore [IN] The PKCS12 KeyStore to retrieve the identity X509Certificate from.
     * @return The first certificate of the chain that belongs to the first alias of the KeyStore.
     * @throws CertificateException Thrown if the digital identification certificate could not be retrieved from the PKCS12 KeyStore.
     */
    static public X509Certificate getIdentityCertificate(final KeyStore keyStore) throws CertificateException {
        X509Certificate result = null;

        try {
            // Retrieve the first alias found in the given key store.
            String alias = keyStore.aliases().nextElement();
            // Retrieve the certificate chain that belongs to the alias.
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            // Index 0 is the certificate of the alias's own key. No aliases
            // (NoSuchElementException), an alias without a chain (null, so NullPointerException)
            // or a non-X.509 entry (ClassCastException) all become the CertificateException below.
            result = (X509Certificate) certChain[0];
        }
        catch (Exception e) {
            LogOutput.verboseln("Could not retrieve X509 identity certificate from the supplied PKCS12 key store container", e);
            throw new CertificateException("Could not retrieve X509 identity certificate from the supplied PKCS12 key store container", e);
        }

        return result;
    }

    /**
     * getCommonName retrieves and returns the certificate's Common Name (CN) compounded in the subject of the X509Certificate.
     *
     * @param certificate [IN] The given certificate to parse the Distinguished Name (DN) field of.
     * @return The Common Name (CN) of the certificate.
     * @throws CertificateException Thrown if the Common Name (CN) property of the X509Certificate Java object cannot be located or extracted.
     */
    static public String getCommonName(final X509Certificate certificate) throws CertificateException {
        return getCommonName(getDistinguishedNameMap(certificate));
    }

    /**
     * getCommonName retrieves and returns the Common Name (CN) compounded in the subject of the digital identity certificate from the KeyStore.
     *
     * @param keyStore [IN] The PKCS12 KeyStore to retrieve the identity X509Certificate from.
     * @return The Common Name (CN) of the certificate.
     * @throws CertificateException Thrown if the Common Name (CN) property of the X509Certificate Java object cannot be located or extracted.
     */
    static public String getCommonName(final KeyStore keyStore) throws CertificateException {
        // Only the first alias is used, so stores with several aliases depend on the keystore's
        // alias order.
        return getCommonName(getIdentityCertificate(keyStore));
    }

    /**
     * getIssuerCertificate retrieves and returns the first issuing X509Certificate from a given PKCS12 KeyStore if available.
     *
     * @param keyStore [IN] The PKCS12 KeyStore to retrieve the issuer X509Certificate from.
     * @return The first issuing certificate X509Certificate.
     * @throws CertificateException Thrown if the first issuing certificate could not be retrieved from the PKCS12 KeyStore.
     */
    static public X509Certificate getIssuerCertificate(final KeyStore keyStore) throws CertificateException {
        X509Certificate result = null;

        try {
            // Retrieve the first alias found in the given key store.
            String alias = keyStore.aliases().nextElement();
            // Retrieve the certificate chain that belongs to the alias.
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            // Index 1 is the certificate that signed index 0. A one-certificate chain gives
            // ArrayIndexOutOfBoundsException, reported as a CertificateException.
            result = (X509Certificate) certChain[1];
        }
        catch (Exception e) {
            LogOutput.verboseln("Could not retrieve X509 issuer certificate from the supplied PKCS12 key store container", e);
            throw new CertificateException("Could not retrieve X509 issuer certificate from the supplied PKCS12 key store container", e);
        }

        return result;
    }

    /**
     * getIssuerCommonName retrieves and returns the Common Name (CN) compounded in the issuer of the X509Certificate.
     *
     * @param certificate [IN] The given certificate to parse the issuer Distinguished Name (DN) field of.
     * @return The Common Name (CN) of the certificate's issuer.
     * @throws CertificateException Thrown if the Common Name (CN) property of the X509Certificate Java object cannot be located or extracted.
     */
    static public String getIssuerCommonName(final X509Certificate certificate) throws CertificateException {
        return getCommonName(getIssuerDistinguishedNameMap(certificate));
    }

    /**
     * getIssuerCommonName retrieves and returns the Common Name (CN) compounded in the issuer of the KeyStore's issuer certificate.
     *
     * @param keyStore [IN] The PKCS12 KeyStore to retrieve the issuer X509Certificate from.
     * @return The Common Name (CN) of the issuer certificate's issuer.
     * @throws CertificateException Thrown if the Common Name (CN) property of the X509Certificate Java object cannot be located or extracted.
     */
    static public String getIssuerCommonName(final KeyStore keyStore) throws CertificateException {
        // This yields the CN of chain[1]'s issuer, one level above the identity's direct issuer.
        // In a three-certificate chain that is the third certificate's CN. If chain[1] is
        // self-signed, it is its own CN.
        return getIssuerCommonName(getIssuerCertificate(keyStore));
    }

    /**
     * getSubjectAltNames returns the given alternative subject names, based on the given
     * GeneralName property. This is useful for x500Names, RFC822Names, DNSName, etc.
     *
     * @param certificate [IN] The certificate to parse.
     * @param generalName [IN] The subject alternative name type to enumerate.
     * @return A List object containing all entries of strings coresponding to the given generalName subject DN property.
     */
    public static List<String> getSubjectAltNames(X509Certificate certificate, int generalName) {
        final List<String> result = new ThreadSafeList<String>();

        try {
            // The result is null when there is no SubjectAltName extension. A
            // CertificateParsingException is thrown when the extension cannot be decoded. Both
            // cases return the immutable Collections.emptyList(), unlike the ThreadSafeList
            // returned otherwise.
            final Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }

            for (final Iterator<?> iterator = subjectAltNames.iterator(); iterator.hasNext();) {
                // Each entry is a list of an Integer type and a value. Shorter entries are
                // skipped.
                final List<?> altName = (List<?>)iterator.next();
                if (altName == null || altName.size() < 2) {
                    continue;
                }

                final Integer altNameType = (Integer)altName.get(0);
                if (altNameType == null || altNameType.intValue() != generalName) {
                    continue;
                }

                // The JDK gives a String value for types 1, 2, 4, 6, 7 and 8, and a byte[] for 0,
                // 3 and 5. The cast therefore limits generalName to the String types, since a
                // ClassCastException is not caught here.
                final String altNameValue = (String)altName.get(1);
                if (altNameValue != null) {
                    result.add(altNameValue);
                }
            }
        }
        catch (final CertificateParsingException e) {
            return Collections.emptyList();
        }

        return result;
    }

    /**
     * getKeyStoreWithValidatedCertificates loads and returns the PKCS12 contained in the != null
     * pkcs12 InputStream. The signature of the identity certificate is verified with the public key
     * of the first issuer certificate and the function returns an instance of KeyStore when this
     * verification succeeds.
     *
     * @param pkcs12 [IN] A non-null InputStream to the PKCS12 file content.
     * @param password [IN] A non-null password to unlock the PKCS12 file.
     * @return A KeyStore instance representing the loaded and validated PKCS12 container of keys.
     * @throws CertificateException Thrown when the supplied PKCS12 container could not be validated
     *            or loaded.
     */
    public static KeyStore getKeyStoreWithValidatedCertificates(final InputStream pkcs12, final String password) throws CertificateException {
        try {
            // This is checked inside the try, so it passes the CertificateException handler and is
            // logged as a warning before being rethrown. The caller keeps ownership of pkcs12; it
            // is not closed here.
            if (pkcs12 == null || password == null) {
                throw new CertificateException("Could not load key store when supplied pkcs12 data or password is null");
            }

            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            // A wrong password makes load() throw IOException, which the general handler wraps.
            keyStore.load(pkcs12, password.toCharArray());

            // Retrieve the first alias found in the given key store
            Enumeration<String> aliases = keyStore.aliases();
            // Without this check, nextElement() would throw NoSuchElementException and surface
            // only as a general exception.
            if (!aliases.hasMoreElements()) {
                throw new CertificateException("Could not find any aliases in key store");
            }

            // Only the first alias is validated. If it is a trusted-certificate entry, its chain
            // is null and the length check fails with NullPointerException, wrapped by the general
            // handler.
            String alias = aliases.nextElement();

            LogOutput.debugln("Loading certificate chain that belongs to the first keystore alias [" + alias + "]");

            // Retrieve the issuing chain that belongs to the credentials alias
            java.security.cert.Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            // Input Validation of Certificate Chain
            if (certificateChain.length < 2) {
                throw new CertificateException("Alias [" + alias + "] should contain at least contain two certificates");
            }

            // Check that these are both X.509Certificates
            Certificate identityCert = certificateChain[0];
            Certificate issuerCert = certificateChain[1];

            // Both are checked before casting so the failure is a CertificateException with this
            // message rather than a ClassCastException.
            if (!(identityCert instanceof X509Certificate) || !(issuerCert instanceof X509Certificate)) {
                throw new CertificateException("The first two certificates of alias [" + alias + "] are not X509Certificates");
            }

            // Load the identity and first issuer X509Certificates
            X509Certificate identityCertificate = (X509Certificate) identityCert;
            X509Certificate issuerCertificate = (X509Certificate) issuerCert;

            CertificateTools.computeFingerprintSHA256(issuerCertificate);

            LogOutput.println("Loading identify certificate [" + getDistinguishedName(identityCertificate) + "]");
            LogOutput.println("Loading issuer certificate [" + getDistinguishedName(issuerCertificate) + "]");

            try
            {
                // This checks only that chain[1]'s public key signed chain[0]. Validity periods
                // and certificates after index 1 are not examined here.
                identityCertificate.verify(issuerCertificate.getPublicKey());
            }
            catch (Exception e) {
                LogOutput.errorln("Failed to verify signature of identify certificate with public key from issuer certificate", e);
                // The exception is rethrown unchanged so the outer handlers decide: a
                // CertificateException passes through, anything else is wrapped.
                throw e;
            }

            // getCommonName throws if the issuer DN has no CN. That makes the whole load fail even
            // after the signature check succeeded.
            LogOutput.println("Successfully verified signature of identify certificate with public key from issuer [" + getCommonName(issuerCertificate) + "]");

            return keyStore;
        }
        catch (CertificateException e) {
            LogOutput.warningln("Certificate exception when loading and validating PKCS12 keystore certificate container", e);
            throw e;
        }
        catch (Exception e) {
            LogOutput.warningln("General exception when loading and validating PKCS12 keystore certificate container", e);
            // Every other failure leaves the method as a CertificateException that keeps the
            // original as its cause.
            throw new CertificateException("General exception when loading and validating PKCS12 keystore certificate container", e);
        }
    }
};
