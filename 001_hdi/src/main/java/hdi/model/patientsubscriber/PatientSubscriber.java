package hdi.model.patientsubscriber;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.InpatientAdjudication;
import hdi.model.payment.InsurancePlanType;
import hdi.model.payment.OutpatientAdjudication;
import hdi.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * The subscriber (SBR, loop 2000B), the patient (PAT, loop 2000C) or an other subscriber (SBR,
 * loop 2320) of a claim. The person comes from the name loop (2010BA, 2010CA, 2330A) and the payer
 * from 2010BB or 2330B; an other subscriber also holds its payer's claim-level adjudication (2320
 * AMT, CAS, MIA, MOA) and the payer's numbers (2330B REF).
 */
@Accessors(fluent = true)
@Getter(onMethod_ = @JsonIgnore)
@ToString(callSuper = true)
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(seg = {"SBR", "PAT"}, loop = {"2000B", "2000C", "2320"})
public class PatientSubscriber extends OtherSubscriber {
	// A single static mapper is shared by every instance.
	private static final EdiObjectMapper<PatientSubscriber> mapper = new EdiObjectMapper<>();

	// Loops starting with this prefix take the other-subscriber path in populateFromSeg.
	private static final String OTHER_SUBSCRIBER_LOOP = "2320";

	@Setter
	@EdiElt.Exclude
	@Prop(edi = "NM1", objType = ObjType.PERSON_WITH_DEMOGRAPHIC, desc = "The subscriber, patient or other subscriber")
	private OrgOrPerson person;

	@EdiElt(pos = 1, seg = "SBR")
	private PayerRespSequenceType payerResponsibilitySequence;

	// SBR02 for a subscriber, PAT01 for a patient
	@EdiElt(pos = 2, seg = "SBR")
	@Prop(edi = {"SBR02", "PAT01"}, desc = "Relationship of the person to the subscriber")
	private RelationshipType relationshipType;

	@EdiElt(pos = 3, seg = "SBR")
	private String groupOrPolicyNumber;

	@EdiElt(pos = 4, seg = "SBR")
	private String groupName;

	@EdiElt(pos = 5, seg = "SBR")
	private String insuranceTypeCode;

	// Set only through the SBR09 setter, so insurancePlanType always follows it.
	@EdiElt.Exclude
	@Prop(edi = "SBR09")
	private String claimFilingIndicatorCode;

	// set with claimFilingIndicatorCode
	@EdiElt.Exclude
	@Prop(edi = "SBR09", ignoreForEdiGen = true,
			desc = "Claim filing indicator code translated to a string constant (enum), such as PPO, HMO")
	private InsurancePlanType insurancePlanType;

	@EdiElt(pos = 6, seg = "PAT")
	private LocalDate deathDate;

	// in pounds (PAT07 "01")
	@EdiElt(pos = 8, seg = "PAT")
	private BigDecimal weight;

	@EdiElt(pos = 9, seg = "PAT")
	private String pregnancyIndicator;

	@EdiElt.Exclude
	@Prop(edi = "MIA", objType = ObjType.INPATIENT_ADJUDICATION)
	private InpatientAdjudication inpatientAdjudication;

	@EdiElt.Exclude
	@Prop(edi = "MOA", objType = ObjType.OUTPATIENT_ADJUDICATION)
	private OutpatientAdjudication outpatientAdjudication;

	// True for every SBR, in 2000B and in 2320 alike, and false for a PAT.
	@JsonIgnore
	@EdiElt.Exclude
	private boolean isSubscriber;

	// The opening segment's key info, which scopes the later segments. It is neither persisted nor
	// serialized.
	@EdiElt.Exclude
	@Transient
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	@ToString.Exclude
	private EdiSeg seg;

