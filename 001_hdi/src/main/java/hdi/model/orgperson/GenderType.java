/*
 * Maps gender codes to three constants, each holding an X12 letter code and an NCPDP digit code.
 * ediValue() returns the letter code, while fromEdi reads either form.
 */
package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@Slf4j
public enum GenderType implements EdiQualifier {
    MALE("M","1","Male"),
    FEMALE("F","2","Female"),
    UNKNOWN("U","0","Unknown");

    private final String code;
    private final String ncpdpCode;
    private final String desc;


    @Override
    public String ediValue() {
        return code;
    }

    // Accepts either the X12 or the NCPDP code
    public static GenderType fromEdi(String ediCode){
        // Matching is case-insensitive, so "f" and "2" both give FEMALE. A null or unknown value
        // logs a warning and returns null; it is not turned into UNKNOWN, which matches only "U"
        // or "0".
        for(GenderType v: values())
            if(StringUtils.equalsAnyIgnoreCase(ediCode,v.code,v.ncpdpCode))
                return v;
        log.warn("Unable to convert gender {}",ediCode);
        return null;
    }

    GenderType(String code,String ncpdpCode, String desc ){
        this.code=code;
        this.ncpdpCode=ncpdpCode;
        this.desc=desc;
    }
}
