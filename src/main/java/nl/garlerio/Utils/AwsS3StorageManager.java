package nl.garlerio.Utils;

import java.util.Iterator;
import java.util.Map;

// Manage multiple S3 Storages (one per bucket) that can be opened
public class AwsS3StorageManager {

    /**
     * Created lazily by getInstance(), one per JVM.
     */
    private static AwsS3StorageManager m_instance = null;
    // Maintain a (thread safe) map with the open connections to AWS S3
    private ThreadSafeMap<String, AwsS3Storage> m_aws_s3_storage_map = new ThreadSafeMap<>();

    // Get a connection to an S3 bucket storage. Do not close this connection.
    public synchronized AwsS3Storage getS3Storage(String bucket_name) {

        // One shared AwsS3Storage per bucket name, with the default error window and threshold.
        // Every caller for that bucket shares its single worker thread.
        if (m_aws_s3_storage_map.containsKey(bucket_name)) {
            return m_aws_s3_storage_map.getValue(bucket_name);
        } else {
            LogOutput.println("Opening S3 storage bucket [" + bucket_name + "] for shared use in the application");
            AwsS3Storage new_aws_s3_storage = new AwsS3Storage(bucket_name);
            m_aws_s3_storage_map.put(bucket_name, new_aws_s3_storage);
            //
            return new_aws_s3_storage;
        }
    }

    // Close all s3 storages
    public synchronized void shutdownS3Storages() {
        // Each storage is shut down in turn, waiting up to 120 seconds each, and then removed. A
        // later getS3Storage for the same bucket builds a fresh one.
        Iterator<Map.Entry<String, AwsS3Storage>> aws_s3_iterator = m_aws_s3_storage_map.entrySet().iterator();
        while (aws_s3_iterator.hasNext()) {
            AwsS3Storage aws_s3_storage = aws_s3_iterator.next().getValue();
            aws_s3_storage.shutdown();
            aws_s3_iterator.remove();
        }
    }

    // Singleton construction
    public static synchronized AwsS3StorageManager getInstance() {
        if (m_instance == null) {
            m_instance = new AwsS3StorageManager();
        }
        return m_instance;
    }
}
