/*
 * Turns model objects into EDI segments by reading their fields through reflection, guided by the
 * dictionary fields DictMgr returns for each class, transaction type and segment type. createSeg
 * is the core path: it looks up the dictionary fields, builds an element set through createEltSet
 * and createElt, and returns null when no field produced an element. The higher-level builders
 * (transaction header, patient/subscriber, org/person, contacts, qualifier-based and code-entity
 * segments) call it and append results to ordered lists in a fixed sequence, so the list order is
 * the output order. Code entities become composite elements of qualifier, code, their own
 * dictionary fields, modifiers and description.
 */
package hdi.edi.ediwriter;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.dict.DictField;
import hdi.edi.dict.DictMgr;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.parser.DatePair;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltDesignator;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.ContactNumber;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Has no instance fields besides the generated logger, so each call builds its segments only from
 * its arguments.
 */
@Slf4j
public class ObjToSegMapper {

    /**
     * SneakyThrows lets the checked exception from FieldUtils.readField escape unchecked. Only
     * dictionary fields with an object type other than NONE are considered; a List field yields
     * code-entity segments or one segment per item, a single CodeEntity yields one segment, and
     * any other value is skipped.
     */
    @SneakyThrows
    public List<EdiSeg> createSegsFromContainedObjects(TransactionType tranType, Object obj, SegmentType... segTypes) {
        List<DictField> dfs = DictMgr.getDictFields(obj.getClass(), tranType, segTypes);
        List<EdiSeg> segs = new ArrayList<>();
        for (DictField df : dfs) {
            if (df.objType() == null || df.objType() == ObjType.NONE) {
                continue;
            }

            Field field = df.field();

            Object val = FieldUtils.readField(df.field(), obj, true);
            if (val == null) {
                continue;
            }

            SegmentType segType = df.designator().segType();

            // The declared type must be exactly List; a field declared as a List subtype does not
            // take this branch and only maps if its value is a CodeEntity.
            if (field.getType() == List.class) {
                List<Object> list = (List<Object>) val;
                if (list.isEmpty()) {
                    continue;
                }

                // The first item decides how the whole list is treated, and the cast below assumes
                // every item then is a CodeEntity.
                Object firstItem = list.get(0);
                if (firstItem instanceof CodeEntity) {
                    List<CodeEntity> codeEntities = (List<CodeEntity>) val;
                    if (tranType == TransactionType.INST) {
                        // For INST, consecutive code entities with the same sub type share a segment,
                        // so a separate segment is created for each run of sub types
                        List<EdiSeg> codeEntSegs = createCodeEntSegsForBySubType(tranType, segType, codeEntities);
                        segs.addAll(codeEntSegs);
                    }
                    else {
                        // Outside INST, all entities share one segment, one composite element each
                        // at positions 1, 2, 3 and so on.
                        EdiSeg seg = createCodeEntSeg(tranType, segType, codeEntities);
                        segs.add(seg);
                    }
                } else {
                    List<EdiSeg> segsFromList = createSegs(tranType, segType, list);
                    segs.addAll(segsFromList);
                }
                continue;
            }

            if (val instanceof CodeEntity codeEntity) {
                EdiSeg seg = createCodeEntSeg(tranType, segType, List.of(codeEntity));
                segs.add(seg);
            }
        }
        return segs;
    }

    /**
     * Only adjacent entities are grouped, compared by the EDI value of their sub type. Example:
     * sub types A, A, B, A give groups [A, A], [B], [A], so three segments, and the last A is not
     * merged with the first group.
     */
    public List<EdiSeg> createCodeEntSegsForBySubType(TransactionType tranType, SegmentType segType, List<CodeEntity> codeEnts) {
        List<EdiSeg> segs = new ArrayList<>();
        if (codeEnts == null || codeEnts.isEmpty()) {
            return segs;
        }


        List<List<CodeEntity>> codeEntsBySubType = new ArrayList<>();

        EdiQualifier curSubType = null;
        List<CodeEntity> codeEntsForSeg = new ArrayList<>();

        for (CodeEntity codeEnt : codeEnts) {
            EdiQualifier subType = codeEnt.subType();

            // curSubType is null only for the first entity, which always opens the first group;
            // each entity's sub type must be non-null since its EDI value is read.
            if (curSubType == null || !curSubType.ediValue().equals(subType.ediValue())) {
                codeEntsForSeg = new ArrayList<>();
                codeEntsBySubType.add(codeEntsForSeg);
            }
            codeEntsForSeg.add(codeEnt);

            curSubType = subType;
        }

        for (List<CodeEntity> codeEntList : codeEntsBySubType) {
            EdiSeg seg = createCodeEntSeg(tranType, segType, codeEntList);
            segs.add(seg);
        }

        return segs;
    }

