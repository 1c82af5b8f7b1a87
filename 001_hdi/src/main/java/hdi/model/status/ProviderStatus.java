/*
 * Loop 2000C status for one billing provider's claims, tagged with ObjectType.PROVIDER_STATUS
 * through the shared base constructor.
 */
package hdi.model.status;

import hdi.edi.dict.annotations.EdiObj;
import hdi.model.ObjectType;

@EdiObj(loop = "2000C", seg = "HL", desc = "Status of the claims of one billing provider")
public class ProviderStatus extends BaseProviderReceiverStatus {

    public ProviderStatus() {
        super(ObjectType.PROVIDER_STATUS);
    }
}
