/*
 * Enumerates the kinds of object that the dictionary annotations refer to. Each constant may carry
 * a display type name, an explicit anchor link and a primary code type. Accessors turn a constant
 * into a shown type name, a "#" anchor link, a "dict-" shortcode, an EDI segment id, a base type,
 * a variant type and a backing model class. getTypeForTran narrows generic constants such as LINE
 * or TRANSACTION to the one that fits a given transaction type. The switch-based accessors return
 * null or an empty string for constants they don't list, except clazz, which throws.
 */
package hdi.edi.dict.annotations;

import hdi.codeent.CodeDesc;
import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.codeent.Procedure;
import hdi.edi.EdiTransaction;
import hdi.edi.dict.VariantType;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.TransactionType;
import hdi.model.Amount;
import hdi.model.Attachment;
import hdi.model.DateTimePeriod;
import hdi.model.ErrorInfo;
import hdi.model.LineAdjudication;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.coverage.HealthCoverage;
import hdi.model.coverage.Member;
import hdi.model.coverage.ReportingCategory;
import hdi.model.coverage.TpaWithAccountInfo;
import hdi.model.dental.OrthodonticInfo;
import hdi.model.dental.ToothInfo;
import hdi.model.dental.ToothStatus;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.ContactNumber;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.PartyIdName;
import hdi.model.patientsubscriber.PatientSubscriber835;
import hdi.model.payment.InpatientAdjudication;
import hdi.model.payment.OutpatientAdjudication;
import hdi.model.payment.ProviderAdjustment;
import hdi.model.payment.ProviderAdjustmentReasonAmount;
import hdi.model.status.BatchStatus;
import hdi.model.status.ClaimStatus;
import hdi.model.status.ServiceLineStatus;
import hdi.model.status.StatusCodeInfo;
import hdi.model.status.StatusInfo;
import hdi.util.WordStringUtils;

import org.apache.commons.lang3.StringUtils;

public enum ObjType {
    TRANSACTION(),
    TRANSACTION_835(),
    TRANSACTION_837(),
    TRANSACTION_277(),
    TRANSACTION_834(),
    PARTY(),
    PARTY_ID_NAME(),
    PROVIDER(),
    SUBSCRIBER(),
    OTHER_SUBSCRIBER(),
    PATIENT(),
    PATIENT_SUBSCRIBER_835(null, "#patient-subscriber"),
    MEMBER(),
    PERSON_WITH_DEMOGRAPHIC(),
    REFERENCE("Reference"),
    AMOUNT(),
    DATE(),
    QUANTITY(),
    CONTACT_INFO(),
    CONTACT_NUMBER(),
    ADJUSTMENT(),
    PROVIDER_ADJUSTMENT(),
    PROVIDER_ADJUSTMENT_REASON_AMOUNT(),
    ADJUDICATION(),
    INPATIENT_ADJUDICATION(),
    OUTPATIENT_ADJUDICATION(),
    REPORTING_CATEGORY(),
    ATTACHMENT(),
    ADDRESS(),
    LINE("ServiceLine", "#line"),
    PROF_LINE(),
    INST_LINE(),
    DENT_LINE(),
    PAYMENT_LINE(),
    PROF_LINE_CSV(null, "#line"),
    INST_LINE_CSV(null, "#line"),
    PAYMENT_LINE_CSV(null, "#line"),
    CODE("Code"),
    PROCEDURE(PrimaryCodeType.PROCEDURE),
    PROCEDURE_NO_MODS("Code", PrimaryCodeType.PROCEDURE),
    PROCEDURE_WITH_DATE("CodeAndDate", "#code-and-date", PrimaryCodeType.PROCEDURE),
    CODE_AND_DATE(),
    CODE_AND_AMOUNT(PrimaryCodeType.UB04_VALUE_CODE),
    DIAG("Code", PrimaryCodeType.DIAGNOSIS),
    INST_DIAGNOSIS(),
    REV_CODE("Code", PrimaryCodeType.UB04_REVENUE_CODE),
    OCCURRENCE("CodeAndDate", "#code-date", PrimaryCodeType.UB04_OCCURRENCE_CODE),
    OCCURRENCE_SPAN("CodeAndDate", "#code-date", PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE),
    CONDITION("Code", PrimaryCodeType.UB04_CONDITION_CODE),
    DRUG("Code", PrimaryCodeType.DRUG),
    FACILITY("Code", PrimaryCodeType.FACILITY_TYPE),
    HEALTH_COVERAGE(),
    COB("CoordinationOfBenefits", "#cob"),
    TPA(),

