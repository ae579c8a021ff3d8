/*
 * Runs the S3 helpers and LogOutput's log upload against an s3proxy server backed by an in-memory
 * jclouds blob store. The server and the shared bucket are started once for the class. The SDK
 * reaches them only through environment variables set with the Environment helper. Results are
 * checked on both sides: through AwsS3Storage downloads, and directly in the blob store, which
 * shows object keys and contents as stored. Each test writes its local files in a TemporaryFolder.
 */
package nl.garlerio.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * S3 helpers and LogOutput's upload against a real S3 server (s3proxy, in memory, on 127.0.0.1),
 * reached through the SDK's endpoint, region and credential settings.
 */
public class AwsS3Test
{
    /**
     * These are static, so one server and one store serve every test. The store lets tests look at
     * objects without going through the SDK.
     */
    private static S3Proxy s3proxy;
    private static BlobStore store;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startS3() throws Exception
    {
        // The jclouds "transient" provider keeps blobs in memory, so nothing persists between
        // runs.
        store = ContextBuilder.newBuilder("transient").credentials("local", "local").build(BlobStoreContext.class).getBlobStore();
        // Port 0 lets the system pick a free port, which is read back after start. Authentication
        // accepts V2 or V4 signatures made with the local credentials.
        s3proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local", "local").build();
        // The following loop polls the server state every 10 ms until it reads STARTED, so the
        // port is not used before the server runs.
        s3proxy.start();
        while (!"STARTED".equals(s3proxy.getState())) Thread.sleep(10);
        // Every SDK client built later in this JVM reaches the local server through this endpoint
        // variable.
        Environment.set("AWS_ENDPOINT_URL_S3", "http://127.0.0.1:" + s3proxy.getPort());
        Environment.set("AWS_REGION", "us-east-1");
        Environment.set("AWS_ACCESS_KEY_ID", "local");
        Environment.set("AWS_SECRET_ACCESS_KEY", "local");
        // These two settings limit request checksums, and the validation of response checksums, to
        // operations that require them.
        Environment.set("AWS_REQUEST_CHECKSUM_CALCULATION", "when_required");
        Environment.set("AWS_RESPONSE_CHECKSUM_VALIDATION", "when_required");
        // Most tests use this shared bucket; the log test creates its own.
        store.createContainerInLocation(null, "obd");
    }

    @AfterClass
    public static void stopS3() throws Exception
    {
        s3proxy.stop();
    }

    /**
     * Writes the content to a new file under the temporary folder and returns that file.
     */
    private File file(String name, String content) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String read(File file) throws Exception
    {
        return Files.readString(file.toPath());
    }

    @Test
    public void uploadCompressesTagsAndRemovesTheLocalFile() throws Exception
    {
        File report = file("report.txt", "engine data");
        AwsS3Storage storage = new AwsS3Storage("obd");
        // Compression is on by default, so the object is stored under the key with ".gz" added;
        // the tags map and the content type go with the upload.
        storage.uploadFile(report, "2026/report.txt", Map.of("kind", "report"), "text/plain");
        File back = new File(folder.getRoot(), "back.gz");

        // downloadFile returns a future whose get() yields true when the object was downloaded.
        assertTrue(storage.downloadFile(back, "2026/report.txt.gz").get());
        assertEquals("engine data", CompressionTools.getDecompressedString(Files.readAllBytes(back.toPath())));
        // After a successful upload, both the original file and its compressed copy are deleted
        // locally.
        assertFalse(report.exists());
        assertFalse(new File(report.getPath() + ".gz").exists());
        // s3proxy does not implement object tagging: the tag request is refused and logged, and the
        // object stays.
        assertTrue(store.blobExists("obd", "2026/report.txt.gz"));

        File blocked = file("blocked.txt", "engine data");
        // A directory at the path the compressed copy would take makes compression fail. The
        // upload then sends the uncompressed file under the key without ".gz".
        assertTrue(new File(blocked.getPath() + ".gz").mkdir());
        storage.uploadFile(blocked, "2026/blocked.txt");
        assertTrue("a file that failed to compress keeps its own key", storage.downloadFile(back, "2026/blocked.txt").get());
        assertEquals("engine data", read(back));
        storage.shutdown();
    }

    @Test
    public void downloadOnlyWhenModifiedSince() throws Exception
    {
        // The manager hands out a storage for the bucket; shutdownS3Storages at the end closes it.
        AwsS3Storage storage = AwsS3StorageManager.getInstance().getS3Storage("obd");
        // With compression off, the object is stored under the plain key.
        storage.setCompression(false);
        storage.uploadFile(file("plain.txt", "v1"), "plain.txt");
        File target = new File(folder.getRoot(), "plain.copy");

        // A modified-since time one hour ahead means the object has not changed since then, so
        // nothing is downloaded and no file is created. With EPOCH the object is newer, so it is
        // downloaded.
        assertFalse(storage.downloadFile(target, "obd", "plain.txt", Instant.now().plusSeconds(3600)).get());
        assertFalse(target.exists());
        assertTrue(storage.downloadFile(target, "obd", "plain.txt", Instant.EPOCH).get());
        assertEquals("v1", read(target));
        AwsS3StorageManager.getInstance().shutdownS3Storages();
    }

