package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * This transformation class examines EDI segments (and their elements) and tries to parse CodeEntity from one (or more) ELt sets
 * The subtype of CodeEntity is the Qualifier for the component of the code
 */
public class CodeEntityCollector {

	/**
	 * In: -  EdiSeg must be parsed already (i.e. ParsingState.OK), with appropriate children segments hierarchy (if any)
	 * In: -  method traverse EdiSeg.eltSet - if it's more then on level (i.e. eltset has children of type ELT_SET) - the whole hierarchy
	 * 			from top down is used
	 * In:   List of EdiSegs - and list of places to put extracted codes to
	 * @return CodeEntityHolder (with maps to pull them by ID etc)
	 */
	public CodeEntityHolder processEdi(List<EdiSeg> segs) {
		// Convenience overload that collects into a fresh holder; use the two-argument form to
		// accumulate across several segment lists.
		CodeEntityHolder codeEntityHolder = new CodeEntityHolder();
		processEdi(segs, codeEntityHolder);
		return codeEntityHolder;
	}

	public void processEdi(List<EdiSeg> segs, CodeEntityHolder codeEntityHolder) {
		for (EdiSeg seg: segs) {
			// This is full hierarchical traversal of all elts
			if (seg.eltSet() != null) {
				// Element sets are walked recursively on their own, so child segments are handled
				// separately below rather than through the element tree.
				processEltSet(seg.eltSet(), codeEntityHolder);
			}
			// This is separate hierarchical traversal - we must not go too deep (i.e. down several levels of eltsets)
			if (!seg.childSegs().isEmpty()) {
				processEdi(seg.childSegs(), codeEntityHolder);
			}
		}
	}

	private final EdiObjectMapper<CodeEntity> codeEntityMapper = new EdiObjectMapper<>();
	/**
	 * Finds at most one qualifier plus code pair per element set, then adds codes found by field
	 * name, then hands everything to the parent segment's entity or consumer.
	 */
	private void processEltSet(EltSet eltSet, CodeEntityHolder codeEntityHolder) {
		EdiQualifier qualifier = null;
		String code = null;
		int i = 0;

		// These will only be set/used for teh "qualifier+code" pair
		Elt eltWithCode = null;
		List<CodeEntity> codeEntitiesForThisEltSet = new ArrayList<>();
		for (Elt elt: eltSet.elts()) {
			if (elt.dataType() == DataType.QUALIFIER) {
				qualifier = elt.qualifier();
				// very initially we only assume two elt itself - qualifier + next elt as value
				eltWithCode = eltSet.eltByIndex(i+1);
				if (eltWithCode != null && eltWithCode.dataType() == DataType.STR) {
					code = eltWithCode.valAsStr();
					// Stopping at the first usable pair means later elements, including nested
					// element sets, are not recursed into for this set.
					break;
				}
			} else if (elt.dataType() == DataType.ELT_SET) {
				// recurcive call - note that seg entcode consumer will be called in there as well (one level down)
				processEltSet(elt.eltSet(), codeEntityHolder);
			}
			// The index must stay in step with the loop so that the element after the qualifier
			// can be fetched by position.
			i++;
		}

		// Both must be set; a qualifier whose next element was not a string can still leave the
		// last qualifier seen with a null code, which is skipped.
		if (qualifier != null && code != null) {
			// update elt set itself - with "qualifier+code" pair
			if (qualifier.isMedicalCode()) {
				// TODO add other categories of interest - wired to codetype/qualifier types
				CodeEntity codeEntity = new CodeEntity(qualifier, code);
				codeEntityMapper.populateObject(codeEntity, eltSet);
				// The holder's returned instance is what gets linked, so both sides point at the
				// same object the holder keeps.
				codeEntity = codeEntityHolder.add(codeEntity);

				// bi-directional relationships
				eltSet.codeEntity(codeEntity);
				eltWithCode.codeEntity(codeEntity);

				// Medical Codes such as CPT might have modifiers AFTER the main code - in other elts
				// ELtSet is just "EdiTabName+MainCodeValue". Also note: there might be several modifiers (from multiple elts)
				// We will start with assumption that modifiers directly follow the main code
				if (codeEntity.subType() instanceof ProcType) {
					// Only procedure codes read modifiers from the remaining elements; any
					// modifiers go into the list ahead of the main code.
					codeEntity.mapFromEdi(eltSet.elts());
					if (codeEntity.modifiers() != null) {
						codeEntitiesForThisEltSet.addAll(codeEntity.modifiers());
						codeEntityHolder.addAll(codeEntity.modifiers());
					}
				}

				// Main code goes last (i.e. last in the array)
				codeEntitiesForThisEltSet.add(codeEntity);
			}
		}
		// Investigate eltSet, elts by field name only (as little as possible) - to assign the codeType
		for (Elt elt: eltSet.elts()) {
			// Runs for every element, whether or not a qualifier pair was found, so one set can
			// produce several codes.
			CodeEntity codeEntity = attemptToIdentifyCodeByFieldName(elt, eltSet.parentSeg());
			if (codeEntity != null) {
				codeEntityHolder.add(codeEntity);
				codeEntitiesForThisEltSet.add(codeEntity);
				elt.codeEntity(codeEntity);
			}
		}

		// Now, if segment is declared to be EdiEntity (ConsumerEdiSeg) - set code entity on that entity
		if (eltSet.parentSeg() != null &&
				(eltSet.parentSeg().entity() != null || eltSet.parentSeg().codeEntityConsumer() != null)) {

			//codeEntities would have main code as last element (if codes was identified via qualifier/value pair)
			// modifiers take up the first elements (they are added before the main code)
			for (CodeEntity codeEnt: codeEntitiesForThisEltSet) {
				// The entity and the consumer both receive every code in list order: modifiers
				// first, then the main code, then the codes found by field name.
				if (eltSet.parentSeg().entity() != null) {
					eltSet.parentSeg().entity().addCodeEntityForSeg(codeEnt);
				}
				if (eltSet.parentSeg().codeEntityConsumer() != null) {
					eltSet.parentSeg().codeEntityConsumer().accept(codeEnt);
				}
			}
		}
	}

