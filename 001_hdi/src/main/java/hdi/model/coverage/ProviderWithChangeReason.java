/*
 * Provider entity that also keeps a change reason. Segments in the same loop as its own segment
 * are routed by their parsed entity type to the change reason, contacts or address; all other
 * segments go to OrgOrPerson.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.OrgOrPerson;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ProviderWithChangeReason extends OrgOrPerson {

  private ChangeReason changeReason;

  @Override
  public void populateFromSeg(final EdiSeg seg, EdiParsingResults ediParsingResults) {

    final EdiEntity segEnt = seg.entity();

    // segments in the same loop as this provider
    if (this.seg.isSiblingOf(seg)) {

      // A later ChangeReason sibling overwrites an earlier one.
      if (segEnt instanceof ChangeReason changeReasonSegEnt) {
        changeReason = changeReasonSegEnt;
      }

      else if (segEnt instanceof ContactInfo contactInfo) {
        populateContacts(contactInfo);
      }
      else if (segEnt instanceof Address address) {
        populateAddress(address);
      }
      else {
        super.populateFromSeg(seg, ediParsingResults);
      }

    } else {
      // Non-sibling segments are never inspected here, even if their entity is a ChangeReason.
      super.populateFromSeg(seg, ediParsingResults);
    }
  }

}
