/*
 * Builds a member from the segments of its loop, one populateFromSeg call per segment. Only
 * segments that are children of this member's own segment are examined for EC, ICM, HLH, DMG and
 * language info; everything else goes to OrgOrPerson. ICM, HLH and DMG go through a shared
 * annotation mapper, then numbers are normalized or the ethnicity composite is read by hand.
 * prepForCsv later fills gaps before CSV output.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.csv.CsvUtils;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.model.orgperson.OrgOrPerson;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2100A", seg = "NM1")
public class Member extends OrgOrPerson {

  /**
   * Static and shared by every instance, used for the ICM, HLH and DMG branches.
   */
  private static final EdiObjectMapper<Member> mapper = new EdiObjectMapper<>();

  // DMG
  @EdiElt(seg = "DMG", pos = 4)
  private String maritalStatusCode;

  // DMG
  // ethnic group code DMG05
  @Prop(edi = "DMG05")
  private String ethnicityCode;

  // DMG
  @EdiElt(seg = "DMG", pos = 6)
  private String citizenshipCode;

  // EC
  // Employment Class qualifiers: EC01 EC02 EC03
  @Prop(
    edi = "EC01,EC02,EC03",
    objType = ObjType.STRING)
  private List<String> employmentClassCodes;

  // ICM
  // Income Information
  // ICM01
  @EdiElt(pos = 1, seg = "ICM")
  private String wageFrequencyCode;

  // ICM02
  @EdiElt(pos = 2, seg = "ICM")
  private BigDecimal wageAmount;

  // ICM03
  @EdiElt(pos = 3, seg = "ICM")
  private BigDecimal workHoursCount;

  // ICM04
  @EdiElt(pos = 4, seg = "ICM")
  private String employerLocationIdentificationCode;

  // ICM05
  @EdiElt(pos = 5, seg = "ICM")
  private String salaryGradeCode;

  // HLH
  // HLH01 Coded Value
  @EdiElt(pos = 1, seg = "HLH")
  private String healthRelatedCode;

  // HLH02 Approximate Height
  @EdiElt(pos = 2, seg = "HLH")
  private BigDecimal height;

  // HLH03 Approximate Weight
  @EdiElt(pos = 3, seg = "HLH")
  private BigDecimal weight;

  // LUI
  private LanguageInfo languageInfo;

  /**
   * Every branch first requires this.seg to be the parent of seg, so the same segment types under
   * another parent fall through to OrgOrPerson.
   */
  @Override
  public void populateFromSeg(final EdiSeg seg, EdiParsingResults ediParsingResults) {
    // EC
    if (this.seg.isParentOf(seg) && seg.type() == SegmentType.EC) {
      // Created lazily, so a member without EC segments keeps a null list; repeated EC segments
      // append to the same list.
      if (employmentClassCodes == null) {
        employmentClassCodes = new ArrayList<>();
      }
      final List<Elt> elts = seg.eltSet().elts();
      for (final Elt elt : elts) {
        // EC01 EC02 EC03
        if (elt.position() <= 3) {
          employmentClassCodes.add(elt.stringVal());
        }
      }
    }


    // ICM
    else if (this.seg.isParentOf(seg) && seg.type() == SegmentType.ICM) {
      mapper.populate(this, seg);
      // Runs after populate because the mapper sets the raw value; the wage amount is left as
      // mapped.
      workHoursCount = NumbersUtils.removeTrailingZerosUpToDecimal(workHoursCount);
    }

    // HLH
    else if (this.seg.isParentOf(seg) && seg.type() == SegmentType.HLH) {
      mapper.populate(this, seg);
      weight = NumbersUtils.removeTrailingZerosUpToDecimal(weight);
      // Both values are normalized after mapping, the same way as work hours.
      height = NumbersUtils.removeTrailingZerosUpToDecimal(height);
    }

    // ethnicity such as NA can appear in DMG05
    else if (this.seg.isParentOf(seg) && seg.type() == SegmentType.DMG) {
      // Fills the @EdiElt fields at DMG04 and DMG06; DMG05 is a composite and is read by hand
      // below.
      mapper.populate(this, seg);
      final Elt ethnicityElt =   seg.eltByPosition(5);
      // With no DMG05 or no components in it, ethnicityCode keeps its prior value.
      if ((ethnicityElt != null) && (ethnicityElt.eltSet() != null)) {

        final EltSet ethnicityElts = ethnicityElt.eltSet();

        // there are options like:
        // DMG*D8*19671224*F*NA:2186-5*Y
        // but can also be:
        // DMG*D8*19200101*F::H6P^^^^2186-5*Y
        Elt codeElt = ethnicityElts.eltByPosition(1);
        if ((codeElt != null) && StringUtils.isNotBlank(codeElt.stringVal())) {
          ethnicityCode = codeElt.stringVal();
        } else {
          // Fallback used only when component 1 is absent or blank; if component 3 is blank too,
          // nothing is set.
          codeElt = ethnicityElts.eltByPosition(3);
          if ((codeElt != null) && StringUtils.isNotBlank(codeElt.stringVal())) {
            ethnicityCode = codeElt.stringVal();
          }
        }
      }
    }

    // e.g.
    // LUI*LA**FRE*DR1
    else if (this.seg.isParentOf(seg) && (seg.entity() instanceof LanguageInfo langInfo)) {
      languageInfo = langInfo;
    }

    else {
      // Includes non-child segments and child segments of any other type.
      super.populateFromSeg(seg, ediParsingResults);
    }
  }

  /**
   * Package-private; afterwards languageInfo is never null, so its getters can be read without a
   * check.
   */
  void prepForCsv() {
    MemberCoverage.prepOrgOrPersonWithAddressAndContacts(this);
    // The field is replaced by whatever CsvUtils.prepList returns.
    employmentClassCodes = CsvUtils.prepList(employmentClassCodes, null);

    if (languageInfo == null) {
      languageInfo = new LanguageInfo();
    }
  }


}