    /**
     * Returns null for a null or empty list; the callers in this class only pass non-empty lists.
     * Each entity's composite element takes the next position starting at 1.
     */
    public EdiSeg createCodeEntSeg(TransactionType tranType, SegmentType segType, List<CodeEntity> codeEnts) {
        if (codeEnts == null || codeEnts.isEmpty()) {
            return null;
        }

        EdiSeg seg = new EdiSeg(segType);
        EltSet eltSet = new EltSet(seg);
        seg.eltSet(eltSet);

        int pos = 1;
        for (CodeEntity obj : codeEnts) {
            Elt codeEntElt = createCodeEntElt(tranType, segType, obj, pos);
            eltSet.add(codeEntElt);
            ++pos;
        }

        return seg;
    }

    /**
     * Apart from SV2 position 1, the composite holds the qualifier at 1, the code at 2, the
     * entity's own dictionary elements, modifiers from 3 and the description at 7. It is named by
     * the lower-cased sub type constant and placed at the caller's position.
     */
    private Elt createCodeEntElt(TransactionType tranType, SegmentType segType, CodeEntity codeEnt, int pos) {
        // SV2:  at position 1, the code is stored directly.  All others are
        // stored as a subelement with qualifier info, then the code, then other info like the modifiers.
        if (segType == SegmentType.SV2 && pos == 1) {
            return EltCreator.createElt("code", codeEnt.code(), pos);
        }

        EltSet codeEntEltSet = new EltSet();
        codeEntEltSet.add(EltCreator.createElt("qualifier", codeEnt.subType().ediValue(), 1));
        codeEntEltSet.add(EltCreator.createElt("code", codeEnt.code(), 2));

        // Add the code entity's own dictionary fields
        List<DictField> dfs = DictMgr.getDictFields(codeEnt.getClass(), tranType, segType);
        // These elements keep the positions from their own designators and are appended after the
        // qualifier and code.
        EltSet objEltSet = createEltSet(tranType, segType, dfs, codeEnt);
        codeEntEltSet.elts().addAll(objEltSet.elts());

        if (codeEnt.modifierCodes() != null && !codeEnt.modifierCodes().isEmpty()) {
            // Four modifiers fill positions 3 through 6, just before the description at 7.
            int modifierPos = 3;
            for (String modifierCode : codeEnt.modifierCodes()) {
                codeEntEltSet.add(EltCreator.createElt("modifier_code", modifierCode, modifierPos));
                ++modifierPos;
            }
        }

        if (StringUtils.isNotBlank(codeEnt.descFromClaim())) {
            codeEntEltSet.add(EltCreator.createElt("description", codeEnt.descFromClaim(), 7));
        }

        Elt codeEntElt = Elt.fromEltSet(codeEnt.subType().name().toLowerCase(), codeEntEltSet);
        codeEntElt.position(pos);
        return codeEntElt;
    }

    /**
     * A null collection gives an empty list; each entry expands to its own block of segments in
     * iteration order.
     */
    public List<EdiSeg> createOrgPersonSegs(TransactionType tranType, SegmentType nameSegType, Collection<OrgOrPerson> orgOrPersonList) {
        List<EdiSeg> segs = new ArrayList<>();

        if (orgOrPersonList == null) {
            return segs;
        }

        for (OrgOrPerson orgOrPerson : orgOrPersonList) {
            segs.addAll(createOrgPersonSegs(tranType, nameSegType, orgOrPerson));
        }

        return segs;
    }


