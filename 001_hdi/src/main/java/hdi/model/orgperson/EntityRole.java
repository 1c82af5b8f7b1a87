/*
 * Maps X12 entity identifier codes, the qualifier carried in the NM1 segment, to named roles. Each
 * role holds a description, a very short label and a flag marking provider roles. fromEdi turns an
 * incoming code into a constant by scanning the constants in declaration order. toCodeEntity turns
 * a constant back into a CodeEntity under the X12 entity identifier code type. desc() and
 * veryShortDesc() supply fallbacks when a constant was declared with null text.
 */
package hdi.model.orgperson;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.X12CodeTypeEnt;
import hdi.util.WordStringUtils;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@Slf4j
public enum EntityRole implements EdiQualifier {
    /**
     * Arguments are the EDI code, the description, the provider flag and the very short label, in
     * that order; a null description or label is filled in by the accessors below.
     */
    PAYEE("PE","Payee",false, "Payee"),
    INSURED_SUBSCRIBER("IL", "Insured Subscriber",false, "Ins. Subs"),
    PAYER("PR","Payer",false, "Payer"),
    PATIENT("QC","Patient",false, "Patient"),
    DEPENDENT("03", "Dependent",false, "Dependent"),
    CORRECTED_INSURED("74", "Corrected Insured or Patient",false, "Corrected Insured"),
    RECEIVER("40","Receiver",false, "Receiver"),
    SUBMITTER("41","Submitter",false, "Submitter"),
    SUBSCRIBER("44","Subscriber",false, "Subs"),
    OTHER_SUBSCRIBER("GB", "Other Subscriber",false, "Subs"),
    PAY_TO_PROVIDER( "87", "Pay to Provider",true, "Pay to Provider"),
    BILLING_PROVIDER("85", "Billing Provider",true, "Bill"),
    RENDERING("82", "Rendering Provider",true, "Rend"),
    SUPERVISING("DQ", "Supervising Provider",true, "Super"),
    PURCHASE_SERVICE("QB", "Purchased Service Provider",true, "Purch. Serv"),
    ORDERING("DK", "Ordering Provider",true, "Ord"),
    REFERRING("DN", "Referring Provider",true, "Ref"),
    PRIMARY_CARE("P3", "Primary Care Referring Provider", true, "PCP Ref"),
    SERVICE_FACILITY("77","Service Facility",true, "Fac"),
    SERVICE_PROVIDER("SJ","Service Provider",true, "Svc Provider"),

    FACILITY("FA", "Facility",true,"Fac"),

    CLINIC("G3", "Clinic",true,"Clinic"),

    /**
     * Shares code QB with PURCHASE_SERVICE, which is declared earlier, so fromEdi("QB") always
     * yields PURCHASE_SERVICE and never this constant.
     */
    PURCHASED("QB", "Purchased Care Provider",true,"Purch. Care"), // Same as Purchase Service
    ATTENDING( "71", "Attending Provider",true,"Att"),
    OPERATING("72","Operating Provider",true,"Oper"),
    OTHER_PHYSICIAN("73", "Other Physician",true,"Other"),
    /**
     * ZZ is also the code of NONE; because this constant comes first, fromEdi("ZZ") returns
     * OTHER_OPERATING, so NONE is reached only by direct reference.
     */
    OTHER_OPERATING("ZZ", "Other Operating Provider",true,"Oth"),
    ASSISTANT_SURGEON("DD", "Assistant Surgeon Provider",true,"Surg"),


    PICKUP_ADDRESS("PW", "Pickup Address",true,"Pickup Addr"),
    DROP_OFF_LOCATION("45","Drop-off Location",true,"Drop-off"),
    ADMITTING_PHYSICIAN("D0", "Admitting Physician",true,"Admitting"),
    ADMITTING_SERVICES("AAJ", "Admitting Services",true,"Admitting"),

    CROSSOVER_CARRIER("TT", "Crossover Carrier",false,"Crossover"),

    PROVIDER("1P", "Provider",true,"Provider"),

    UTILIZATION_MANAGEMENT_ORGANIZATION("X3","Utilization Management Organization", false, "Utilization Management Organization"),
    EMPLOYEE_NAME("EY","Employee Name",false, "Employee Name"),
    CLEARINGHOUSE("AY", "Clearinghouse",false, "Clearinghouse"),
    PATIENT_FACILITY("P0","Patient Facility",true, "Patient Facility"),
    PREPARER("P1","Preparer",false, "Preparer"),
    PRIMARY_INSURED("P2", "Primary Insured",false, "Primary Insured"),
    PRIOR_INSURANCE_CARRIER("P4", "Prior Insurance Carrier",false, "Prior Insurance Carrier"),

    PRIOR_INCORRECT_INSURED("70", "Prior Incorrect Insured",false, "Prior Incorrect Insured"),
    EDUCATIONAL_INSTITUTION("M8", "Educational Institution",false, "Educational Institution"),
    PLAN_SPONSOR("P5", "Plan Sponsor",false, "Plan Sponsor"),
    INSURER("IN","Insurer",false, "Insurer"),
    IN_PATIENT_PHARMACY("IQ", "In-patient Pharmacy",true, "In-patient Pharmacy"),
    SELF_INSURED("IR", "Self Insured",true, "Self Insured"),
    MAILING_ADDRESS("31","Mailing Address",false, "Mailing Address"),
    EMPLOYER("36","Employer",false, "Employer"),
    GROUP("GW", "Group",false, "Group"),
    PARTICIPANT("75","Participant",false, "Participant"),


