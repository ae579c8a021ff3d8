/*
 * Queues S3 uploads and downloads onto one background thread so callers do not wait on the
 * network. The uploadFile variants check the object key and submit an S3UploadProcessor. The
 * downloadFile variants submit an S3DownloadProcessor and hand back its Future. Both job kinds
 * share the outer S3 client, the compression flag and the error-tracking map, and they run one at
 * a time in submission order. Uploads may gzip the file, put it, delete the local copy and then
 * tag the object. Download failures go through processError, which logs an error type only once it
 * recurs often enough within a sliding time window.
 */
package nl.garlerio.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;

public class AwsS3Storage {
    /**
     * With a single worker thread, jobs run strictly one after another, so a slow upload delays
     * every later download and the reverse; shutdown() stops this executor, after which both
     * submit paths refuse new work.
     */
    private final ExecutorService m_processor = Executors.newSingleThreadExecutor();

    /**
     * Stays null when the client cannot be built in the constructor; both processors check for
     * null and skip their work, which is how S3 functionality is disabled.
     */
    protected S3Client m_s3;
    /**
     * Default bucket for the overloads that take no bucket argument; the overload that relies on
     * it refuses to upload when it is null.
     */
    protected String m_bucket_name;
    /**
     * Read by each upload job when it runs, not when it is submitted, so changing it also affects
     * uploads already waiting in the queue.
     */
    protected boolean m_compression = true;

    // for tracking errors
    protected HashMap<String, List<Instant>> m_errors;
    /**
     * Length of the sliding window in which failures of one type are counted; the single-argument
     * constructor sets it to 300 seconds.
     */
    private int m_error_occurrences_window_in_seconds;
    /**
     * Number of failures of one type within the window before processError writes anything to the
     * log; the single-argument constructor sets it to 10.
     */
    private int m_error_occurences_threshold_before_reporting;

    /**
     * Delegates to the single-argument constructor first, so the error map and the S3 client are
     * set up, then overrides its default window and threshold.
     */
    public AwsS3Storage(String bucket_name, int error_occurrences_window_in_seconds, int error_occurences_threshold_before_reporting) {
        this(bucket_name);
        m_error_occurrences_window_in_seconds = error_occurrences_window_in_seconds;
        m_error_occurences_threshold_before_reporting = error_occurences_threshold_before_reporting;
    }

    public AwsS3Storage(String bucket_name) {
        m_bucket_name = bucket_name;
        //
        m_errors = new HashMap<>();
        m_error_occurrences_window_in_seconds = 5 * 60; // 5 minutes
        m_error_occurences_threshold_before_reporting = 10; // 10 times
        //
        try {
            // Builds the client from the SDK's default region and credential lookup; an
            // SdkClientException here still leaves a usable object, but with S3 work disabled.
            m_s3 = S3Client.builder().build();
        } catch (SdkClientException e) {
            m_s3 = null;
            LogOutput.errorln("[S3UploadProcessor] " + e.getMessage());
            LogOutput.errorln("[S3UploadProcessor] S3 Functionality disabled!");
        }
    }

    /**
     * Lets already queued jobs finish for up to 120 seconds, then interrupts whatever is left; an
     * interrupt while waiting also forces an immediate stop.
     */
    public void shutdown() {
        m_processor.shutdown();
        try {
            if (!m_processor.awaitTermination(120, TimeUnit.SECONDS)) {
                m_processor.shutdownNow();
            }
        } catch (InterruptedException e) {
            m_processor.shutdownNow();
        }
    }

    public void setCompression(boolean compression) {
        m_compression = compression;
    }

    /**
     * Synchronized with the other submit methods, so the shutdown check and the submit happen as
     * one step with respect to each other.
     */
    public synchronized void uploadFile(File file, String bucket_name, String object, Map<String, String> tag_set, String contentType) {
        if (m_processor.isShutdown()) {
            LogOutput.println("[S3UploadProcessor] The S3 processor has been shut down. No jobs for uploading to S3 accepted any longer");
            return;
        } else {
            // An invalid key is not rejected but replaced by a generated one of the form date
            // path, timestamp, underscore and the word object, so the upload still reaches the
            // bucket.
            if (!validObjectname(object)) {
                object = getObjectName("object", true, true);
                LogOutput.warningln("[S3UploadProcessor] S3 Object name was not valid! Falling back to [" + object + "]");
            }
            // The returned Future is dropped, so the success or failure of an upload can only be
            // seen in the log.
            m_processor.submit(new S3UploadProcessor(file, bucket_name, object, tag_set, contentType));
        }
    }