    /**
     * Output order is ST and BHT, then the sender's name block, then the receiver's; ST or BHT is
     * left out when its element set is empty.
     */
    public List<EdiSeg> createTransactionSegs(EdiTransaction ediTran) {
        TransactionType tranType = ediTran.transactionType();
        List<EdiSeg> segs = createSegs(tranType, ediTran, SegmentType.ST, SegmentType.BHT);

        if (ediTran.sender() != null) {
            mapOrgPersonSegs(segs, ediTran.transactionType(), SegmentType.NM1, ediTran.sender());
        }
        if (ediTran.receiver() != null) {
            mapOrgPersonSegs(segs, ediTran.transactionType(), SegmentType.NM1, ediTran.receiver());
        }

        return segs;
    }


    /**
     * Requires a non-null person. SBR is written only when the person is not the patient, and then
     * PAT loses its position 1 element.
     */
    public List<EdiSeg> createPatSubSegs(TransactionType tranType, PatientSubscriber patSub) {
        List<EdiSeg> segs = new ArrayList<>();

        if (patSub.person().entityRole() != EntityRole.PATIENT) {
            EdiSeg sbrSeg = createSeg(tranType, SegmentType.SBR, patSub);
            segs.add(sbrSeg);
        }

        EdiSeg patSeg = createSeg(tranType, SegmentType.PAT, patSub);
        if (patSeg != null) {

            if (patSub.person().entityRole() != EntityRole.PATIENT) {
                patSeg.eltSet().removeEltByPosition(1);
            }

            // PAT07:  unit of measurement for the weight
            // 01 = Pounds
            if (patSub.weight() != null) {
                Elt unitElt = EltCreator.createElt("unit", "01", 7);
                patSeg.eltSet().add(unitElt);
            }

            // The PAT segment is kept only if elements remain after that removal; an added weight
            // unit alone keeps it.
            if (!patSeg.eltSet().elts().isEmpty()) {
                segs.add(patSeg);
            }
        }

        // The person's name block follows SBR and PAT, and the payer's block, when present, comes
        // last.
        List<EdiSeg> nmSegs = ObjToSegMapper.this.createOrgPersonSegs(tranType, SegmentType.NM1, patSub.person());
        segs.addAll(nmSegs);

        if (patSub.payer() != null) {
            List<EdiSeg> payerSegs = ObjToSegMapper.this.createOrgPersonSegs(tranType, SegmentType.NM1, patSub.payer());
            segs.addAll(payerSegs);
        }

        return segs;
    }

    public void mapOrgPersonSegs(List<EdiSeg> segs, TransactionType tranType, SegmentType nameSegType, OrgOrPerson orgOrPerson) {
        List<EdiSeg> segsToAdd = createOrgPersonSegs(tranType, nameSegType, orgOrPerson);
        segs.addAll(segsToAdd);
    }

    /**
     * Segment order is name, N3 and N4 address, DMG, the tax id REF, REF segments from contained
     * objects, then PER contacts. DMG always uses the MEMBER_COVERAGE dictionary whatever the
     * transaction type.
     */
    public List<EdiSeg> createOrgPersonSegs(TransactionType tranType, SegmentType nameSegType, OrgOrPerson orgOrPerson) {
        List<EdiSeg> segs = new ArrayList<>();

        segs.add(createSeg(nameSegType, orgOrPerson));

        if (orgOrPerson.address() != null) {
            segs.addAll(ObjToSegMapper.this.createSegs(tranType, orgOrPerson.address(), SegmentType.N3, SegmentType.N4));
        }

        EdiSeg dmgSeg = createSeg(TransactionType.MEMBER_COVERAGE, SegmentType.DMG, orgOrPerson);
        if (dmgSeg != null) {
            segs.add(dmgSeg);
        }

        // A tax id requires a tax id type, whose EDI value becomes REF position 1 and the id
        // position 2.
        if (orgOrPerson.taxId() != null) {
            EdiSeg taxIdSeg = createSegFromValues(SegmentType.REF, orgOrPerson.taxIdType().ediValue(),
                    orgOrPerson.taxId());
            segs.add(taxIdSeg);
        }

        // Only dictionary fields mapped to REF with an object type are taken here, through
        // createSegsFromContainedObjects.
        List<EdiSeg> refSegs = createSegsFromContainedObjects(tranType, orgOrPerson, SegmentType.REF);
        segs.addAll(refSegs);

        ObjToSegMapper.this.mapPerSegs(segs, orgOrPerson.contacts());

        return segs;
    }

