package hdi.model.status;

import java.util.List;

/**
 * A status of a 277CA acknowledgment, at the receiver, provider or claim level.
 */
public interface ReceiverProviderClaimStatus {

    /**
     * At claim level this is the patient control number, e.g. PCN1001.
     */
    String traceIdentifier();

    List<StatusInfo> statusInfos();
}