    CLAIM_STATUS(),
    STATUS_INFO(),
    STATUS_CODE_INFO(),
    SERVICE_LINE_STATUS(),
    BATCH_STATUS(),
    ORTHODONTIC_INFO(),
    TOOTH_STATUS(),
    TOOTH_INFO(),

    INTEGER(),
    STRING(String.class.getSimpleName()),
    ERROR_INFO(),

    FILE_INFO(),
    NONE();

    /**
     * Null when the constant was built without a name; typeName() and link() then fall back to the
     * enum name.
     */
    private final String typeName;
    /**
     * Explicit anchor; when null, link() derives one from the type name or the enum name.
     */
    private final String link;
    /**
     * Null for constants that are not tied to a code type.
     */
    private final PrimaryCodeType codeType;

    /**
     * Prefers the explicit name, for example "ServiceLine" for LINE; constants without one are
     * converted from their enum name by WordStringUtils.
     */
    public String typeName() {
        String nameToShow;
        if (typeName != null) {
            nameToShow = typeName;
        }
        else {
            nameToShow = WordStringUtils.enumNameToObjName(this);
        }
        return nameToShow;
    }

    /**
     * Only REFERENCE, AMOUNT, DATE and QUANTITY map to a segment id; every other constant yields
     * an empty string, never null.
     */
    public String edi() {
        String segName = "";
        switch (this) {
            case REFERENCE -> segName = "REF";
            case AMOUNT -> segName = "AMT";
            case DATE -> segName = "DTP";
            case QUANTITY -> segName = "QTY";
        }
        return segName;
    }

    /**
     * STRING and INTEGER get null. Otherwise an explicit link wins; failing that, the type name
     * (or the enum name when none is set) is lowercased with underscores turned to hyphens.
     * REFERENCE gives "#reference" and CODE_AND_DATE gives "#code-and-date". A camel-case name
     * such as "CodeAndDate" would come out as "#codeanddate", so PROCEDURE_WITH_DATE and
     * OCCURRENCE depend on their explicit links for hyphenated anchors.
     */
    public String link() {
        String link = null;
        if (this != STRING && this != INTEGER) {
            String val = name();
            if (this.typeName != null) {
                val = this.typeName;
            }

            if (this.link == null) {
                link = linkFromType(val);
            }
            else {
                link = this.link;
            }
        }
        return link;
    }

    private static String linkFromType(String enumName) {
        String lower = enumName.toLowerCase();
        return "#" + StringUtils.replace(lower, "_", "-");
    }

    /**
     * Always built from the enum name, never the type name. PROCEDURE_NO_MODS gives
     * "dict-procedure-no-mods" even though its type name is "Code".
     */
    public String shortcode() {
        String value = name();
        String lower = value.toLowerCase();
        return "dict-" + StringUtils.replace(lower, "_", "-");
    }
    
    /**
     * Moves one step up a type hierarchy: MEMBER to PERSON_WITH_DEMOGRAPHIC to PARTY to
     * PARTY_ID_NAME. PARTY_ID_NAME has no base and returns null, as does every unlisted constant.
     * PROVIDER and TPA also sit under PARTY, and PROCEDURE, CODE_AND_DATE, CODE_AND_AMOUNT and
     * INST_DIAGNOSIS sit directly under CODE.
     */
    public ObjType baseType() {
        ObjType t = null;
        switch (this) {
            case PARTY -> t = PARTY_ID_NAME;
            case PROVIDER, PERSON_WITH_DEMOGRAPHIC -> t = PARTY;
            case MEMBER -> t = PERSON_WITH_DEMOGRAPHIC;
            case PROCEDURE, CODE_AND_DATE, CODE_AND_AMOUNT, INST_DIAGNOSIS -> t = CODE;
            case TPA -> t = PARTY;
        }
        return t;
    }