    /**
     * One PER segment per contact, appended together after the loop; a null or empty list adds
     * nothing. Each contact's number list must be non-null.
     */
    public void mapPerSegs(List<EdiSeg> segs, List<ContactInfo> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        List<EdiSeg> segsToAdd = new ArrayList<>();

        for (ContactInfo contact : contacts) {
            // createSeg may return null when the contact maps no elements; an empty PER segment is
            // then started so the numbers can still be added.
            EdiSeg seg = createSeg(SegmentType.PER, contact);
            if (seg == null) {
                // With no values this yields a PER segment with an empty element set, so numbers
                // can still be attached.
                seg = createSegFromValues(SegmentType.PER);
            }

            // Contact numbers start at PER03
            int pos = 3;
            for (ContactNumber cn : contact.contactNumbers()) {
                Elt typeElt = EltCreator.createElt("type", cn.type().ediValue(), pos);
                seg.eltSet().add(typeElt);

                Elt numberElt = EltCreator.createElt("number", cn.number(), pos + 1);
                seg.eltSet().add(numberElt);

                // Each number takes a type and value pair, so two numbers occupy positions 3, 4, 5
                // and 6.
                pos += 2;
            }

            segsToAdd.add(seg);
        }

        segs.addAll(segsToAdd);
    }

    public void mapQualifierBasedSegs(List<EdiSeg> segs, TransactionType tranType, SegmentType segType, Object obj) {
        List<EdiSeg> segsToAdd = createQualifierBasedSegs(tranType, segType, obj);
        segs.addAll(segsToAdd);
    }

    /**
     * Builds one segment per dictionary field that has an active qualifier; derived and ignored
     * fields are skipped, and a field missing an active qualifier is logged and skipped.
     */
    public List<EdiSeg> createQualifierBasedSegs(TransactionType tranType, SegmentType segType, Object obj) {
        List<DictField> dfs = DictMgr.getDictFields(obj.getClass(), tranType, segType);

        List<EdiSeg> segs = new ArrayList<>();
        Set<String> relateFields = new HashSet<>();
        for (DictField df : dfs) {
            if (df.isDerived() || df.ignoreForEdiGen() || relateFields.contains(df.field().getName())) {
                continue;
            }

            EdiQualifier q = df.activeQualifier();
            if (q == null) {
                log.warn("No active qualifier for field: {}", df);
                continue;
            }

            EdiSeg seg = createQualifierBasedSeg(segType, df, obj);
            if (seg != null) {
                segs.add(seg);
                // A related field is only recorded after a segment was made, so if this field is
                // null its related field can still get its own segment; the skip only affects
                // fields later in dictionary order.
                if (StringUtils.isNotBlank(df.relatedFieldName())) {
                    relateFields.add(df.relatedFieldName());
                }
            }
        }

        return segs;
    }

    /**
     * Layout is the qualifier at 1, the value at its designator position and, when that position
     * is above 2, a format qualifier just before it. Example: a value at 3 gets its format
     * qualifier at 2.
     */
    private EdiSeg createQualifierBasedSeg(SegmentType segType, DictField df, Object obj) {

        EdiSeg seg = new EdiSeg(segType);
        EltSet eltSet = new EltSet(seg);

        // Building the value first means a null field yields no segment at all. No transaction
        // type is passed, so a code entity here is always a composite.
        Elt valElt = createElt(null, segType, df, obj);
        if (valElt == null) {
            return null;
        }

        String name = df.field().getName() + "-qualifier";
        Elt qualifierElt = EltCreator.createElt(name, df.activeQualifier().ediValue(), 1);
        eltSet.add(qualifierElt);

        // Handle the format qualifier when needed, e.g. DTP,DMG
        if (valElt.position() > 2) {
            Elt formatQualifierElt = createFormatQualifier(df, valElt);
            if (formatQualifierElt != null) {
                eltSet.add(formatQualifierElt);
            }
        }

        eltSet.add(valElt);

        seg.eltSet(eltSet);
        return seg;
    }

