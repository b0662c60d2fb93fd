/*
 * Holds the bucket name bound from the pcon.cloud.s3 configuration properties, which
 * S3ObjectUploader uses as its upload target.
 */
package de.melnoto.pcon.ui.services.cloud_sync;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "pcon.cloud.s3")
public class ObjectStorageProperties {

    private final String bucketName;

    public ObjectStorageProperties(final String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }
}
