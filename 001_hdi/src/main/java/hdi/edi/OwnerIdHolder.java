package hdi.edi;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * An object with the ids of the corresponding entities.
 */
@Data
@Accessors(fluent = true, chain = true)
public class OwnerIdHolder {
    /**
     * Ids linking a record back to its source file, data set, claim and transaction.
     */
    private ObjectId fileInfoId;
    private String fileUrl;
    private ObjectId dataSetId;
    private String claimId;
    private String transactionId;
    private LocalDateTime transactionCreationDateTime;
}
