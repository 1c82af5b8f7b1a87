package hdi.aws;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

/**
 * Shared transfer manager on the SDK's Java-based async client; credentials, region and endpoint come
 * from the SDK's default chains, as for {@link S3EdiClient}'s own client.
 */
public class S3ClientFactory {
    /**
     * Built once, when the class is first initialized, and then shared. It holds a single async
     * client for all transfers.
     */
    static final S3TransferManager transferManager = S3TransferManager.builder()
            .s3Client(S3AsyncClient.builder().credentialsProvider(DefaultCredentialsProvider.create()).build())
            .build();
}