    /**
     * Only the six constants listed have a variant; all others return null.
     */
    public VariantType variantType() {
        VariantType v = null;
        switch (this) {
            case PROVIDER -> v = VariantType.PROVIDER;
            case MEMBER -> v = VariantType.MEMBER;
            case PERSON_WITH_DEMOGRAPHIC -> v = VariantType.PERSON_WITH_DEMOGRAPHIC;
            case CODE_AND_DATE -> v = VariantType.CODE_DATE;
            case CODE_AND_AMOUNT -> v = VariantType.CODE_AMOUNT;
            case INST_DIAGNOSIS -> v = VariantType.INST_DIAGNOSIS;
        }
        return v;
    }

    public PrimaryCodeType codeType() {
        return codeType;
    }

    /**
     * Used for constants that only rename the shown type, such as REFERENCE and STRING; the link
     * is then derived from that name.
     */
    private ObjType(String typeName) {
        this.typeName = typeName;
        this.link = null;
        this.codeType = null;
    }

    private ObjType(PrimaryCodeType codeType) {
        this.typeName = null;
        this.link = null;
        this.codeType = codeType;
    }

    /**
     * Lets several code constants share the "Code" type name, and so the "#code" link, while
     * keeping distinct code types.
     */
    private ObjType(String typeName, PrimaryCodeType codeType) {
        this.typeName = typeName;
        this.link = null;
        this.codeType = codeType;
    }

    /**
     * PATIENT_SUBSCRIBER_835 passes a null name here, so it keeps the enum-derived type name but
     * sets its own link. Its String second argument selects this overload over the PrimaryCodeType
     * one.
     */
    private ObjType(String typeName, String link) {
        this.typeName = typeName;
        this.link = link;
        this.codeType = null;
    }

    private ObjType(String typeName, String link, PrimaryCodeType codeType) {
        this.typeName = typeName;
        this.link = link;
        this.codeType = codeType;
    }

    private ObjType() {
        this.typeName = null;
        this.link = null;
        this.codeType = null;
    }

    /**
     * Checks run in order and the first match wins; a constant that no rule touches comes back
     * unchanged. INST_DIAGNOSIS and PROCEDURE_WITH_DATE keep their form only for INST and fall
     * back to DIAG and PROCEDURE_NO_MODS otherwise. For example, PROCEDURE_WITH_DATE with PROF
     * returns PROCEDURE_NO_MODS.
     */
    public ObjType getTypeForTran(TransactionType tran) {
        if (this == INST_DIAGNOSIS && tran != TransactionType.INST) {
            return DIAG;
        }
        if (this == ObjType.PROCEDURE_WITH_DATE && tran != TransactionType.INST) {
            return PROCEDURE_NO_MODS;
        }
        // In PAYMENT transactions the three person roles collapse into the one combined patient
        // and subscriber type.
        if ((this == ObjType.SUBSCRIBER || this == ObjType.PATIENT || this == ObjType.OTHER_SUBSCRIBER) && tran == TransactionType.PAYMENT) {
            return ObjType.PATIENT_SUBSCRIBER_835;
        }
        // A null tran reaches this switch, or the one for TRANSACTION, only for those two
        // constants, and switching on a null enum throws NullPointerException. The other checks
        // only compare tran, so there null counts as neither INST nor PAYMENT.
        if (this == ObjType.LINE) {
            return switch (tran) {
                case INST -> ObjType.INST_LINE;
                case PROF -> ObjType.PROF_LINE;
                case DENTAL -> ObjType.DENT_LINE;
                case PAYMENT -> ObjType.PAYMENT_LINE;
                default -> ObjType.LINE;
            };
        }
        // Only the professional CSV line is swapped; INST_LINE_CSV and PAYMENT_LINE_CSV come back
        // as given.
        if (this == ObjType.PROF_LINE_CSV && tran == TransactionType.INST) {
            return ObjType.INST_LINE_CSV;
        }
        if (this == ObjType.TRANSACTION) {
            return switch (tran) {
                case INST, PROF, DENTAL -> ObjType.TRANSACTION_837;
                case PAYMENT -> ObjType.TRANSACTION_835;
                case CLAIM_ACK -> ObjType.TRANSACTION_277;
                case MEMBER_COVERAGE -> ObjType.TRANSACTION_834;
                default -> ObjType.TRANSACTION;
            };
        }
        return this;
    }