    /**
     * An empty content type makes the upload job build the put request without a Content-Type.
     */
    public void uploadFile(File file, String bucket_name, String object, Map<String, String> tag_set) {
        uploadFile(file, bucket_name, object, tag_set, "");

    }

    public void uploadFile(File file, String bucket_name, String object) {
        Map<String, String> tag_set = new HashMap<>();
        uploadFile(file, bucket_name, object, tag_set, "");
    }

    /**
     * matches() requires the whole name to fit the character class, so a single character outside
     * the set fails it, and an empty name fails because of the + quantifier.
     */
    public boolean validObjectname(String name) {
        // Only allow characters that are safe in S3 object keys
        return name.matches("[0-9a-zA-Z\\.\\+-/!_\\*'\\(\\)]+");
    }

    /**
     * Both formats use the same Date, so the date path and the timestamp always agree, and both
     * use the JVM default time zone. With both flags true and the name report.csv, the timestamp
     * goes first, giving <yyyyMMddHHmmssSSS>_report.csv, and then the date path goes in front,
     * giving yyyy/MM/dd/<timestamp>_report.csv.
     */
    public String getObjectName(String name, boolean prefix_datepath, boolean prefix_timestamp) {
        Date now = new Date();

        // Generate a path suffix for an object key using the local date-part.
        SimpleDateFormat prefix_date_format = new SimpleDateFormat("yyyy/MM/dd/");
        String datepath = prefix_date_format.format(now);

        // Generate a timestamp prefix for the object name
        SimpleDateFormat prefix_timestamp_format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timestamp = prefix_timestamp_format.format(now);

        // Make sure that 'name' is a valid filename string, otherwise use 'object'
        if (!this.validObjectname(name)) {
            // The fallback passes the check itself, and the prefixes added after it contain only
            // digits, slashes and an underscore.
            name = "object";
        }
        // Add timestamp
        if (prefix_timestamp) {
            name = timestamp + "_" + name;
        }

        // Add datepath
        if (prefix_datepath) {
            name = datepath + name;
        }

        return name;
    }

    /**
     * The constructors set the default bucket from their argument, so this rejection only triggers
     * when a null bucket name was passed in.
     */
    public void uploadFile(File file, String object, Map<String, String> tag_set, String contentType) {
        // if not set by class creator, bucket_name is not specified
        if (m_bucket_name == null) {
            LogOutput.errorln("[S3UploadProcessor] No S3 bucket name defined for uploading.");
            return;
        }
        // Hand-off to method referencing the internal (optional) m_bucket_name
        uploadFile(file, m_bucket_name, object, tag_set, contentType);
    }

    /**
     * Uses the default bucket, with no tags and no content type.
     */
    public void uploadFile(File file, String object) {
        uploadFile(file, object, new HashMap<>(), "");
    }

    // Helper method
    private Tag[] tags(Map<String, String> tag_set) {

        // The array is sized from the map and filled in entry-iteration order; an empty map gives
        // an empty array, although upload_to_s3 returns before tagging in that case.
        Tag[] s3tags = new Tag[tag_set.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : tag_set.entrySet()) {
            s3tags[i] =
                    Tag.builder()
                            .key(entry.getKey())
                            .value(entry.getValue())
                            .build();
            i++;
        }
        return s3tags;
    }

    /**
     * Instant.EPOCH as the modified-since time means any stored object counts as modified, so an
     * existing object is always fetched.
     */
    public Future<Boolean> downloadFile(File file, String object) {
        return downloadFile(file, m_bucket_name, object, Instant.EPOCH);
    }

    public Future<Boolean> downloadFile(File file, String bucket_name, String object) {
        return downloadFile(file, bucket_name, object, Instant.EPOCH);
    }