	/**
	 * For now we only focus on several well-known elts without separate data segment - such as place of service code,
	 * frequency code, revenue code, carc/rarc codes.
	 * The bindings of code entity to elt are kept on the elt itself.
	 * @param elt
	 * @param parentSeg
	 * @return
	 */
	private CodeEntity attemptToIdentifyCodeByFieldName(Elt elt, EdiSeg  parentSeg) {
		// only deal with strings
		if (elt.dataType() != DataType.STR) {
			// Qualifiers, nested sets and other non-string elements never produce a code by field
			// name.
			return null;
		}

		// Names are lowercased with the root locale so matching does not depend on the default
		// locale.
		String nm = elt.name().toLowerCase(Locale.ROOT);
		// get rid of trailing whitespace here rather than everywhere else
		final String code = StringUtils.stripToNull(elt.valAsStr());

		// Statements at the top are order based quite a bit because of "rules"
		switch (nm) {
			case "revenue_code":
				// The value is stripped to null, so a blank revenue code still creates an entity,
				// with a null code.
				return new CodeEntity(PrimaryCodeType.UB04_REVENUE_CODE, UbCodeType.REVENUE_CODE, code);
			case "facility_type_code":
				return new CodeEntity(PrimaryCodeType.FACILITY_TYPE, UbCodeType.FACILITY_TYPE, code);
			case "place_of_service_code":
				return new CodeEntity(PrimaryCodeType.FACILITY_TYPE, UbCodeType.PLACE_OF_SERVICE, code);
			default:
				// Careful with the order here - it matters!
				if (StringUtils.endsWithIgnoreCase(nm, "frequency_code")) {
					return new CodeEntity(PrimaryCodeType.FREQUENCY_CODE, UbCodeType.FREQUENCY_CODE, code);
					// Adjustment reason codes in CAS segments are treated as CARC
				} else if (StringUtils.startsWithIgnoreCase(nm, "adjustment_reason_code") && parentSeg.type() == SegmentType.CAS) {
					CarcRarcType codeSubType = CarcRarcType.CARC;
					return new CodeEntity(PrimaryCodeType.CARC_RARC, codeSubType, code);
				} else if (StringUtils.equalsIgnoreCase(nm, "remark_code")) {
					return new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.RARC, code);
				}
			}
		// Any other field name yields no code entity.
		return null;
	}
}
