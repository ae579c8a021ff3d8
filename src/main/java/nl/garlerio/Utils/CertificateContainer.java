/*
 * Loads a PKCS12 key store, derives a service common name from it, and exposes the store, key
 * managers opened with the same password, and that name. Every constructor ends in
 * initializeCertificateContainer, whether the input is a stream, raw bytes, a base64 string, or a
 * file whose name carries the password. fromFileOrEnvironmentVariable tries the file first, then
 * two environment variables built from a prefix, and returns null when both fail.
 */
package nl.garlerio.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class CertificateContainer {
    /**
     * Kept so that getKeyManagers can unlock the private keys with the same password that opened
     * the store.
     */
    private String m_pkcs12_password;
    private byte[] m_pkcs12_data;
    private KeyStore m_key_store;
    private String m_common_name;


    /**
     * The common name must end in Server or Client; both suffixes are six characters long, so one
     * substring call strips either, turning PaymentsServer into Payments. A failed check throws
     * out of the constructor, so no half-initialized container reaches a caller.
     */
    private void initializeCertificateContainer(InputStream pkcs12_input_stream, String pkcs12_password) throws CertificateException {
        if (pkcs12_password == null) {
            throw new CertificateException("Could not open PKCS12 certificate container when without a valid password");
        }
        LogOutput.debugln("Trying to open PKCS12 container using the provided password");
        // Loading and checking the certificates is delegated; the common name is then read from
        // the store this call returns.
        m_key_store = CertificateTools.getKeyStoreWithValidatedCertificates(pkcs12_input_stream, pkcs12_password);
        String common_name = CertificateTools.getCommonName(m_key_store);
        if (common_name.endsWith("Server") || common_name.endsWith("Client")) {
            common_name = common_name.substring(0, common_name.length() - 6); // Strip suffix (Server|Client)
        } else {
            throw new CertificateException("The WebService name is not specified and the Server or Client suffix could not be detected in the Common Name [" + common_name + "]");
        }
        LogOutput.println("Setting WebService certificate common name reference to [" + common_name + "] to match with the PKCS12 key store container");
        m_common_name = common_name;
        m_pkcs12_password = pkcs12_password;
    }

    public CertificateContainer(InputStream pkcs12_input_stream, String pkcs12_password) throws CertificateException {
        initializeCertificateContainer(pkcs12_input_stream, pkcs12_password);
    }

    public CertificateContainer(byte[] pkcs12_bytes, String pkcs12_password) throws CertificateException {
        initializeCertificateContainer(new ByteArrayInputStream(pkcs12_bytes), pkcs12_password);
    }

    /**
     * Any decoding problem is turned into a CertificateException, so this constructor fails the
     * same way as the others.
     */
    public CertificateContainer(String pkcs12_base64_encoded, String pkcs12_password) throws CertificateException {
        byte[] pkcs12_bytes = new byte[0];
        try
        {
            pkcs12_bytes = Conversion.base64Decode(pkcs12_base64_encoded);
        } catch (Exception e) {
            throw new CertificateException("Problems decoding PKCS12 container from specified base64 string [" + pkcs12_base64_encoded + "]", e);
        }
        initializeCertificateContainer(new ByteArrayInputStream(pkcs12_bytes), pkcs12_password);
    }

    // Create a certificate container from a file, try to determine the password from the filename
    public CertificateContainer(String filepath) throws CertificateException {
        try
        {
            File certificate_file = new File(filepath);
            String certificate_filename = certificate_file.getName();

            String password = "";
            // Expected form: <password>Client<anything>p12
            Pattern pattern = Pattern.compile("(.+)Client(.*)p12");
            Matcher matcher = pattern.matcher(certificate_filename);

            // The password comes only from the file name. abcServer.p12 gives abc by cutting off
            // the suffix. For other names, the greedy first group takes everything before the last
            // Client that is later followed by p12, so abcClient.p12 also gives abc. A name
            // matching neither form throws.
            if (certificate_filename.endsWith("Server.p12")) {
               password = certificate_filename.substring(0, certificate_filename.length() - "Server.p12".length());
            } else if (matcher.find()) {
                password = matcher.group(1);
            } else {
                throw new CertificateException("Problems determining password for PKCS12 container from the specified filepath [" + filepath + "]");
            }
            // Create input stream
            FileInputStream certificate_file_is = null;
            try
            {
                certificate_file_is = new FileInputStream(filepath);
            } catch (Exception e) {
                throw new CertificateException("Problems determining password for PKCS12 container from the specified filepath [" + filepath + "]", e);
            }
            initializeCertificateContainer(certificate_file_is, password);
        }
        catch(CertificateException certificateException) 
        {
           // Rethrown as is, so the specific messages above are not wrapped a second time; any
           // other Throwable, such as a failure inside the key store load, is wrapped together
           // with the path.
           throw certificateException;
        }
        catch (Throwable throwable)
        {
            throw new CertificateException("Error loading certificate file [" + filepath + "]",throwable);         
        }
    }

    public KeyStore getKeyStore() throws CertificateException {
        return m_key_store;
    }

    /**
     * Builds fresh key managers on every call using the platform default algorithm; the store
     * password is also used as the key password, so a PKCS12 file whose key has a different
     * password fails here.
     */
    public KeyManager[] getKeyManagers() throws CertificateException {
        KeyManager[] key_managers;
        try {
            char[] key_managers_password = m_pkcs12_password.toCharArray();
            KeyManagerFactory key_manager_factory;
            key_manager_factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            key_manager_factory.init(m_key_store, key_managers_password);
            key_managers = key_manager_factory.getKeyManagers();
            return key_managers;
        } catch (Exception e) {
            throw new CertificateException("Problem initializing key managers for PKCS12 keystore certificate container", e);
        }
    }
    public String getCommonName() {
        return m_common_name;
    }

    /**
     * Shows the password as a fixed mask, so logging the container does not expose it.
     */
    @Override
    public String toString() {

        KeyValueString keyValueString = new KeyValueString();

        keyValueString.append("common_name", m_common_name);
        keyValueString.append("pkcs12_password", "********");

        return keyValueString.toString();
    }

    // Create a certificate container from either file or environment variable (base64 pkcs12 and password)
    public static CertificateContainer fromFileOrEnvironmentVariable(String certificate_filepath, String certificate_environment_variable_prefix) throws CertificateException {

        // Stays null when both the file route and the environment route fail, and callers must
        // handle that.
        CertificateContainer certificate_container = null;

        try {
            certificate_container = new CertificateContainer(certificate_filepath);
            LogOutput.println("Successfully loaded PKCS12 client certificate with common name [" + certificate_container.getCommonName() + "] from file [" + certificate_filepath + "]");
        } catch (CertificateException certificate_exception) {
            // Fallback to using environment variables
            LogOutput.verboseln("Problems loading certificate from file from file [" + certificate_filepath +"]", certificate_exception);

            // Get environment variable with base64 encode PKCS12 - example: "PACKAGE_CLIENT_CERTIFICATE_BASE64"
            String p12_base64_var_name = certificate_environment_variable_prefix + "_BASE64"; // "PACKAGE_CLIENT_CERTIFICATE_BASE64"
            // Get environment variable with the PKCS12 password - example: "PACKAGE_CLIENT_CERTIFICATE_PASSWORD"
            String certificate_password_var_name = certificate_environment_variable_prefix + "_PASSWORD"; // "PACKAGE_CLIENT_CERTIFICATE_PASSWORD"

            // A prefix X gives the variables X_BASE64 and X_PASSWORD; any exception in this block,
            // whether from a missing variable or bad content, is only logged at verbose level.
            try {
                String p12_base64 = EnvironmentVariables.getStringVariable(p12_base64_var_name, null,
                        "PKCS12 certificate (base64 encoded)", false);
                String p12_password = EnvironmentVariables.getStringVariable(certificate_password_var_name, null,
                        "PKCS12 client certificate password", false);

                certificate_container = new CertificateContainer(p12_base64, p12_password);
                LogOutput.println("Successfully loaded PKCS12 client certificate with common name [" + certificate_container.getCommonName() + "] from environment variable [" + certificate_environment_variable_prefix + "]");

            } catch (Exception environment_exception) {
                LogOutput.verboseln("Problems loading certificate from file from environment", environment_exception);
            }
        }
        // A null result is logged as a warning and returned, leaving the choice of plaintext
        // communication to the caller.
        if (certificate_container == null) {
            LogOutput.warningln("The PKCS12 certificate container is available from file [" + certificate_filepath + "] or environment variable [" + certificate_environment_variable_prefix + "], falling-back to plaintext communication...");
        }
        return certificate_container;
    }
}
