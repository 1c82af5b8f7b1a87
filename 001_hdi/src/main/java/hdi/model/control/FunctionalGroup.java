/*
 * Models the GS functional-group header of an EDI interchange, with each field bound by @Prop to
 * its GS element. One constructor builds a new header from a transaction type and the sender and
 * receiver codes, stamping the current date and time. The other copies an existing header field by
 * field. Lombok supplies fluent accessors for later changes such as setting the control number.
 */
package hdi.model.control;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.TransactionType;

import java.time.LocalDate;
import java.time.LocalTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(fluent = true)
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
public class FunctionalGroup {

    @Prop(edi = "GS01", minWidth = 2, maxWidth = 2)
    private String functionalIdentifierCode;
    @Prop(edi = "GS02", minWidth = 2, maxWidth = 15)
    private String senderCode;
    @Prop(edi = "GS03", minWidth = 2, maxWidth = 15)
    private String receiverCode;
    @Prop(edi = "GS04")
    private LocalDate date;
    @Prop(edi = "GS05")
    private LocalTime time;
    /**
     * The transaction-type constructor leaves this null, and it stays null until it is set through
     * controlNumber(...).
     */
    @Prop(edi = "GS06")
    private Integer controlNumber;
    @Prop(edi = "GS07")
    private String responsibleAgencyCode = "X";
    @Prop(edi = "GS08")
    private String version;

    public FunctionalGroup(TransactionType transactionType,
                           String senderCode,
                           String receiverCode) {
        this.senderCode = senderCode;
        this.receiverCode = receiverCode;
        this.date = LocalDate.now();
        this.time = LocalTime.now();
        this.functionalIdentifierCode = transactionType.functionalIdentifierCode();
        // With a subtype code of 222, this yields the version string 005010X222A1.
        this.version = "005010X" + transactionType.subTypeCode() + "A1";
    }

    public FunctionalGroup(FunctionalGroup other) {
        this.functionalIdentifierCode = other.functionalIdentifierCode;
        this.senderCode = other.senderCode;
        this.receiverCode = other.receiverCode;
        this.date = other.date;
        this.time = other.time;
        this.controlNumber = other.controlNumber;
        this.responsibleAgencyCode = other.responsibleAgencyCode;
        this.version = other.version;
    }
}