    /**
     * Places the data type's format qualifier one position before the value, e.g. value at 3 gives
     * 2; returns null and logs a warning when the data type has none.
     */
    private Elt createFormatQualifier(DictField df, Elt valElt) {
        Elt formatQualifierElt = null;
        EdiQualifier formatQualifier = valElt.dataType().formatQualifier();
        if (formatQualifier != null) {
            String name = df.field().getName() + "-format-qualifier";
            formatQualifierElt = EltCreator.createElt(name, formatQualifier.ediValue(), valElt.position() - 1);
        }
        else {
            log.warn("No formatQualifier for type: {}", valElt.dataType());
        }
        return formatQualifierElt;
    }

    /**
     * Uses no transaction type when looking up dictionary fields.
     */
    public EdiSeg createSeg(SegmentType segType, Object obj) {
        return createSeg(null, segType, obj);
    }

    /**
     * A null object gives an immutable empty list, so callers should copy from it rather than add
     * to it. Segment types whose element set is empty are dropped.
     */
    public List<EdiSeg> createSegs(TransactionType tranType, Object obj, SegmentType... segTypes) {
        if (obj == null) {
            return Collections.emptyList();
        }

        List<EdiSeg> segs = new ArrayList<>();

        for (SegmentType segType : segTypes) {
            EdiSeg seg = createSeg(tranType, segType, obj);
            if (seg != null) {
                segs.add(seg);
            }
        }

        return segs;
    }

    public void mapSegs(List<EdiSeg> segs, TransactionType tranType, SegmentType segType, List<?> items) {
        List<EdiSeg> segsToAdd = createSegs(tranType, segType, items);
        segs.addAll(segsToAdd);
    }


