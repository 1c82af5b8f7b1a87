/*
 * Collects the medical codes belonging to an HI segment. Population only stores the segment, and
 * codes arrive afterwards through addCodeEntityForSeg, which keeps only codes whose subtype is a
 * medical code. The subtype of the first kept code decides type() and, through it, the description
 * returned by codeTypeDescription.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * HI segment
 */
@ToString @Getter
@Accessors(fluent = true)
public class HiCode implements EdiEntity {
    public static final int HOW_MANY_CODES_IN_GRID = 2;

    @ToString.Exclude
    @Getter(onMethod_ = @JsonIgnore)
    private @JsonIgnore EdiSeg seg;

    private final List<CodeEntity> codeEntities;
    
    public HiCode() {
        codeEntities = new ArrayList<>();
    }
    
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        this.seg = seg;
    }

    public EdiQualifier type() {
        if (codeEntities.isEmpty())
            return null;
        // With an empty list this returns null, and since null fails every instanceof test,
        // codeTypeDescription then returns "Medical Information Codes".
        return codeEntities.get(0).subType();
    }

    public String codeTypeDescription () {
        if(this.type() instanceof ProcType) {
            return "Medical Procedure Codes";
        }else if(this.type() instanceof DiagType) {
            return "Diagnosis Codes";
        }else if(this.type() instanceof UbCodeType){
            // UbCodeType supplies its own description rather than a fixed label.
            return this.type().desc();
        }else {
            return "Medical Information Codes";
        }
    }

    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        // Codes whose subtype is not a medical code are dropped here, so they never influence
        // type().
        if (codeEntity.subType().isMedicalCode())
            codeEntities.add(codeEntity);
    }
}