    /**
     * Maps a constant to the model class that backs it. Several constants share a class; for
     * example, PARTY, PROVIDER and PERSON_WITH_DEMOGRAPHIC all give OrgOrPerson.
     */
    public Class<?> clazz() {
        Class<?> clazz;
        switch (this) {
            case TRANSACTION -> clazz = EdiTransaction.class;
            case MEMBER -> clazz = Member.class;
            case PATIENT_SUBSCRIBER_835 -> clazz = PatientSubscriber835.class;
            case REFERENCE -> clazz = Reference.class;
            case AMOUNT -> clazz = Amount.class;
            case DATE -> clazz = DateTimePeriod.class;
            case QUANTITY -> clazz = Quantity.class;
            case CONTACT_INFO -> clazz = ContactInfo.class;
            case CONTACT_NUMBER -> clazz = ContactNumber.class;
            case INPATIENT_ADJUDICATION -> clazz = InpatientAdjudication.class;
            case OUTPATIENT_ADJUDICATION -> clazz = OutpatientAdjudication.class;
            case PROVIDER_ADJUSTMENT -> clazz = ProviderAdjustment.class;
            case PROVIDER_ADJUSTMENT_REASON_AMOUNT -> clazz = ProviderAdjustmentReasonAmount.class;
            case ADJUDICATION -> clazz = LineAdjudication.class;
            case REPORTING_CATEGORY -> clazz = ReportingCategory.class;
            case ATTACHMENT -> clazz = Attachment.class;
            case ADDRESS -> clazz = Address.class;

            case CODE -> clazz = CodeDesc.class;
            case PROCEDURE -> clazz = Procedure.class;
            case PROCEDURE_NO_MODS, CODE_AND_DATE, CODE_AND_AMOUNT, DIAG, INST_DIAGNOSIS, CONDITION -> clazz = CodeEntity.class;

            case HEALTH_COVERAGE -> clazz = HealthCoverage.class;
            case TPA -> clazz = TpaWithAccountInfo.class;

            case CLAIM_STATUS -> clazz = ClaimStatus.class;
            case BATCH_STATUS -> clazz = BatchStatus.class;
            case STATUS_INFO -> clazz = StatusInfo.class;
            case STATUS_CODE_INFO -> clazz = StatusCodeInfo.class;
            case SERVICE_LINE_STATUS -> clazz = ServiceLineStatus.class;

            case ORTHODONTIC_INFO -> clazz = OrthodonticInfo.class;
            case TOOTH_STATUS -> clazz = ToothStatus.class;
            case TOOTH_INFO -> clazz = ToothInfo.class;

            case PARTY_ID_NAME -> clazz = PartyIdName.class;
            case PARTY, PROVIDER, PERSON_WITH_DEMOGRAPHIC -> clazz = OrgOrPerson.class;

            case ERROR_INFO -> clazz = ErrorInfo.class;
            case FILE_INFO -> clazz = FileInfo.class;

            // Constants with no mapping, such as STRING, INTEGER, LINE, SUBSCRIBER,
            // TRANSACTION_837 or NONE, throw rather than return null, so callers may ask only for
            // the types listed above.
            default -> throw new IllegalStateException("Class is not defined for " + this);
        }
        return clazz;
    }
}