    /**
     * After shutdown this returns null rather than a Future, so callers must check for null before
     * calling get(). The Future yields true only when the file was fully written; every failure,
     * including a 304 not-modified reply, yields false.
     */
    public synchronized Future<Boolean> downloadFile(File file, String bucket_name, String object, Instant modified_since) {
        if (m_processor.isShutdown()) {
            LogOutput.println("[S3DownloadProcessor] The S3 processor has been shut down. No jobs for downloading from S3 are accepted any longer");
            return null;
        } else {
            return m_processor.submit(new S3DownloadProcessor(file, bucket_name, object, modified_since));
        }
    }

    /**
     * Example with the defaults: a type that already holds nine timestamps younger than 300
     * seconds gets a tenth, reaches the threshold of 10 and is logged; every further failure
     * inside the window logs again. Older timestamps are dropped only when that same type fails
     * again. Synchronized because it runs on the worker thread and mutates the shared HashMap.
     */
    private synchronized void processError(String type, String message, Exception e) {

        List<Instant> error_timestamps = new ArrayList<>();
        if (m_errors.containsKey(type)) {
            for (Instant error_timestamp : m_errors.get(type)) {
                // An entry is kept only if it is strictly newer than the current epoch second
                // minus the window, so the cutoff is whole seconds.
                if (error_timestamp.isAfter(
                        Instant.ofEpochSecond(
                                Instant.now().getEpochSecond() - m_error_occurrences_window_in_seconds
                        )
                )) {
                    error_timestamps.add(error_timestamp);
                }
            }
        }

        // Add the current occurrence
        error_timestamps.add(Instant.now());

        if (error_timestamps.size() >= m_error_occurences_threshold_before_reporting) {
            // Report the error once the threshold has been reached
            if (e == null) {
                LogOutput.errorln(message);
            } else {
                LogOutput.errorln(message + " - " + e.getMessage());
            }
            LogOutput.println("[AwsS3Storage] The error type [" + type + "] occurred " + error_timestamps.size() + " times in the last "
                    + m_error_occurrences_window_in_seconds
                    + " seconds.");
        }

        // The cap bounds memory when more than 1024 failures fit within one window; the list is
        // emptied rather than trimmed, so counting for this type restarts from zero.
        if (error_timestamps.size() > 1024) {
            LogOutput.errorln("[AwsS3Storage] !!SEVERE PROBLEM!! High error rate for [" + type + "], please fix the parameters for AwsS3Storage!!! Resetting error list to prevent memory growth.");
            error_timestamps = new ArrayList<>();
        }

        // Store the new set of relevant errors
        m_errors.put(type, error_timestamps);
    }

    /*
     * Helper class
     * Each file will be uploaded by the processor thread using 'Runnable' method
     */
    private class S3UploadProcessor implements Runnable {

        /**
         * Replaced by the .gz file after a successful compression, so the upload and the local
         * delete act on the compressed copy.
         */
        private File m_file;
        private String m_bucket;
        /**
         * Gets .gz appended after compression unless it already ends with it.
         */
        private String m_object;
        /**
         * Held by reference, so changes the caller makes to the map before the job runs are seen
         * when the object is tagged.
         */
        private Map<String, String> m_tag_set;
        private String m_content_type;

        public S3UploadProcessor(File file, String bucket, String object, Map<String, String> tag_set, String contentType) {
            // Remember variables
            m_file = file;
            m_bucket = bucket;
            m_object = object;
            m_tag_set = tag_set;
            m_content_type = contentType;
        }