    TPA("TV","Third Party Administrator",false, "TPA"),
    BROKER_OR_SALES_OFFICE("BO","Broker or Sales Office",false,null),


    LABORATORY("1X","Laboratory",true, "Laboratory"),
    OB_GYN_FACILITY("3D", "OB&GYN Facility",true, "OB&GYN Facility"),
    HOSPITAL("80","Hospital",true, "Hospital"),
    OPTOMETRIST("OD", "Optometrist",true,"Participant"),
    PHARMACY("QA", "Pharmacy",true, "Pharmacy"),
    DENTIST("QN", "Dentist",true,"Dentist"),
    MANAGED_CARE("Y2", "Managed Care Organization",true,"Managed Care Organization"),



    // No description given: desc() derives one from the enum name
    CUSTODIAL_PARENT("S3", null,false, null),
    CASE_MANAGER("6Y", null,false, null),
    KEY_PERSON("9K", null,false, null),
    RESPONSIBLE_ENTITY("E1", null,false, null),
    EXECUTOR_OF_ESTATE("EI", null,false, null),
    EX_SPOUSE("EXS", null,false, null),
    GUARDIAN("GD", null,false, null),
    POWER_OF_ATTORNEY("J6", null,false, null),
    LEGAL_REPRESENTATIVE("LR", null,false, null),
    RESPONSIBLE_PARTY("QD", null,false, null),
    PARENT("S1", null,false, null),
    SIGNIFICANT_OTHER("TZ", null,false, null),
    SPOUSE("X4", null,false, null),

    SHIP_TO("ST","Ship To",false,"Ship To"),
    SHIP_SF("SF","Ship From",false,"Ship From"),
    REMIT_TO("RI","Remit To",false,"Remit To"),

    /**
     * Constants declared with a null short label make veryShortDesc() return the description
     * instead; BROKER, for example, gives "Broker".
     */
    BROKER("BR","Broker",false,null),
    BILL_AND_SHIP_TO("BS","Bill and Ship To",false,null),
    BILL_TO_PARTY("BT","Bill To Party",false,null),
    MESSAGE_FROM("FR","Message From",false,null),
    SELLING_PARTY("SE","Selling Party",false,null),
    SHIPPER("SH","Shipper",false,null),
    BUYING_PARTY("BY","Buying Party",false,null),
    INFORMATION_SOURCE("ACV","Information Source",false,null),

    NONE("ZZ", "None",false,null);














    /**
     * Exposed through Lombok's fluent getters as ediValue() and isProvider(); desc and
     * veryShortDesc have hand-written accessors, which Lombok leaves in place.
     */
    private final String ediValue;
    private final String desc;
    private final boolean isProvider;

    private final String veryShortDesc;

    /**
     * One qualifier object, created once for the whole enum, used as the subtype of every
     * CodeEntity built by toCodeEntity.
     */
    private static final EdiQualifier SUBTYPE_FOR_CODE_ENT =
            new X12CodeTypeEnt(PrimaryCodeType.X12_ENTITY_IDENTIFIER_CODE.name() ,
                    "X12 Entity Identifier Code");

    EntityRole(String ediValue, String desc,boolean isProvider, String veryShortDesc){
        this.ediValue = ediValue;
        this.desc = desc;
        this.isProvider= isProvider;
        this.veryShortDesc = veryShortDesc;
    }

    /**
     * Compares case-insensitively against each constant's code in declaration order and returns
     * the first hit, so "pe" gives PAYEE. An unknown or null code is logged at debug level and
     * returns null, which callers must handle.
     */
    public static EntityRole fromEdi(String ediCode){
        for(EntityRole v: values())
            if(StringUtils.equalsIgnoreCase(ediCode,v.ediValue))
                return v;

        log.debug("Unknown Entity Role type; EDI code: {}",ediCode);
        return null;
    }

    /**
     * Identity test against the given roles: PAYER.oneOf(PAYEE, PAYER) is true, and a call with no
     * arguments returns false.
     */
    public boolean oneOf(EntityRole ... roles){
        for(EntityRole role: roles)
            if(role==this)
                return true;
        return false;
    }

    @Override public CodeEntity toCodeEntity(){
        CodeEntity codeEnt = new CodeEntity(PrimaryCodeType.X12_ENTITY_IDENTIFIER_CODE,SUBTYPE_FOR_CODE_ENT,ediValue);
        codeEnt.desc(desc());
        // Passes the field, not veryShortDesc(), so constants declared with a null short label
        // give null here rather than the description fallback.
        codeEnt.shortDesc(veryShortDesc);
        codeEnt.enumName(this.name());
        return codeEnt;
    }

    @Override
    public String desc(){
        // Uses the declared description when present; for constants declared with null, such as
        // SPOUSE, the text comes from WordStringUtils based on the constant itself.
        if(desc !=null)
            return desc;
        return WordStringUtils.enumNameToDesc(this);
    }

    /**
     * Falls back to desc(), which may itself fall back further. BROKER_OR_SALES_OFFICE yields
     * "Broker or Sales Office", and GUARDIAN yields whatever desc() derives.
     */
    public String veryShortDesc(){
     if(veryShortDesc==null)
         return desc();
     else
         return veryShortDesc;
    }

    /**
     * Returns the same segment id, NM1, for every constant, since all these roles are qualifiers
     * of that segment.
     */
    @Override public String ediEltId(){
        return "NM1";
    }
}