    /**
     * One segment per item in list order; items that map no elements are dropped, and a null or
     * empty list gives an immutable empty list.
     */
    public List<EdiSeg> createSegs(TransactionType tranType, SegmentType segType, List<?> items) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }

        List<EdiSeg> segs = new ArrayList<>();
        for (Object item : items) {
            EdiSeg seg = createSeg(tranType, segType, item);
            if (seg != null) {
                segs.add(seg);
            }
        }

        return segs;
    }

    public void mapSeg(List<EdiSeg> segs, TransactionType tranType, SegmentType segType, Object obj) {
        EdiSeg seg = createSeg(tranType, segType, obj);
        if (seg != null) {
            segs.add(seg);
        }
    }

    /**
     * obj must be non-null since its class drives the dictionary lookup. Returns null rather than
     * an empty segment when no field produced an element.
     */
    public EdiSeg createSeg(TransactionType tranType, SegmentType segType, Object obj) {
        List<DictField> dfs = DictMgr.getDictFields(obj.getClass(), tranType, segType);
        EdiSeg seg = new EdiSeg(segType);

        EltSet eltSet = createEltSet(tranType, segType, dfs, obj);
        if (eltSet.elts().isEmpty()) {
            return null;
        }

        // The element set is built without a parent and is attached only once it is known to be
        // kept.
        eltSet.parentSeg(seg);
        seg.eltSet(eltSet);

        return seg;
    }

    /**
     * Values take positions 1, 2, 3 and so on in argument order; unlike createSeg, no values still
     * gives a segment, with an empty element set.
     */
    public EdiSeg createSegFromValues(SegmentType segType, String... vals) {
        EdiSeg seg = new EdiSeg(segType);
        seg.eltSet(new EltSet(seg));

        int pos = 1;

        for (String val : vals) {
            seg.eltSet().add(EltCreator.createElt("value", val, pos++));
        }

        return seg;
    }

    /**
     * Walks dictionary fields in their given order. A related field name is recorded even when the
     * current field is null, so the partner of a date pair is never written on its own, whether or
     * not the first date had a value.
     */
    private EltSet createEltSet(TransactionType tranType, SegmentType segType, List<DictField> dfs, Object obj) {
        EltSet eltSet = new EltSet();
        Set<String> relateFields = new HashSet<>();

        for (DictField df : dfs) {
            if (df.ignoreForEdiGen()) {
                continue;
            }

            // Skip fields already written as the related field of an earlier one, e.g. the second date of a date pair
            if (!relateFields.contains(df.field().getName())) {
                Elt elt = createElt(tranType, segType, df, obj);
                if (elt != null) {
                    // An implied qualifier is added before the element it qualifies.
                    addImpliedQualifier(df, elt, eltSet);
                    eltSet.add(elt);
                }
            }

            if (StringUtils.isNotBlank(df.relatedFieldName())) {
                relateFields.add(df.relatedFieldName());
            }
        }

        return eltSet;
    }

    /**
     * Each value becomes a sub-element at positions 1..n under the field's designator position.
     */
    private EltSet createEltSetFromSimpleList(DictField df, Collection<?> vals) {
        EltSet eltSet = new EltSet();

        int pos = 1;
        for (Object val : vals) {
            Elt elt = Elt.fromSimpleVal(df.field().getName(), val);
            elt.parentPosition(df.designator().pos());
            elt.position(pos++);
            eltSet.add(elt);
        }

        return eltSet;
    }

    /**
     * DTP03, DMG02, PAT06 and HI01-4, compared ignoring case, get a format qualifier one position
     * before the element, e.g. DTP03 gets DTP02. PWK06, compared with exact case, gets the
     * constant AC one position before, at 5.
     */
    private void addImpliedQualifier(DictField df, Elt elt, EltSet eltSet) {
        String desStr = df.designator().str();
        if (StringUtils.equalsAnyIgnoreCase(desStr, "DTP03", "DMG02", "PAT06", "HI01-4")) {
            Elt formatQualifierElt = createFormatQualifier(df, elt);
            if (formatQualifierElt != null) {
                eltSet.add(formatQualifierElt);
            }
        }
        else if (desStr.equals("PWK06")) {
            Elt qElt = EltCreator.createElt("identification_code_qualifier", "AC", elt.position() - 1);
            eltSet.add(qElt);
        }
    }

    @SneakyThrows
    private Elt createElt(TransactionType tranType, SegmentType segType, DictField dictField, Object obj) {
        // Passing true forces access, so private fields can be read.
        Object val = FieldUtils.readField(dictField.field(), obj, true);
        if (val == null) {
            return null;
        }

        EltDesignator designator = dictField.designator();

        if (val instanceof CodeEntity codeEntity) {
            // A code entity becomes a composite placed at the designator position, ignoring any
            // sub position.
            return createCodeEntElt(tranType, segType, codeEntity, designator.pos());
        }

        if (val instanceof Collection<?> vals) {
            EltSet eltSet = createEltSetFromSimpleList(dictField, vals);
            return Elt.fromEltSet(dictField.field().getName(), eltSet).position(designator.pos());
        }

        // If the related field also holds a LocalDate, both dates become one DatePair element;
        // otherwise the single date is written alone.
        if (val instanceof LocalDate date && StringUtils.isNotBlank(dictField.relatedFieldName())) {
            Object secondVal = FieldUtils.readField(obj, dictField.relatedFieldName(), true);
            if (secondVal instanceof LocalDate secondDate) {
                val = new DatePair(date, secondDate);
            }
        }

        // Qualifier values are written as their EDI value
        if (val instanceof EdiQualifier ediQualifier) {
            val = ediQualifier.ediValue();
        }

        Elt elt = Elt.fromSimpleVal(dictField.field().getName(), val);

        int pos = designator.pos();

        // A positive sub position makes this a component: e.g. designator position 2 with sub
        // position 3 gives parent position 2 and position 3.
        if (designator.subPos() > 0) {
            elt.parentPosition(pos);
            pos = designator.subPos();
        }

        elt.position(pos);
        // Width limits come from the dictionary field unchanged.
        elt.minWidth(dictField.minWidth());
        elt.maxWidth(dictField.maxWidth());
        return elt;
    }
}