        /**
         * Any exception thrown before the swap leaves m_file and m_object unchanged, so the upload
         * goes ahead with the original uncompressed file under the original key.
         */
        private void compress() {

            try {
                if (!m_compression) {
                    return;
                }

                // Create a gz file with  same name as file
                File compressed_file = new File(m_file.getAbsolutePath() + ".gz");

                LogOutput.verboseln("Compressing [" + m_file.getName() + "] to file [" + compressed_file.getName() + "]");

                // Read file
                byte[] buffer = new byte[1024];
                FileOutputStream fos = new FileOutputStream(compressed_file);
                GZIPOutputStream gzo = new GZIPOutputStream(fos);
                FileInputStream fis = new FileInputStream(m_file);

                int len;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((len = fis.read(buffer)) > 0) {
                    gzo.write(buffer, 0, len);
                }
                fis.close();
                // finish() writes the remaining compressed data and the gzip trailer, and close()
                // then releases the underlying file stream.
                gzo.finish();
                gzo.close();
                if (!m_object.endsWith(".gz")) {
                    // Make sure object has gz extension, now that it is compressed
                    m_object = m_object + ".gz";
                }
                // Make sure that we use the compressed file next
                try {
                    LogOutput.verboseln("Deleting uncompressed file [" + m_file.getName() + "]");
                    // The original is removed before the upload starts, so if the upload later
                    // fails, only the compressed copy is left on disk.
                    m_file.delete();
                    m_file = compressed_file;
                } catch (Exception e) {
                    LogOutput.warningln("Error deleting file [" + m_file.getName() + "]", e);
                }
                LogOutput.verboseln("Completed compression, file stored in [" + m_file.getName() + "]");

            } catch (Exception e) {
                LogOutput.warningln("Problems compressing the file [" + m_file.getName() + "]", e);
            }

        }

        /**
         * The local file is deleted only after putObject returns, so a failed put leaves it in
         * place. Tagging is a separate request after the put, so a tagging failure leaves the
         * object uploaded but untagged, and it is logged with the same upload-failure message.
         */
        private void upload_to_s3() {

            if (m_s3 == null) {
                LogOutput.errorln("Uploading to S3 not possible due to failed initialization of S3 client");
                return;
            }

            try {
                // Put the object in S3 at specified bucket
                PutObjectRequest put_request = null;

                // isEmpty() is called without a null check; every overload in this class passes an
                // empty string when no content type is given.
                if (!m_content_type.isEmpty()) {
                    LogOutput.println("Uploading file [" + m_file.getName() + "] to S3 bucket [" + m_bucket + "] with Content Type as [" + m_content_type + "]");
                    put_request = PutObjectRequest.builder()
                            .bucket(m_bucket)
                            .key(m_object)
                            .contentType(m_content_type)
                            .build();
                } else {
                    LogOutput.println("Uploading file [" + m_file.getName() + "] to S3 bucket [" + m_bucket + "]");
                    put_request = PutObjectRequest.builder()
                            .bucket(m_bucket)
                            .key(m_object)
                            .build();
                }

                // Sends the file contents from its path, using the key that compress() may have
                // extended with .gz.
                m_s3.putObject(put_request, m_file.toPath());
                LogOutput.verboseln("Uploaded file [" + m_file.getName() + "] to S3 bucket [" + m_bucket + "] as object [" + m_object + "]");

                // File.delete() reports failure by returning false rather than throwing, hence the
                // branch.
                if (m_file.delete()) {
                    LogOutput.verboseln("Deleted file [" + m_file.getName() + "] from local storage");

                } else {
                    LogOutput.errorln("Failed to remove file [" + m_file.getName() + "] from local storage");

                }

                // Skips the tagging request entirely when the caller supplied no tags.
                if (m_tag_set.size() == 0) {
                    // No tags present!
                    return;
                }

                // Tag the object added
                PutObjectTaggingRequest putObjectTaggingRequest =
                        PutObjectTaggingRequest.builder()
                                .bucket(m_bucket)
                                .key(m_object)
                                .tagging(Tagging.builder().tagSet(tags(m_tag_set)).build())
                                .build();

                m_s3.putObjectTagging(putObjectTaggingRequest);
                LogOutput.debugln("Tagged bucket [" + m_bucket + "] as object [" + m_object + "]");

            } catch (
                    S3Exception e) {
                LogOutput.errorln(e.getMessage());
                LogOutput.errorln("Failed to upload file [" + m_file.getName() + "] to S3 bucket [" + m_bucket + "] as object [" + m_object + "]");
            } catch (SdkClientException e) {
                LogOutput.errorln(e.getMessage());
                LogOutput.errorln("Failed to upload file [" + m_file.getName() + "] to S3 bucket [" + m_bucket + "] as object [" + m_object + "]");
            } catch (Exception e) {
                LogOutput.errorln("Unexpected exception: " + e.getMessage());
            }
        }

