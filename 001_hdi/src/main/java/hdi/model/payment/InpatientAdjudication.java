/*
 * Models the MIA segment of a remittance, the inpatient adjudication details for a claim. Typed
 * fields are tied to MIA element positions through @EdiElt, with element 1 the only one marked
 * required. populateFromSegInitial runs the base class population first and then collects remark
 * codes by hand from element 5 and elements 20 to 23. Each remark code is added both to this
 * object's remarks list and to the shared parsing results. Callers should read remarks through
 * remarks(), which never returns null.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.CarcRarcType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Contains Remittance Advice Remark Codes at the claim level and/or
 * Medicare or Medicaid-specific amounts for inpatient institutional claims
 */
@Getter
@ToString
@EqualsAndHashCode
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(seg="MIA",desc="Contains Remittance Advice Remark Codes at the claim level and/or Medicare or Medicaid-specific amounts for inpatient institutional claims")
public class InpatientAdjudication extends BaseEdiEntity {

   /**
    * Positions 5 and 20 to 23 have no field here because populateFromSegInitial reads them as
    * remark codes.
    */
   @EdiElt(pos = 1, seg = "MIA",isRequired = true)
   private Integer coveredDaysOrVisitsCount;

   @EdiElt(pos = 2,seg = "MIA")
   private BigDecimal ppsOperatingOutlierAmount;

   @EdiElt(pos = 3,seg = "MIA")
   private Integer lifetimePsychiatricDaysCount;

   @EdiElt(pos = 4,seg = "MIA")
   private BigDecimal drgAmount;

   @EdiElt(pos = 6,seg = "MIA")
   private BigDecimal disproportionateShareAmount;

   @EdiElt(pos = 7, seg = "MIA")
   private BigDecimal mspPassThroughAmount;

   @EdiElt(pos = 8, seg = "MIA")
   private BigDecimal ppsCapitalAmount;

   @EdiElt(pos = 9, seg = "MIA")
   private BigDecimal ppsCapitalFspDrgAmount; //Federal Specific DRG

   @EdiElt(pos = 10, seg = "MIA")
   private BigDecimal ppsCapitalHspDrgAmount; //Hospital Specific DRG

   @EdiElt(pos = 11, seg = "MIA")
   private BigDecimal ppsCapitalDshDrgAmount; //Disproportionate Share DRG

   @EdiElt(pos = 12, seg = "MIA")
   private BigDecimal oldCapitalAmount;

   @EdiElt(pos = 13,seg = "MIA")
   private BigDecimal ppsCapitalImeAmount; //Indirect Medical Education

   @EdiElt(pos = 14, seg = "MIA")
   private BigDecimal ppsOperatingHospitalSpecificDrgAmount;

   @EdiElt(pos = 15, seg = "MIA")
   private Integer costReportDayCount;

   @EdiElt(pos = 16, seg = "MIA")
   private BigDecimal ppsOperatingFederalSpecificDrgAmount;

   @EdiElt(pos = 17,seg = "MIA")
   private BigDecimal ppsCapitalOutlierAmount;

   @EdiElt(pos = 18,seg = "MIA")
   private BigDecimal indirectTeachingAmount;

   @EdiElt(pos = 19,seg = "MIA")
   private BigDecimal nonPayableProfessionalComponentAmount;

   @EdiElt( pos = 24,seg = "MIA")
   private BigDecimal ppsCapitalExceptionAmount;

   /**
    * Stays null until the first remark code is found, so equality and toString treat "no remarks"
    * as null rather than as an empty list.
    */
   @Prop(desc = "Remark codes",edi = "MIA3",codeLookupQuery = "type=carc_rarc&search=cat:rarc", objType = ObjType.CODE)
   private List<CodeEntity> remarks;

   @Override
   public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
      // The base population has to run before the remark codes are collected.
      super.populateFromSegInitial(seg, results);

      // Element 5 is read before 20 to 23, so the list keeps segment order. For example, codes
      // present at 5 and 21 give a list of [pos5, pos21].
      Elt remarkCode = seg.eltByPosition(5);
      addRemarkCode(results, remarkCode);

      final int startPos = 20; var lastPos =23; //20 to 23 are Remark Codes of RARC
      // The upper bound is inclusive, so the loop reads four positions: 20, 21, 22 and 23.
      for (int pos = startPos; pos <=lastPos;pos++) {
         remarkCode = seg.eltByPosition(pos);
         addRemarkCode(results, remarkCode);
      }
   }//end of method populateFromSegInitial

   private void addRemarkCode(EdiParsingResults results, Elt remarkCode) {
      // A null element means the position is absent from the segment, and it adds nothing.
      if(remarkCode != null) {
         if (remarks == null)
            remarks = new ArrayList<>();
         // Every code is typed as a RARC, whichever position it came from.
         CodeEntity remark = new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.RARC, remarkCode.stringVal());
         remarks.add(remark);
         // The same CodeEntity instance is held both here and in the results, so a change to one
         // shows in the other.
         results.addCodeEntity(remark);
      }
   }//end of method addRemarkCode

   public List<CodeEntity> remarks() {
      // Returns the live list when codes exist, and an immutable empty list otherwise, so callers
      // must not add to the result.
      return remarks == null ? List.of() : remarks;
   }//end of method remarks
}//end of InpatientAdjudication class
