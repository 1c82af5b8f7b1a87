/*
 * Builds a reporting category from its segment and its child segments. The name comes from N1
 * through the annotation, while populateFromChildSeg copies dates from a DateTimePeriod child and
 * the identifier fields from a Reference child. Lombok generates fluent getters, equality and
 * toString.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiSeg;
import hdi.model.DateTimePeriod;
import hdi.model.Reference;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ReferenceType;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reporting Category: metadata of a plan or policy, made of its name,
 * identifier and effective dates.
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ReportingCategory extends BaseEdiEntity {

  // N1 02 Name
  @EdiElt(seg = "N1", pos = 2)
  private String name;


  // REF01 qualifier code
  @Prop(edi = "REF01")
  private String identifierQualifierCode;


  /**
   * Reads the same REF01 element as identifierQualifierCode, but typed as a ReferenceType.
   */
  @Prop(edi = "REF01")
  private ReferenceType identifierType;


  // REF02
  @Prop(edi = "REF02")
  private String identifier;


  // effective date
  @Prop(dateType = DateType.EFFECTIVE,
    desc = "Effective date")
  private LocalDate date;


  // DTP03 Date Time Period
  @Prop(edi = "DTP03",
    isDerived = true,
    desc = "End date")
  private LocalDate dateTo;

  @Override
  protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
    // A later date child overwrites both dates, including dateTo even when that child has none.
    if (segEnt instanceof DateTimePeriod dt) {
      date = dt.date();
      dateTo = dt.dateTo();
    }
    // All three identifier fields come from one Reference, so they always describe the same REF; a
    // second one replaces all three.
    if (segEnt instanceof Reference reference) {
      identifier = reference.identification();
      identifierQualifierCode = reference.qualifierCode();
      identifierType = reference.type();
    }
  }
}
