/*
 * Wraps S3 reads, writes and listings for the converter. listFilesInBucket, readFileAsString,
 * downloadFileWithS3Client and putFile each build their own S3Client and close it when done.
 * downloadFile and uploadFile, the two methods AwsConverter calls, use the shared transfer manager
 * held by S3ClientFactory. Every method blocks until its S3 operation completes.
 */
package hdi.aws;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.transfer.s3.model.CompletedFileDownload;
import software.amazon.awssdk.transfer.s3.model.CompletedFileUpload;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;

@Slf4j
public class S3EdiClient {
    /**
     * Prints each object's key, size and modification time to standard output, following
     * continuation tokens page by page until S3 returns none.
     */
    public void listFilesInBucket(String bucketName) {
        String continuationToken = null;
        try (S3Client s3Client = createS3Client()) {
            do {
                ListObjectsV2Request.Builder requestBuilder = ListObjectsV2Request.builder()
                        .bucket(bucketName);

                if (continuationToken != null) {
                    requestBuilder.continuationToken(continuationToken);
                }

                ListObjectsV2Request request = requestBuilder.build();
                ListObjectsV2Response response = s3Client.listObjectsV2(request);

                // S3 returns at most 1000 objects per page by default, so larger buckets need
                // several passes of the loop.
                for (S3Object s3Object : response.contents()) {
                    System.out.println("File: " + s3Object.key());
                    System.out.println("Size: " + s3Object.size() + " bytes");
                    System.out.println("Last Modified: " + s3Object.lastModified());
                    System.out.println("------------------------------------------------");
                }

                continuationToken = response.nextContinuationToken();
            } while (continuationToken != null);
        }
        System.out.println("Iteration complete.");
    }


    @SneakyThrows
    public String readFileAsString(String bucketName, String key) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
        try (S3Client s3Client = createS3Client()) {
            ResponseInputStream<GetObjectResponse> responseInputStream = s3Client.getObject(getObjectRequest);
            return IOUtils.toString(responseInputStream, StandardCharsets.UTF_8);
        }
    }

    @SneakyThrows
    public void downloadFileWithS3Client(String bucketName, String objectKey, String localFilePath) {

        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(objectKey)
                .build();

        // Resources close in reverse order, so the local file closes before the response stream
        // and the client; a failed read leaves a partial file at localFilePath.
        try (S3Client s3Client = createS3Client();
             ResponseInputStream<GetObjectResponse> s3Object = s3Client.getObject(getObjectRequest);
             FileOutputStream fileOutputStream = new FileOutputStream(localFilePath)) {
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = s3Object.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            log.info("Downloaded {} to {}", objectKey, localFilePath);
        }
    }

    /**
     * Returns the object's content length, taken from the response of the completed download.
     */
    public Long downloadFile(String bucketName, String key, String localFilePath) {
        DownloadFileRequest downloadFileRequest = DownloadFileRequest.builder()
                .getObjectRequest(b -> b.bucket(bucketName).key(key))
                .destination(Paths.get(localFilePath))
                .build();
        var transferManager = S3ClientFactory.transferManager;
        log.info("Downloading {}/{} to {}", bucketName, key, localFilePath);
        FileDownload fileDownload = transferManager.downloadFile(downloadFileRequest);
        // join blocks this thread until the transfer ends and rethrows any failure wrapped in an
        // unchecked CompletionException.
        CompletedFileDownload downloadResult = fileDownload.completionFuture().join();
        return downloadResult.response().contentLength();
    }

    /**
     * The object key is the file's bare name, so the local directory is dropped and an existing
     * object with that key is replaced.
     */
    public void putFile(File f, String bucketName) {
        try (S3Client s3Client = createS3Client()) {
            s3Client.putObject(b -> b.bucket(bucketName).key(f.getName()).build(),
                    f.toPath());
        }

    }

    /**
     * Uses the file's bare name as the object key.
     */
    public String uploadFile(File file, String bucketName, Map<String, String> metadata) {
        return uploadFile(file, bucketName, file.getName(), metadata);
    }

    public String uploadFile(File file, String bucketName, String outKey, Map<String, String> metadata) {
        var transferManager = S3ClientFactory.transferManager;
        UploadFileRequest uploadFileRequest = UploadFileRequest.builder()
                .putObjectRequest(b -> {
                    b.bucket(bucketName)
                            .key(outKey);
                    // A null or empty map sends no user metadata at all.
                    if (metadata != null && !metadata.isEmpty()) {
                        b.metadata(metadata);
                    }
                })
                .source(file.toPath())
                .build();
        log.info("Uploading {} to {}", file.getName(), bucketName + "/" + outKey);
        FileUpload fileUpload = transferManager.uploadFile(uploadFileRequest);
        CompletedFileUpload uploadResult = fileUpload.completionFuture().join();
        // Returns the ETag that S3 assigned to the uploaded object.
        return uploadResult.response().eTag();
    }

    /**
     * Credentials come from the SDK default provider chain, such as environment variables, system
     * properties, profile files or the execution role.
     */
    private static S3Client createS3Client() {
        return S3Client.builder().credentialsProvider(DefaultCredentialsProvider.create()).build();
    }
}
