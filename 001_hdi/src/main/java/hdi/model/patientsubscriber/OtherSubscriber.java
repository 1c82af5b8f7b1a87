/*
 * Holds a claim's other-subscriber data: amounts the other payer paid or left uncovered, the other
 * payer's reference numbers, the payer party and the providers, and adjustments. Lombok generates
 * getters that Jackson ignores, while Jackson reads the fields directly; only adjustments and
 * payer get setters.
 */
package hdi.model.patientsubscriber;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.TransactionType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Fluent accessors take the field name with no prefix, so the getter is payerPaidAmount(), not
 * getPayerPaidAmount().
 */
@Accessors(fluent = true)
@Getter(onMethod_ = @JsonIgnore)
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OtherSubscriber implements EdiEntity {
	@Setter
	@EdiElt.Exclude
	private List<Adjustment> adjustments;
	private BigDecimal payerPaidAmount;
	private BigDecimal nonCoveredAmount;
	private BigDecimal remainingPatientLiabilityAmount;
	/**
	 * These three reference numbers are left out of toString output.
	 */
	@ToString.Exclude
	@EdiElt("other_payer_prior_authorization_number")
	private String payerPriorAuthorizationNumber;
	@ToString.Exclude
	@EdiElt("other_payer_referral_number")
	private String payerReferralNumber;
	@ToString.Exclude
	@EdiElt("other_payer_predetermination_identifier")
	private String payerPredeterminationOfBenefitsIdentifier;
	@EdiElt("other_payer_claim_control_number")
	private String payerClaimControlNumber;
	private String propertyCasualtyClaimNumber;
	/**
	 * The payer is tied to the NM1 segment with the PAYER role as a party, for professional,
	 * institutional and dental transactions.
	 */
	@Setter
	@EdiElt.Exclude
	@Prop(edi = "NM1", entityRole = EntityRole.PAYER, objType = ObjType.PARTY, tran = {TransactionType.PROF,
			TransactionType.INST, TransactionType.DENTAL})
	private OrgOrPerson payer;
	/**
	 * Like adjustments and payer, this field is excluded from EdiElt mapping, and it has no
	 * setter.
	 */
	@EdiElt.Exclude
	private List<OrgOrPerson> providers;
}
