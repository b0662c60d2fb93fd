/*
 * Uploads the exported configuration database file to a fixed key in the configured S3 bucket, or
 * only logs a message when no S3Template is present. S3ConfigExporterH2 calls writeConfigDatabase
 * with the finished file, and ObjectStorageProperties supplies the bucket name.
 */
package de.melnoto.pcon.ui.services.cloud_sync;

import io.awspring.cloud.s3.ObjectMetadata;
import io.awspring.cloud.s3.S3Template;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.resilience.annotation.Retryable;
import org.springframework.stereotype.Service;

@Service
public class S3ObjectUploader {
    private static final Logger log = LoggerFactory.getLogger(S3ObjectUploader.class);

    /**
     * Empty when no S3Template bean exists; writeConfigDatabase then skips the upload.
     */
    private final Optional<S3Template> s3Template;
    private final ObjectStorageProperties objectStorageProps;

    public S3ObjectUploader(Optional<S3Template> s3Template, final ObjectStorageProperties objectStorageProps) {
        this.s3Template = s3Template;
        this.objectStorageProps = objectStorageProps;
    }

    /**
     * A failed call is repeated up to three more times, one second apart. Each attempt reopens the
     * file from the start, because the stream is created inside the method.
     */
    @Retryable(maxRetries = 3, delay = 1000)
    public void writeConfigDatabase(Path dbFilePath) {
        log.atDebug().setMessage("Storing to S3.").log();
        try {
            try (FileInputStream cfgInput = new FileInputStream(dbFilePath.toFile())) {
                ObjectMetadata objMeta = ObjectMetadata.builder().contentType("application/octet-stream").build();
                // Every export writes the same key, so each upload overwrites the object from the
                // previous export.
                s3Template.ifPresentOrElse(s3t -> s3t.upload(objectStorageProps.getBucketName(),
                        "configuration/project.mv.db", cfgInput, objMeta),
                        () -> log.info("Project configuration was not uploaded, because S3 is disabled in configuration.")
                );
            }
        } catch (IOException e) {
            // Wrapping the exception as unchecked lets a failed open or close count as a failure
            // for @Retryable, and exportConfiguration does not catch it.
            throw new RuntimeException(e);
        }
    }
}