    @Test
    public void monitorReportsAChangeAndThenNone() throws Exception
    {
        AwsS3Storage storage = new AwsS3Storage("obd");
        storage.setCompression(false);
        storage.uploadFile(file("watched.txt", "settings"), "watched.txt");
        // The uploading storage is shut down once the object is in place.
        storage.shutdown();

        // The callbacks run on the monitor's thread, so the test uses a copy-on-write list and a
        // latch it can wait on.
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch twoChecks = new CountDownLatch(2);
        File destination = new File(folder.getRoot(), "watched.local");
        // Starting from EPOCH, the first check finds the object newer and downloads it to
        // destination, and the next check finds no change; the latch counts both.
        AwsS3Monitor monitor = new AwsS3Monitor(destination, "obd", "watched.txt", new AwsS3MonitorCallback() {
            public void downloadedFile(File source_file) {
                calls.add("downloaded");
                twoChecks.countDown();
            }

            public void noChanges() {
                calls.add("none");
                twoChecks.countDown();
            }
        }, 1, 1, Instant.EPOCH);
        // The test waits up to 20 seconds for two checks. More checks may run before close, so
        // only the first two calls are compared.
        assertTrue(twoChecks.await(20, TimeUnit.SECONDS));
        monitor.close();

        assertEquals(List.of("downloaded", "none"), calls.subList(0, 2));
        assertEquals("settings", read(destination));
    }

    @Test
    public void downloadErrorsAreCountedAndReportedFromTheThreshold() throws Exception
    {
        // The last argument, 3, is the count at which an error type gets reported on the console,
        // as the loop below checks.
        AwsS3Storage storage = new AwsS3Storage("obd", 60, 3);
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the report can be read, and it is restored in
        // finally even when an assertion fails.
        System.setOut(new PrintStream(captured, true));
        try {
            for (int i = 1; i <= 3; i++) {
                assertFalse(storage.downloadFile(new File(folder.getRoot(), "missing"), "missing.txt").get());
                // For i = 1 and 2 the message is absent; on the third 404 it appears.
                assertEquals(i == 3, captured.toString().contains("The error type [HTTP 404] occurred 3 times"));
            }
        } finally {
            System.setOut(console);
        }
        // m_errors keeps one entry per occurrence under the error type's key, giving 3 here.
        assertEquals(3, storage.m_errors.get("HTTP 404").size());
        storage.shutdown();
    }

    @Test
    public void logOutputUploadsItsLogToTheBucketFromTheEnvironment() throws Exception
    {
        // A separate bucket means the single uploaded log can be counted.
        store.createContainerInLocation(null, "obd-logs");
        File log = new File(folder.getRoot(), "obd.log");
        Environment.set("LOG_OUTPUT_S3_BUCKET", "obd-logs");
        Environment.set("LOG_OUTPUT_FILE_NAME", log.getPath());
        Class<?> logOutput;
        try {
            // A fresh copy of LogOutput is loaded so that its static settings read the two
            // variables just set. It is a different class from the LogOutput compiled with this
            // test, so its methods are called by reflection.
            logOutput = Environment.load("nl.garlerio.Utils.LogOutput");
            logOutput.getMethod("println", String.class).invoke(null, "engine started");
        } finally {
            // The variables are removed once the class has read them, so later fresh copies are
            // not affected.
            Environment.set("LOG_OUTPUT_S3_BUCKET", null);
            Environment.set("LOG_OUTPUT_FILE_NAME", null);
        }
        assertTrue(read(log).contains("engine started"));

        // The test expects shutdown to upload the log compressed, under a name ending in
        // _obd.log.gz, and to leave the local log without the uploaded line.
        logOutput.getMethod("shutdown").invoke(null);

        // A recursive listing also finds the object if its name has a prefix.
        List<String> names = store.list("obd-logs", org.jclouds.blobstore.options.ListContainerOptions.Builder.recursive())
                .stream().map(StorageMetadata::getName).collect(Collectors.toList());
        assertEquals(1, names.size());
        assertTrue(names.get(0), names.get(0).endsWith("_obd.log.gz"));
        byte[] uploaded = store.getBlob("obd-logs", names.get(0)).getPayload().openStream().readAllBytes();
        assertTrue(CompressionTools.getDecompressedString(uploaded).contains("engine started"));
        assertFalse(read(log).contains("engine started"));
    }
}