	// Set only through the loop(String) override, and read to choose how later segments are taken.
	@EdiElt.Exclude
	@Transient
	@JsonIgnore
	private String loop;


	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		mapper.populate(this, seg);
		// A PAT sets this false, so a patient never takes the subscriber path.
		isSubscriber = seg.isInType(SegmentType.SBR);
		// populateFromSeg tells this entity's segments apart by their relation to this one
		this.seg = EdiSeg.cloneKeySegInfo(seg);
	}

	/**
	 * A PAT beside or under the 2000B SBR describes the subscriber as the patient, so it fills
	 * this subscriber instead of starting a patient.
	 */
	@Override
	public boolean populateFromSegMaster(EdiSeg seg, EdiParsingResults results) {
		// Only a subscriber merges a PAT, and only one in the same loop that it parents or sits
		// beside. Returning false leaves the PAT to start a patient.
		if (isSubscriber && seg.isInType(SegmentType.PAT) && this.seg.isSameLoopOf(seg)
				&& this.seg.isParentOrSiblingOf(seg)) {
			mapper.populate(this, seg);
			return true;
		}
		return false;
	}

	@Override
	public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
		// A null loop fails the prefix test, so it is handled as a name loop.
		if (StringUtils.startsWith(loop, OTHER_SUBSCRIBER_LOOP)) {
			populateFromOtherSubscriberSeg(seg, seg.entity());
		} else {
			populateFromNameSeg(seg, seg.entity());
		}
	}

	/**
	 * A subscriber takes the 2010BA person and 2010BB payer, a patient the 2010CA person. The name
	 * loops may sit under the SBR/PAT or beside it under the HL, so both are related; the first
	 * name of each kind wins.
	 */
	private void populateFromNameSeg(EdiSeg seg, EdiEntity ent) {
		// A prefix, so a subscriber matches both 2010BA and 2010BB.
		String nameLoop = isSubscriber ? "2010B" : "2010C";
		// The parent check catches name loops that sit beside the SBR or PAT under the HL.
		boolean isRelated = this.seg.isAncestorOf(seg)
				|| (this.seg.parentSeg() != null && this.seg.parentSeg().isAncestorOf(seg));
		if (!isRelated || !StringUtils.startsWith(seg.loop(), nameLoop)) {
			return;
		}
		if (ent instanceof OrgOrPerson party) {
			if (party.entityRole() == EntityRole.PAYER) {
				// Only the first payer is kept, and later ones are ignored.
				if (payer() == null) payer(party);
			} else if (person == null) {
				person = party;
			}
		} else if (seg.isInType(SegmentType.REF)) {
			// e.g. the property and casualty claim number
			mapper.populate(this, seg);
		}
	}

	/**
	 * Several 2320 loops of a claim are open at once, so only segments below this SBR count.
	 */
	private void populateFromOtherSubscriberSeg(EdiSeg seg, EdiEntity ent) {
		// Only descendants count, not segments beside this SBR, because those may belong to
		// another open 2320.
		if (!this.seg.isAncestorOf(seg)) {
			return;
		}
		if (ent instanceof OrgOrPerson party) {
			if (party.entityRole() == EntityRole.PAYER) {
				// A later payer or subscriber overwrites the earlier one. Parties with other roles
				// are ignored.
				payer(party);
			} else if (party.entityRole() == EntityRole.INSURED_SUBSCRIBER) {
				person = party;
			}
		} else if (ent instanceof GroupedAdjustments groupedAdjs) {
			// Adjustments from every CAS are appended in parse order.
			adjustments(CollectionUtils.addAllWithInit(adjustments(), groupedAdjs.adjustments()));
		} else if (ent instanceof InpatientAdjudication mia) {
			inpatientAdjudication = mia;
		} else if (ent instanceof OutpatientAdjudication moa) {
			outpatientAdjudication = moa;
		} else if (seg.isInType(SegmentType.AMT, SegmentType.REF)) {
			// the payer's amounts (2320 AMT) and numbers (2330B REF) fill the inherited fields
			// by element name
			mapper.populate(this, seg);
		}
	}

	@EdiElt(pos = 9, seg = "SBR")
	public void claimFilingIndicatorCode(String claimFilingIndicatorCode) {
		this.claimFilingIndicatorCode = claimFilingIndicatorCode;
		insurancePlanType = InsurancePlanType.fromEdi(claimFilingIndicatorCode);
	}

	/**
	 * PAT01 holds the code that SBR02 holds for a subscriber.
	 */
	@EdiElt(pos = 1, seg = "PAT")
	public void patientRelationshipCode(String code) {
		// Only the derived type is stored. The raw PAT01 code is not kept.
		relationshipType = RelationshipType.fromEdi(code);
	}

	// Only the person and the payer are prepared, and missing ones are skipped.
	public void prepForPersistence() {
		if (person != null) person.prepForPersistence();
		if (payer() != null) payer().prepForPersistence();
	}

	@Override
	public void loop(String loop) {
		// The loop is stored here only, and populateFromSeg reads it to pick a path.
		this.loop = loop;
	}
}
