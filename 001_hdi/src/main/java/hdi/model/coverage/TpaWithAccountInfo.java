/*
 * Entity for loops 1000C and 1100C that adds two account numbers, taken from elements 1 and 6 of
 * an ACT child segment; other segments are handled by OrgOrPerson.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.model.orgperson.OrgOrPerson;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "1000C, 1100C")
public class TpaWithAccountInfo extends OrgOrPerson {

  // ACT01
  @Prop(edi = "ACT01")
  private String accountNumber;

  // ACT06
  @Prop(edi = "ACT06")
  private String accountNumber2;

  @Override
  public void populateFromSeg(final EdiSeg seg, EdiParsingResults ediParsingResults) {

    // Only an ACT directly under this entity's segment is read, and a second one overwrites both
    // numbers.
    if (this.seg.isParentOf(seg) && (SegmentType.ACT == seg.type())) {
      this.accountNumber = seg.eltStringValByPosition(1);
      this.accountNumber2 = seg.eltStringValByPosition(6);
    } else {
      super.populateFromSeg(seg, ediParsingResults);
    }
  }

}
