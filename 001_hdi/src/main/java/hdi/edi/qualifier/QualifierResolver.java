/*
 * Turns a raw element value into a qualifier object, choosing a code table from the element name
 * and, for a few names, the segment type. resolveEnums picks the table, and enumFromEdiCode runs
 * that table's fromEdi lookup, falling back to a raw EdiQualifierEnt when the code is unknown.
 */
package hdi.edi.qualifier;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.model.claim.ambulance.AmbulanceConditionCode;
import hdi.model.claim.ambulance.AmbulanceTransportReason;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.enumtype.DateFormatType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.TransactionSetType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.EntityType;
import hdi.model.orgperson.GenderType;
import hdi.model.orgperson.ProviderType;
import hdi.model.patientsubscriber.PayerRespSequenceType;
import hdi.model.patientsubscriber.RelationshipType;
import hdi.model.payment.AccountNumberQualifier;
import hdi.model.payment.AdjustmentGroup;
import hdi.model.payment.DfiQualifier;
import hdi.model.payment.PaymentMethodType;
import hdi.model.payment.TransactionHandlingType;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/*
 * Resolves qualifier enums from raw element values, based on the element name.
 */
public class QualifierResolver {
  /**
   * Returns null for non-String values, for names that match no rule, and when the generic
   * qualifier branch finds no table holding the code.
   */
  public EdiQualifier resolveEnums(EdiSeg seg, String name, Object rawVal) {
    if (!(rawVal instanceof String)) {
      return null;
    }
    // Stripping lets codes padded with spaces still match, and the fallback wrapper receives the
    // trimmed code.
    String rawStr = StringUtils.strip(rawVal.toString());
    EdiQualifier q = null;
    // The date format, date qualifier and gender checks are separate ifs outside the chain below
    // and use case-sensitive endsWith; a later match overwrites q, so the chain has the final say
    // when a name fits both.
    if (StringUtils.endsWithAny(name, "date_format", "date_time_period_format", "date_time_period_format_qualifier")) {
      q = enumFromEdiCode(rawStr, DateFormatType::fromEdi);
    }

    if (StringUtils.endsWithAny(name, "date_time_qualifier")) {
      q = enumFromEdiCode(rawStr, DateType::fromEdi);
    }

    if (StringUtils.endsWith(name, "gender_code")) {
      q = enumFromEdiCode(rawStr, GenderType::fromEdi);
    }

    // From here a single if/else chain runs, so only the first matching rule applies and order
    // decides overlaps: a name containing both unit_or_basis_for_measurement and
    // adjustment_group_code resolves to UnitType.
    if (StringUtils.endsWith(name, "individual_relationship_code")) {
      q = enumFromEdiCode(rawStr, RelationshipType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("Identification_Code_Qualifier", name)) {
      q = enumFromEdiCode(rawStr, IdentificationType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("Entity_Type_Qualifier", name)) {
      q = enumFromEdiCode(rawStr, EntityType::fromEdi);
    } else if (StringUtils.equalsAnyIgnoreCase(name, "Entity_Identifier_Code")) {
      q = enumFromEdiCode(rawStr, EntityRole::fromEdi);
    } else if (StringUtils.equalsAnyIgnoreCase(name, "Reference_Identification_Qualifier", "receiver_id_qualifier",
      "reference_id_qualifier")) {
      q = enumFromEdiCode(rawStr, ReferenceType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("payer_responsibility_sequence_number_code", name)) {
      q = enumFromEdiCode(rawStr, PayerRespSequenceType::fromEdi);
    } else if (StringUtils.containsIgnoreCase(name, "unit_or_basis_for_measurement")) {
      q = enumFromEdiCode(rawStr, UnitType::fromEdi);
    } else if (StringUtils.containsIgnoreCase(name, "adjustment_group_code")) {
      q = enumFromEdiCode(rawStr, AdjustmentGroup::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("ambulance_transport_reason_code", name)) {
      q = enumFromEdiCode(rawStr, AmbulanceTransportReason::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("diagnosis_type_code", name)) {
      q = enumFromEdiCode(rawStr, DiagType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("hierarchical_level_code", name)) {
      q = enumFromEdiCode(rawStr, HierarchicalLevelType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("hierarchical_child_code", name)) {
      q = enumFromEdiCode(rawStr, HierarchicalChildType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase("provider_code", name)) {
      q = enumFromEdiCode(rawStr, ProviderType::fromEdi);
    } else if (StringUtils.equalsIgnoreCase(name, "transaction_set_identifier_code")) {
      q = enumFromEdiCode(rawStr, TransactionSetType::fromEdi);
    } else if (StringUtils.equalsAnyIgnoreCase(name, "claim_or_encounter_id", "transaction_type_code")) {
      q = enumFromEdiCode(rawStr, ClaimOrEncounterIdentifierType::fromEdi);
    } else if (seg.isInType(SegmentType.CRC) && StringUtils.containsIgnoreCase(name, "condition_code")) {
      q = enumFromEdiCode(rawStr, AmbulanceConditionCode::fromEdi);
    } else if (seg.isInType(SegmentType.BPR) && StringUtils.equalsIgnoreCase(name, "transaction_handling_code")) {
      q = enumFromEdiCode(rawStr, TransactionHandlingType::fromEdi);
    } else if (seg.isInType(SegmentType.BPR) && StringUtils.startsWithIgnoreCase(name, "dfi_id_number_qualifier")) {
      q = enumFromEdiCode(rawStr, DfiQualifier::fromEdi);
    } else if (StringUtils.startsWithIgnoreCase(name, "acct_number_qualifier")) {
      q = enumFromEdiCode(rawStr, AccountNumberQualifier::fromEdi);
    } else if (StringUtils.startsWithIgnoreCase(name, "payment_method_code")) {
      q = enumFromEdiCode(rawStr, PaymentMethodType::fromEdi);
    } else if (StringUtils.equalsAnyIgnoreCase(name, "qualifier_code", "qualifier", "code_list_qualifier_code",
      "code_list_qualifier", "product_service_id_qualifier") || StringUtils.endsWithIgnoreCase(name,
      "product_or_service_id_qualifier")) {
      q = ProcType.fromEdi(rawStr);
      if (q == null) {
        q = DrugIdentificationType.fromEdi(rawStr);
      }

      if (q == null) {
        q = UbCodeType.fromEdi(rawStr);
      }

      if (q == null) {
        q = DiagType.fromEdi(rawStr);
      }
    }
    return q;
  }

  /**
   * Uses the table lookup result, or wraps the code in EdiQualifierEnt when the lookup returns
   * null, so every named branch yields a qualifier carrying at least the raw code.
   */
  private EdiQualifier enumFromEdiCode(String ediCode, Function<String, EdiQualifier> enumFromCodeFun) {
    EdiQualifier q = enumFromCodeFun.apply(ediCode);
    if (q == null) {
      q = new EdiQualifierEnt(ediCode);
    }
    return q;
  }
}