        /**
         * compress() must run before upload_to_s3() because it swaps m_file and m_object, which
         * the upload then reads.
         */
        @Override
        public void run() {
            // Process this method call in a separate thread, for scheduling see: ExecutorService m_processor
            LogOutput.setThreadPrefix("S3UploadProcessor");
            // Compress the file (if enabled) and upload it
            compress();
            upload_to_s3();

        }
    }

    /**
     * Implemented as a Callable so the executor's Future carries the success flag back to the
     * caller of downloadFile.
     */
    private class S3DownloadProcessor implements Callable<Boolean> {

        private File m_file;
        private String m_bucket;
        private String m_object;
        private Instant m_modified_since;
        /**
         * Starts false and becomes true only after the whole object has been written and the file
         * closed, so any early return or exception leaves it false.
         */
        private boolean m_success;

        public S3DownloadProcessor(File file, String bucket, String object, Instant modified_since) {
            m_file = file;
            m_bucket = bucket;
            m_object = object;
            m_modified_since = modified_since;
            //
            m_success = false;
        }

        public S3DownloadProcessor(File file, String bucket, String object) {
            this(file, bucket, object, Instant.EPOCH);
        }

        /**
         * Failures are routed by kind. A 304 is only logged at debug level. A 404, any other HTTP
         * status and client errors go through processError, so their logging is rate-limited.
         * Anything else is logged at once.
         */
        private void download_from_s3() {

            if (m_s3 == null) {
                LogOutput.errorln("Downloading from S3 not possible due to failed initialization of S3 client");
                return;
            }
            ResponseInputStream<GetObjectResponse> response = null;
            try {

                LogOutput.debugln("Downloading object [" + m_object + "] from S3 bucket [" + m_bucket + "] to file [" + m_file.getName() + "]");

                // With ifModifiedSince, S3 answers 304 when the object is unchanged since
                // m_modified_since; the SDK raises that as an S3Exception, which is handled below
                // as a quiet no-op.
                GetObjectRequest get_request = GetObjectRequest.builder().bucket(m_bucket).key(m_object).ifModifiedSince(m_modified_since).build();
                //
                File downloaded_file = new File(m_file.getAbsolutePath());
                response = m_s3.getObject(get_request);

                GetObjectResponse get_response = response.response();

                FileOutputStream fos = new FileOutputStream(downloaded_file);
                byte[] buffer = new byte[8192];
                int len;

                // read() returns -1 at end of stream, which ends the loop; each chunk of up to
                // 8192 bytes is written as it arrives.
                while ((len = response.read(buffer, 0, 8192)) >= 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
                //
                LogOutput.println("Downloaded object [" + m_object + "] from S3 bucket [" + m_bucket + "] to file [" + m_file.getName() + "]");

                m_success = true;

            } catch (S3Exception s3ex) {
                // Each status code becomes its own error type, such as HTTP 404, so every code has
                // a separate window and threshold count in processError.
                if (s3ex.statusCode() == 304) {
                    // Not modified since modified_time
                    LogOutput.debugln("File [" + m_object + "] in bucket [" + m_bucket + "] was not modified. (HTTP 304)");
                } else if (s3ex.statusCode() == 404) {
                    // Object in bucket not found
                    processError("HTTP 404", "File [" + m_object + "] not present in bucket [" + m_bucket + "].", s3ex);
                } else {
                    processError("HTTP " + s3ex.statusCode(), "Failed to download file [" + m_file.getName() + "] from S3 bucket [" + m_bucket + "] object [" + m_object + "].", s3ex);
                }
            } catch (SdkClientException e) {
                processError("SdkClientException", "Failed to download file [" + m_file.getName() + "] from S3 bucket [" + m_bucket + "] object [" + m_object + "]", e);
            } catch (Exception e) {
                LogOutput.errorln("Unexpected exception: " + e.getMessage());
            } finally {
                // Closing in finally releases the response stream whether the download succeeded
                // or failed.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException e) {
                        LogOutput.errorln("Problem when closing download stream: " + e.getMessage());
                    }
                }
            }

        }

        @Override
        public Boolean call() {
            LogOutput.setThreadPrefix("S3DownloadProcessor");
            download_from_s3();
            // Read after download_from_s3 has returned on this same worker thread, so it reflects
            // the finished attempt.
            return m_success;
        }
    }
}
