/*
 * Names loop kinds with their loop identifiers, read through a fluent loopNumber accessor;
 * isPrefix is true only for CLAIM_PROVIDERS and LINE_PREFIX.
 */
package hdi.edi.parser;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/* special loop types  */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum LoopType {
    SUBSCRIBER("2000B"), PATIENT("2000C"),
    SUBSCRIBER_NAME("2010BA"), PATIENT_NAME("2010CA"), OTHER_SUBSCRIBER_NAME("2330A"),
    OTHER_SUBSCRIBER("2320"),
    
    CLAIM("2300"),
    BILLING_PROVIDER("2000A"), BILLING_PROVIDER_NAME("2010AA"),
    CLAIM_PROVIDERS("2310"),
    LINE_PREFIX("24");

    private final String loopNumber;
    
    public boolean isPrefix() {
        return this == LoopType.CLAIM_PROVIDERS || this == LoopType.LINE_PREFIX;
    }    
}
