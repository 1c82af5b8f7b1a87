/*
 * Loop 2000B status covering all claims of a transaction at receiver level, tagged with
 * ObjectType.RECEIVER_STATUS through the shared base constructor.
 */
package hdi.model.status;

import hdi.edi.dict.annotations.EdiObj;
import hdi.model.ObjectType;

@EdiObj(loop = "2000B", seg = "HL", desc = "Status of all claims of the transaction at the information receiver level")
public class ReceiverStatus extends BaseProviderReceiverStatus {

    public ReceiverStatus() {
        super(ObjectType.RECEIVER_STATUS);
    }
}
