/*
 * Unit tests for the utility library: log levels and log files, byte and string conversions,
 * hashes, checksums and encryption, compression, certificates, XML and JSON, environment
 * variables, files, validation, access roles, error codes and the thread-safe containers. Tests
 * that need environment variables set them through the Environment helper and remove them in
 * finally blocks, because the change lasts for the whole JVM. Tests that depend on static settings
 * read from the environment load a fresh copy of LogOutput. Console output is checked through the
 * console helper, and files are written to a TemporaryFolder.
 */
package nl.garlerio.Utils;

import com.ixtetra.PassThroughClientLibrary.ClientMessageClientCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the action with System.out redirected to a buffer and returns what it printed. The
     * original stream is restored in finally, even if the action throws, so later output reaches
     * the console again.
     */
    private static String console(Runnable action)
    {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return captured.toString();
    }

    @Test
    public void logOutputLevelsFilterWhatIsShown()
    {
        // The finally block sets the level back to PRINT, because LogOutput's level is static and
        // shared with the other tests.
        try {
            assertTrue(LogOutput.setOutputLevel("Warning"));
            String shown = console(() -> {
                LogOutput.println("plain line");
                LogOutput.warningln("low fuel");
            });
            // At Warning level, println output is dropped and warningln output is shown with its
            // [WARNING]: prefix.
            assertFalse(shown.contains("plain line"));
            assertTrue(shown.contains("[WARNING]: low fuel"));

            // An unknown name or number is refused with false. Afterwards the level reads PRINT,
            // not the Warning set before.
            assertFalse(LogOutput.setOutputLevel("loud"));
            assertEquals(LogOutput.LOG_OUTPUT_LEVEL_PRINT, LogOutput.getOutputLevel());
            assertFalse(LogOutput.setOutputLevel(42));
            assertEquals(LogOutput.LOG_OUTPUT_LEVEL_PRINT, LogOutput.getOutputLevel());
        } finally {
            LogOutput.setOutputLevel(LogOutput.LOG_OUTPUT_LEVEL_PRINT);
        }
    }

    @Test
    public void logOutputWritesTheFileItsEnvironmentNames() throws Exception
    {
        File log = new File(folder.getRoot(), "app.log");
        // The variables must be set before Environment.load, because the fresh copy reads them
        // when its class initializes.
        Environment.set("LOG_OUTPUT_LEVEL", "debug");
        Environment.set("LOG_OUTPUT_TO_FILE", "yes");
        Environment.set("LOG_OUTPUT_FILE_NAME", log.getPath());
        Environment.set("LOG_OUTPUT_SUPPRESS_DATETIME_PREFIX", "true");
        try {
            Class<?> logOutput = Environment.load("nl.garlerio.Utils.LogOutput");
            // The fresh copy takes debug from LOG_OUTPUT_LEVEL; the result is compared with the
            // constant of the normally loaded LogOutput.
            assertEquals(LogOutput.LOG_OUTPUT_LEVEL_DEBUG, logOutput.getMethod("getOutputLevel").invoke(null));
            String shown = console(() -> {
                try {
                    // The reflective call runs inside a Runnable, so its checked exceptions are
                    // wrapped in a RuntimeException.
                    logOutput.getMethod("debugln", String.class).invoke(null, "port scan done");
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            // The console line has no date-time prefix, while the regex expects the file line to
            // carry a date, a time and " | " before the same text, followed by a newline.
            assertTrue(shown.startsWith("[DEBUG]: port scan done"));
            String written = Files.readString(log.toPath());
            assertTrue(written, written.matches("(?s).*\\d{4}-\\d\\d-\\d\\d [0-9:.]+ \\| \\[DEBUG\\]: port scan done\n"));
            // Archiving to a folder that does not exist fails, and the log must still hold its
            // lines.
            logOutput.getMethod("archiveLog", String.class).invoke(null, "no-such-dir/app.log");
            assertTrue("a log that fails to archive keeps its lines", Files.readString(log.toPath()).contains("port scan done"));

            // A second fresh copy points at the same existing file, and its line is expected not
            // to reach that file.
            Class<?> again = Environment.load("nl.garlerio.Utils.LogOutput");
            again.getMethod("println", String.class).invoke(null, "second run");
            assertFalse("an existing log file is not overwritten", Files.readString(log.toPath()).contains("second run"));
        } finally {
            // Every variable set above is removed, whatever the outcome.
            for (String name : new String[] {"LOG_OUTPUT_LEVEL", "LOG_OUTPUT_TO_FILE", "LOG_OUTPUT_FILE_NAME", "LOG_OUTPUT_SUPPRESS_DATETIME_PREFIX"}) {
                Environment.set(name, null);
            }
        }
    }

    @Test
    public void hexAndConversion() throws Exception
    {
        byte[] bytes = {0x00, 0x0A, (byte) 0xFF};
        // toHexString writes upper case, and fromHexString also accepts lower case.
        assertEquals("000AFF", Conversion.toHexString(bytes));
        assertArrayEquals(bytes, Conversion.fromHexString("000aff"));
        assertEquals("000AFF", HexTools.toHexString(HexTools.fromHexString("000AFF")));
        // toggleEndian reverses the byte order: 0x0102 becomes 0x0201, and 0x01020304 becomes
        // 0x04030201.
        assertEquals((short) 0x0201, Conversion.toggleEndian((short) 0x0102));
        assertEquals(0x04030201, Conversion.toggleEndian(0x01020304));
        // The bytes are read big-endian: {1, 2} gives 1 × 256 + 2 = 258.
        assertEquals(258, Conversion.toInt(new byte[] {1, 2}));
        assertEquals("b2JkLWRyaXZlcg==", Conversion.base64EncodeStringToString("obd-driver"));
        assertEquals("obd-driver", Conversion.base64DecodeStringToString("b2JkLWRyaXZlcg=="));
        // alignLeft pads with spaces on the right up to the width: here 2 characters plus 2
        // spaces.
        assertEquals("ab  ", Conversion.alignLeft("ab", 4));
        assertArrayEquals(new byte[] {1, 2, 3}, Conversion.concatByteArrays(new byte[] {1}, new byte[] {2, 3}));
        assertArrayEquals(new byte[] {2, 3}, Conversion.subByteArray(new byte[] {1, 2, 3}, 1));
        // The int maps to the address most significant byte first, so 0x00010203 gives 0.1.2.3.
        assertEquals("0.1.2.3", Conversion.toInetAddress(0x00010203).getHostAddress());
        // The last 2 digits become the decimals, so 2000000025 turns into 20000000.25.
        assertEquals("20000000.25", Conversion.toDecimalString(2000000025L, 2));
        // The result is left-padded with zeros and upper-cased to twice the given length: 8 bytes
        // give 16 hex digits.
        assertEquals("00000000000000FF", Conversion.sanitizeHexString("ff", 8));
    }

    @Test
    public void hashesKeyedHashesChecksumsAndEncryption() throws Exception
    {
        // Results are lowercased before comparison, because the expected digests are written in
        // lower case.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                CryptoTools.computeHashString("SHA-256", "abc").toLowerCase());
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                Conversion.toHexString(CryptoTools.computeHmac("HmacSHA256", "key".getBytes(), "The quick brown fox jumps over the lazy dog".getBytes())).toLowerCase());
        // For these two algorithms, computeHmac must return the same bytes as the JDK's own Mac
        // given the same key and data.
        for (String name : List.of("HmacSHA384", "HmacSHA3-256"))
        {
            Mac mac = Mac.getInstance(name);
            mac.init(new SecretKeySpec("k3y".getBytes(), name));
            assertArrayEquals(name, mac.doFinal("data".getBytes()), CryptoTools.computeHmac(name, "k3y".getBytes(), "data".getBytes()));
        }
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
                Conversion.toHexString(CryptoToolsEx.computeHash("KECCAK-256", new byte[0])).toLowerCase());
        assertEquals("CBF43926", Conversion.toHexString(ChecksumTools.computeCrc32("123456789".getBytes())));
        assertEquals("0376E6E7", Conversion.toHexString(ChecksumTools.computeCrc32Mpeg2("123456789".getBytes())));

        byte[] key = CryptoTools.getRandomBytes(16);
        byte[] sealed = CryptoTools.encryptAesGcm(key, "vin".getBytes());
        assertArrayEquals("vin".getBytes(), CryptoTools.decryptAesGcm(key, sealed));
        // Flipping one bit of the last byte must make decryption throw, because GCM authenticates
        // the data it decrypts.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> CryptoTools.decryptAesGcm(key, sealed));
    }

    @Test
    public void compressionRoundTrips() throws Exception
    {
        // Repeating "frame " 200 times gives 1200 characters of repetitive text, which must
        // compress to fewer bytes.
        String text = "frame ".repeat(200);
        byte[] compressed = CompressionTools.getCompressedBytes(text);
        // isCompressed must tell compressed output apart from plain text bytes.
        assertTrue(CompressionTools.isCompressed(compressed));
        assertFalse(CompressionTools.isCompressed(text.getBytes()));
        assertTrue(compressed.length < text.length());
        assertEquals(text, CompressionTools.getDecompressedString(compressed));
        // getDecompressedString also accepts the Base64 form.
        assertEquals(text, CompressionTools.getDecompressedString(CompressionTools.getCompressedBase64String(text)));
    }

    @Test
    public void certificatesFromAPkcs12() throws Exception
    {
        File p12 = new File(folder.getRoot(), "secretClient.p12");
        String ca = new File(folder.getRoot(), "ca.p12").getPath();
        String csr = new File(folder.getRoot(), "obd.csr").getPath();
        String crt = new File(folder.getRoot(), "obd.crt").getPath();
        String caCrt = new File(folder.getRoot(), "ca.crt").getPath();
        // The keytool calls build a CA, a client key pair, and a client request signed by the CA.
        // They import the CA and then the signed certificate into the client store, so the chain
        // can be built. The CA entry is then deleted, so the client store keeps only its own
        // entry.
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=OBD CA", "-ext", "bc:c", "-keystore", ca);
        keytool("-genkeypair", "-alias", "obd", "-keyalg", "RSA", "-dname", "CN=obd-connectorClient, O=OBD", "-keystore", p12.getPath());
        keytool("-certreq", "-alias", "obd", "-keystore", p12.getPath(), "-file", csr);
        keytool("-gencert", "-alias", "ca", "-keystore", ca, "-infile", csr, "-outfile", crt);
        keytool("-exportcert", "-alias", "ca", "-keystore", ca, "-file", caCrt);
        keytool("-importcert", "-alias", "ca", "-keystore", p12.getPath(), "-file", caCrt, "-noprompt");
        keytool("-importcert", "-alias", "obd", "-keystore", p12.getPath(), "-file", crt);
        keytool("-delete", "-alias", "ca", "-keystore", p12.getPath());

        CertificateContainer fromFile = new CertificateContainer(p12.getPath());
        // The container reports the common name without the trailing "Client", while
        // CertificateTools returns the certificate's name whole.
        assertEquals("obd-connector", fromFile.getCommonName());
        // The keystore password must not appear in toString.
        assertFalse(fromFile.toString().contains("secret"));
        KeyStore keyStore = fromFile.getKeyStore();
        X509Certificate certificate = CertificateTools.getIdentityCertificate(keyStore);
        assertEquals("obd-connectorClient", CertificateTools.getCommonName(certificate));
        assertEquals("OBD", CertificateTools.getDistinguishedNameMap(certificate).get("O"));
        // Colons are removed and the case is aligned, so the fingerprint can be compared with the
        // hex SHA-256 of the encoded certificate.
        assertEquals(Conversion.toHexString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).replace(":", ""),
                CertificateTools.computeFingerprintSHA256(certificate).replace(":", "").toUpperCase());
        // A wrong password makes loading fail with a CertificateException.
        assertThrows(java.security.cert.CertificateException.class, () -> new CertificateContainer(Files.readAllBytes(p12.toPath()), "wrong"));

        // With no file at the path, the container is built from OBD_CERT_BASE64 and
        // OBD_CERT_PASSWORD. Once those variables are removed, the same call returns null.
        Environment.set("OBD_CERT_BASE64", Conversion.base64EncodeBytesToString(Files.readAllBytes(p12.toPath())));
        Environment.set("OBD_CERT_PASSWORD", "secret");
        try {
            assertEquals("obd-connector", CertificateContainer.fromFileOrEnvironmentVariable("missing.p12", "OBD_CERT").getCommonName());
        } finally {
            Environment.set("OBD_CERT_BASE64", null);
            Environment.set("OBD_CERT_PASSWORD", null);
        }
        assertNull(CertificateContainer.fromFileOrEnvironmentVariable("missing.p12", "OBD_CERT"));
    }

    private static void keytool(String... args) throws Exception
    {
        // The executable comes first and the fixed store type and password options last; addAll at
        // index 1 puts the given command and its options in between. inheritIO shows keytool's
        // output, and any non-zero exit fails the test.
        List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret"));
        command.addAll(1, List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void xmlAndJson() throws Exception
    {
        ClientMessageClientCommand command = new ClientMessageClientCommand(17, "uuid".getBytes());
        String xml = XmlTools.getXmlFromObject(command);
        // The command number appears as a command element. Parsing the XML back must give an
        // object with the same toString.
        assertTrue(xml, xml.contains("<command>17</command>"));
        ClientMessageClientCommand parsed = XmlTools.getObjectFromXml(new ClientMessageClientCommand(), xml);
        assertEquals(command.toString(), parsed.toString());

        Environment.set("OBD_SETTINGS", "{\"PT_HOST\": \"pt.example\"}");
        Environment.set("PT_PORT", "46329");
        try {
            // PT_HOST comes from the JSON in OBD_SETTINGS. PT_PORT is absent from the JSON and is
            // found as a variable of its own. With neither present, the default is returned.
            assertEquals("pt.example", JsonTools.getStringFromJsonEnvironmentVariable("OBD_SETTINGS", "PT_HOST", "none", "host", true));
            assertEquals("46329", JsonTools.getStringFromJsonEnvironmentVariable("OBD_SETTINGS", "PT_PORT", "80", "port", true));
            assertEquals("fallback", JsonTools.getStringFromJsonEnvironmentVariable("NO_SUCH_JSON", "NO_SUCH_VAR", "fallback", "", false));
        } finally {
            Environment.set("OBD_SETTINGS", null);
            Environment.set("PT_PORT", null);
        }
    }

    @Test
    public void keyValueStrings() throws Exception
    {
        KeyValueString values = new KeyValueString("host=pt.example,port=46329");
        assertEquals("pt.example", values.getValue("host"));
        // append refuses a key that already exists and a blank value. A list value is stored
        // wrapped, so get returns "[[1, 2]]".
        assertFalse(values.append("host", "other"));
        assertFalse(values.append("empty", " "));
        assertTrue(values.append("list", List.of(1, 2)));
        assertEquals("[[1, 2]]", values.get("list"));
        // getValue throws for a missing key, and a pair with two '=' signs is rejected.
        assertThrows(NoSuchElementException.class, () -> values.getValue("missing"));
        assertThrows(Exception.class, () -> new KeyValueString("a=b=c"));
    }

    @Test
    public void timeTools() throws Exception
    {
        long now = TimeTools.getTimestampNow();
        // A timestamp survives conversion to a date-time and back. Going 2000 back counts as past
        // 1 second, so the timestamps are in milliseconds.
        assertEquals(now, TimeTools.getTimeStampFromDateTime(TimeTools.getDateTimeFromTimeStamp(now)));
        assertTrue(TimeTools.reachedSecondsAfterTimestamp(now - 2000, 1));
        assertFalse(TimeTools.reachedMinutesAfterTimestamp(now, 1));
    }

    @Test
    public void terminalToolsPrintToTheConsole()
    {
        String shown = console(() -> TerminalTools.println("connector ready"));
        assertTrue(shown.contains("connector ready"));
    }

    @Test
    public void environmentFilesSystemAndPackages() throws Exception
    {
        Environment.set("OBD_RETRIES", "3");
        Environment.set("OBD_BROKEN", "3a");
        Environment.set("OBD_ENABLED", "On");
        try {
            assertEquals(3, EnvironmentVariables.getIntVariable("OBD_RETRIES"));
            // "3a" is not a number, so the default 7 is returned; with the last argument true, the
            // same case throws. The value "On" counts as true.
            assertEquals(7, EnvironmentVariables.getIntVariable("OBD_BROKEN", 7));
            assertThrows(Exception.class, () -> EnvironmentVariables.getIntVariable("OBD_BROKEN", 7, "", true));
            assertTrue(EnvironmentVariables.getBoolVariable("OBD_ENABLED", false));
            assertEquals("dflt", EnvironmentVariables.getStringVariable("OBD_MISSING", "dflt"));
            // A missing variable gives the default, or throws when the last argument is true.
            assertThrows(Exception.class, () -> EnvironmentVariables.getStringVariable("OBD_MISSING", "", "hint", true));
        } finally {
            Environment.set("OBD_RETRIES", null);
            Environment.set("OBD_BROKEN", null);
            Environment.set("OBD_ENABLED", null);
        }

        String path = new File(folder.getRoot(), "settings.txt").getPath();
        FileTools.saveToTextFile(path, "pt=1");
        assertEquals("pt=1", FileTools.loadFromTextFile(path));
        Properties properties = new Properties();
        properties.setProperty("host", "pt.example");
        String config = new File(folder.getRoot(), "config.properties").getPath();
        FileTools.storeConfiguration(config, properties);
        assertEquals("pt.example", FileTools.loadConfiguration(config).getProperty("host"));
        FileTools.deleteFile(path);
        assertFalse(new File(path).exists());

        // These two checks assume the tests run on a Unix-like system.
        assertTrue(SystemTools.isUnix());
        assertFalse(SystemTools.isWindows());
        assertTrue(SystemTools.getHeapMaxSize() >= SystemTools.getHeapSize());
        // The name and version come from the JUnit jar on the class path, so they change with that
        // dependency.
        assertEquals("junit-4.13.2.jar", PackageTools.getPackageName(Test.class));
        assertEquals("4.13.2", PackageTools.getPackageVersion(Test.class));
    }

    @Test
    public void vehicleIdentificationNumberRules()
    {
        // A valid VIN has 17 characters. The test rejects 16 characters, a letter at position 16,
        // an O at position 9, and null.
        assertTrue(ValidationTools.isValidVehicleIdentificationNumber("1M8GDM9AXKP042788"));
        assertFalse(ValidationTools.isValidVehicleIdentificationNumber("1M8GDM9AXKP04278"));
        assertFalse(ValidationTools.isValidVehicleIdentificationNumber("1M8GDM9AXKP0427A8"));
        assertFalse(ValidationTools.isValidVehicleIdentificationNumber("1M8GDM9AOKP042788"));
        assertFalse(ValidationTools.isValidVehicleIdentificationNumber(null));
        assertTrue(ValidationTools.isValidPort(46329));
        // Ports above 65535 are invalid.
        assertFalse(ValidationTools.isValidPort(70000));
    }

    @Test
    public void accessLevelsAndRoles()
    {
        // READWRITE meets a READONLY requirement but not an EXECUTE one.
        assertTrue(AccessLevelEnum.READWRITE.isMinimalRequiredAccessLevel(AccessLevelEnum.READONLY));
        assertFalse(AccessLevelEnum.READWRITE.isMinimalRequiredAccessLevel(AccessLevelEnum.EXECUTE));
        // valueOfLevel trims and ignores case. valueOfRole ignores case and throws
        // IllegalArgumentException for an unknown role.
        assertEquals(AccessLevelEnum.READONLY, AccessLevelEnum.valueOfLevel(" ReadOnly "));
        assertEquals(AccessLevelEnum.UNLIMITED, AccessRoleEnum.valueOfRole("administrator").getAccessLevel());
        assertTrue(AccessRoleEnum.ADMINISTRATOR.getAccessLevel().isMinimalRequiredAccessLevel(AccessRoleEnum.GUEST.getAccessLevel()));
        assertThrows(IllegalArgumentException.class, () -> AccessRoleEnum.valueOfRole("pilot"));
    }

    @Test
    public void errorCodesCarryTheirNestedCause()
    {
        ErrorCodeException inner = new ErrorCodeException("port closed", 1005);
        // Wrapping inner keeps its error code as the nested code of the new exception, and it is
        // the same object.
        ErrorCodeException outer = new ErrorCodeException(inner, 3001);
        assertEquals(3001, outer.getErrorCode().getCode());
        assertSame(inner.getErrorCode(), outer.getErrorCode().getNestedErrorCode());
        assertEquals("port closed", inner.getErrorCode().getMessage());
        // The message includes the outer code, and toString returns the message.
        assertTrue(outer.getMessage().contains("3001"));
        assertEquals(outer.getMessage(), outer.toString());
    }

    @Test
    public void threadSafeContainers() throws Exception
    {
        ThreadSafeMapOrdered<String, Integer> ordered = new ThreadSafeMapOrdered<>();
        ordered.put("z", 1);
        ordered.put("a", 2);
        ordered.put("m", 3);
        // ThreadSafeMapOrdered keeps insertion order, so removing "a" leaves z, then m.
        ordered.remove("a");
        assertEquals(List.of("z", "m"), List.copyOf(ordered.keySetOrdered()));
        // Putting an existing key moves it to the end, so the entries become m, then z with its
        // new value.
        ordered.put("z", 4);
        assertEquals(List.of(Map.entry("m", 3), Map.entry("z", 4)), List.copyOf(ordered.entrySet()));
        assertEquals(List.of(3, 4), List.copyOf(ordered.values()));
        assertNull(ordered.remove("missing"));
        // values keeps duplicates, so 4 appears twice.
        ordered.put("y", 4);
        assertEquals(List.of(3, 4, 4), List.copyOf(ordered.values()));
        ordered.clear();
        assertTrue(ordered.entrySet().isEmpty() && ordered.keySetOrdered().isEmpty());

        ThreadSafeMapSorted<String, Integer> sorted = new ThreadSafeMapSorted<>();
        sorted.put("b", 1);
        sorted.put("a", 2);
        // The sorted map orders its keys naturally, and getValue on a missing key throws
        // NoSuchElementException.
        assertEquals("a", sorted.firstKey());
        assertThrows(NoSuchElementException.class, () -> sorted.getValue("c"));

        ThreadSafeQueueInterruptable<String> queue = new ThreadSafeQueueInterruptable<>();
        AtomicReference<Throwable> taken = new AtomicReference<>();
        Thread consumer = new Thread(() -> {
            try {
                queue.take();
            } catch (Throwable t) {
                taken.set(t);
            }
        });
        consumer.start();
        // The sleep lets the consumer block in take before interruptConsumerThreads is called. The
        // consumer must then end with an InterruptedException.
        Thread.sleep(200);
        queue.interruptConsumerThreads();
        consumer.join(5000);
        assertTrue(taken.get() instanceof InterruptedException);
        // With the test thread already interrupted, take throws at once.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, queue::take);
        // That thread has left take, so a later interruptConsumerThreads must not set its flag
        // again. Thread.interrupted also clears the flag, so later tests start clean.
        queue.interruptConsumerThreads();
        assertFalse("a consumer that left its wait is not interrupted again", Thread.interrupted());

        ThreadAttributes.set("prefix", "parent");
        // The child removes the attribute in its own thread, and the parent still reads "parent",
        // so a removal in one thread does not reach another.
        Thread child = new Thread(() -> ThreadAttributes.remove("prefix"));
        child.start();
        child.join();
        assertEquals("parent", ThreadAttributes.get("prefix"));
    }

    @Test
    public void classValueCtorCacheComputesOncePerClass()
    {
        // Repeated lookups for StringBuilder must return the same object, holding one entry per
        // public constructor.
        ClassValueCtorCache$cache$1 cache = new ClassValueCtorCache$cache$1();
        Object constructors = ClassValueCtorCacheHelper.get(cache, StringBuilder.class);
        assertSame(constructors, ClassValueCtorCacheHelper.get(cache, StringBuilder.class));
        assertEquals(StringBuilder.class.getConstructors().length, ((Object[]) constructors).length);
    }
}
