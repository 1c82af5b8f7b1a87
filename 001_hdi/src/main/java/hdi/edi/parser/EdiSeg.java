/*
 * Models one parsed EDI segment as a tree node holding its loop name, segment type, raw element
 * strings, parsed element set and child segments. The main constructor takes a legacy segment and
 * numbers it through the shared parsing results. It then copies the segment's fields and elements,
 * links itself under its parent and gets an entity from the factory. Next it builds its children,
 * either flat under itself or grouped into loops by groupSegmentsByLoops. Only after the whole
 * subtree exists do the parsing results map entities and supply an owner holder. The other methods
 * search the subtree, relate segments by indexWithinTran, read element values by position, and
 * render raw or formatted text.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.OwnerIdHolder;
import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.parserhelper.EdiTextRenderer;
import hdi.edi.qualifier.EdiQualifier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * Lombok generates fluent, chainable accessors without a get or set prefix. Equality and hash code
 * use objId alone, so a copy made by the copy constructor equals its source.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode (of = {"objId"})
@ToString(of={"objId", "parentObjId", "isParent","name", "loop", "type", "eltSet", "isArray", "isLoopParent", "index", "indexWithinTran", "entity", "codeEntityConsumer"})
public class EdiSeg {
   // Set by ObjectId.get() in most constructors, but EdiSeg(SegmentType) leaves it null.
   private ObjectId objId;
   private ObjectId parentObjId;
   private boolean isParent;
   private String name;
   private String loop;
   @Setter(AccessLevel.NONE)
   private SegmentType type;
   @Setter(AccessLevel.NONE)
   private String stringType;
   private EltSet eltSet;
   // Children are appended by addChild, which also writes each child's index.
   private List<EdiSeg> childSegs = new ArrayList<>();

   // Not copied by the copy constructor; cloneKeySegInfo rebuilds this chain separately.
   private EdiSeg parentSeg;

   // Only filled when parsing results are supplied; rendering falls back to default separators
   // while it is null.
   @Transient
   private EdiSeparators ediSeparators;

   @Setter(AccessLevel.NONE)
   private boolean isArray;
   private boolean isLoopParent;
   // Holds the element strings without the leading segment tag, which populateFromLegacySegment
   // strips.
   @Setter(AccessLevel.NONE)
   private List<String> rawElts = new ArrayList<>();

   // Position of this segment in its parent's childSegs list.
   @JsonIgnore
   private int index;

   // Sequence number taken from the parsing results; isParentOf and isSiblingOf compare segments
   // by this value rather than by reference.
   @JsonIgnore
   private int indexWithinTran;

   @JsonIgnore
   private EdiEntity entity;

   @JsonIgnore
   private OwnerIdHolder ownerIdHolder = new OwnerIdHolder();

    // One factory instance is shared by every segment.
    static final EdiEntFactory entityFactory = new EdiEntFactory();

    private Consumer<CodeEntity> codeEntityConsumer;

    // Shared renderer set to raw names with loop hierarchy, used by all toFormattedString
    // variants.
    static final EdiTextRenderer ediTextRenderer = new EdiTextRenderer().useFriendlyNames(false).buildLoopHierarchy(true);

   public void parentSeg(EdiSeg parentSeg) {this.parentSeg = parentSeg;}



   // Written out by hand so that it returns this for chaining.
   public EdiSeg index (int index) {
      this.index = index;
      return this;
   }

   public boolean isClaim () {return type == SegmentType.CLM;}
   public boolean isLoop () {return type == SegmentType.LOOP;}

   // Builds loop_type_index for this segment, then appends the full id() of each ancestor, and
   // each of those ids already contains that ancestor's own ancestors. For example, a parentless
   // segment in loop L1 of type NM1 at index 0 gives "L1_NM1_0".
   public String id () {
      StringBuilder id = new StringBuilder(loop + "_" + typeAsString() + "_" + index);
      EdiSeg parent = this;
      while ((parent = parent.parentSeg) != null)
         id.append ("-").append(parent.id());
      return id.toString();
   }

   // When no element set exists, returns a new EltSet bound to this segment without storing it in
   // the field, so each such call yields a separate object.
   public EltSet eltSet() {
      if (eltSet == null)
         return new EltSet(this);
      return eltSet;
   }

   // Shallow copy: entity, eltSet and the rawElts list are shared by reference. parentSeg,
   // childSegs, ediSeparators, isArray, isLoopParent, ownerIdHolder and codeEntityConsumer keep
   // their defaults.
   public EdiSeg (EdiSeg otherEdiSeg) {
      entity = otherEdiSeg.entity;
      eltSet = otherEdiSeg.eltSet;
      index = otherEdiSeg.index;
      indexWithinTran = otherEdiSeg.indexWithinTran;
      loop = otherEdiSeg.loop;
      name = otherEdiSeg.name;
      objId = otherEdiSeg.objId;
      rawElts = otherEdiSeg.rawElts;
      stringType = otherEdiSeg.stringType;
      type = otherEdiSeg.type;

      isParent = otherEdiSeg.isParent;
      parentObjId = otherEdiSeg.parentObjId;
   }

   // Produces a lightweight copy with no entity or element set, and recursively clones the whole
   // parent chain the same way. The clone and each cloned parent start with an empty child list.
   public static EdiSeg cloneKeySegInfo(EdiSeg otherEdiSeg) {
      EdiSeg seg = new EdiSeg(otherEdiSeg);
      seg.entity(null);
      seg.eltSet = null;
      if (otherEdiSeg.parentSeg != null)
         seg.parentSeg = cloneKeySegInfo(otherEdiSeg.parentSeg);
      return seg;
   }

   public EdiSeg (EdiSegment legacySegment) {
      this(legacySegment, null, false, null);
   }

    public EdiSeg(EdiSegment legacySegment, boolean createLoopHierarchy, EdiParsingResults ediParsingResults) {
        this(legacySegment, null, createLoopHierarchy, ediParsingResults);
    }


    // Order matters here: the sequence number is taken before populateFromLegacySegment recurses.
    // That makes a parent's indexWithinTran smaller than those of all its descendants.
    public EdiSeg(EdiSegment legacySeg, EdiSeg parentSeg, boolean createLoopHierarchy, EdiParsingResults ediParsingResults) {
        objId = ObjectId.get();
        isLoopParent = legacySeg.isLoopParent();

        if (parentSeg != null)
            parentObjId = parentSeg.objId;

        if (ediParsingResults != null)
            indexWithinTran = ediParsingResults.getCurrentIndexAndIncrement();

        populateFromLegacySegment(legacySeg, parentSeg, createLoopHierarchy, ediParsingResults);

        // This needs to occur after populateFromLegacySegment because we need to wait for children to be populated
        if ( ediParsingResults != null ) {
            ediParsingResults.mapEntities(this);
            ownerIdHolder = ediParsingResults.createOwner();
        }
    }

   // Leaves objId, loop and name null.
   public EdiSeg (SegmentType type) {
      this.type = type;
   }

   public EdiSeg (String loop, SegmentType type, String name) {
      this.loop = loop;
      this.type = type;
      this.name = NameUtils.cleanName(name);
      objId = ObjectId.get();
   }

   // Keeps the raw tag in stringType, so typeAsString can still return it when fromTag gives no
   // enum value.
   public EdiSeg (String segTypeStr, String name) {
      this.stringType = segTypeStr;
      this.name = name;
      this.type = SegmentType.fromTag(segTypeStr);
      objId = ObjectId.get();
   }

   // Names are always stored in cleaned form.
   public EdiSeg name(String name) {
      this.name = NameUtils.cleanName(name);
      return this;
   }

   // index becomes the child's zero-based position, so a child added to a list of two gets index
   // 2.
   public void addChild (EdiSeg seg) {
      childSegs.add(seg);
      seg.index = childSegs.size()-1;
   }

   // Depth-first pre-order search over all descendants, excluding this segment. For children
   // A(with child A1) and B, the result order is A, A1, B, keeping only those whose type matches.
   public List<EdiSeg> findChildSegs (SegmentType ... segTypes) {
       List<EdiSeg> foundSegs = new ArrayList<>();

       for (EdiSeg child : childSegs) {
           if (child.isInType(segTypes))
               foundSegs.add(child);

           List<EdiSeg> matchedChildren = child.findChildSegs(segTypes);
           foundSegs.addAll(matchedChildren);
       }
       return foundSegs;
   }

   // Returns the first match in pre-order, or null when nothing matches.
   public EdiSeg findFirstChildSeg (SegmentType ... segTypes) {
      List<EdiSeg> segs = findChildSegs(segTypes);
      if (!segs.isEmpty())
         return segs.get(0);
      return null;
   }

   // An empty argument list always yields false.
   public boolean isInType (SegmentType ... segTypes) {
      for (SegmentType st : segTypes)
         if (st == type)
            return true;
      return false;
   }

   // Comparison ignores case, and a null loop matches a null loop name.
   public boolean isInLoop (String ... loopNames) {
      for (String loopName: loopNames)
         if (StringUtils.equalsIgnoreCase(loop, loopName))
            return true;
      return false;
   }

   // Compares sequence numbers, so it relies on indexWithinTran being distinct among the segments
   // involved.
   public boolean isParentOf (EdiSeg seg) {
      return seg.parentSeg() != null && seg.parentSeg().indexWithinTran == indexWithinTran;
   }

   // Requires matching loop names and parents with equal indexWithinTran; a segment with no parent
   // is never anyone's sibling.
   public boolean isSiblingOf  (EdiSeg seg) {
      return isSameLoopOf(seg) && (seg.parentSeg() != null) && (parentSeg != null) && (seg.parentSeg().indexWithinTran == parentSeg.indexWithinTran);
   }

   public boolean isParentOrSiblingOf (EdiSeg seg) {
      return isParentOf(seg) || isSiblingOf(seg);
   }

   public boolean isSameLoopOf (EdiSeg seg) { return StringUtils.equalsIgnoreCase(loop, seg.loop); }

   // Walks upward from descSeg, checking whether this segment is the direct parent of descSeg or
   // of any of its ancestors.
   public boolean isAncestorOf (EdiSeg descSeg) {
      for ( EdiSeg curSeg = descSeg; curSeg != null; curSeg = curSeg.parentSeg() ) {
         if ( isParentOf(curSeg) ) {
            return true;
         }
      }

      return false;
   }

   /** Determines whether the two segs are in the same loop */
   private boolean isSameLoop(EdiSeg seg) {
      // The two different starting values make the result false when neither segment has a parent
      // and neither is the other's parent.
      int theirsLoopInd = -1;
      int myLoopInd = -1000;
      if (seg.parentSeg == this)
         myLoopInd = indexWithinTran;
      else if (parentSeg != null)
         myLoopInd = parentSeg.indexWithinTran;
      if (this.parentSeg == seg)
         theirsLoopInd = seg.indexWithinTran;
      else if (seg.parentSeg != null)
         theirsLoopInd = seg.parentSeg.indexWithinTran;
      return myLoopInd == theirsLoopInd;
   }

    // Reads the eltSet field directly, so it throws when no element set was populated.
    public Object eltVal(String name) {
        return eltSet.eltVal(name);
    }


    private void populateFromLegacySegment(EdiSegment legacySegment, EdiSeg parentSeg, boolean buildLoopHierarchy, EdiParsingResults ediParsingResults) {

        // A blank loop name is stored as null.
        loop = StringUtils.stripToNull(legacySegment.loop());
        type = legacySegment.type();
        stringType = legacySegment.tag();
        this.parentSeg = parentSeg;
        isArray = legacySegment.isArray();
        if (ediParsingResults != null)
            ediSeparators = ediParsingResults.ediSeparators();
        name(NameUtils.cleanSegmentName(legacySegment.name()));

        List<String> legacyRawElts = legacySegment.rawElts();
        // Legacy segments may keep the tag as element zero; dropping it means rawElts starts at
        // the first real element.
        if ((legacyRawElts.isEmpty() == false) && (StringUtils.equalsIgnoreCase(legacySegment.tag(), legacyRawElts.get(0)))) {
            // skip the segment tag when it was stored as the first raw element
            legacyRawElts = legacyRawElts.subList(1, legacyRawElts.size());
        }
        rawElts.addAll(legacyRawElts);

        // Elements must exist before the entity factory runs, because the factory receives this
        // fully populated segment.
        populateElements(legacySegment, ediParsingResults);
        // For a root segment the local parentSeg becomes this, so the loop check below tests this
        // segment's own type. A root is not added to any child list.
        if (parentSeg == null)
            parentSeg = this;
        else
            parentSeg.addChild(this);

        //Map entities with an EdiEntity.
        entity = entityFactory.createEntityForSeg(this, ediParsingResults);

        // Only look at descendants if this is a parent
        if (!legacySegment.segments().isEmpty()) {

            //True - Hierarchy gets built
            if (buildLoopHierarchy) {
                // If the parent segment of this legacy segment is a loop, use it as the parent segment of the children.  Otherwise this is the parent segment of the children.
                EdiSeg parentSegmentForChildren = this;
                // Children of a segment sitting inside a LOOP segment are grouped under that loop
                // rather than under this segment.
                if ( parentSeg.type() == SegmentType.LOOP )
                    parentSegmentForChildren = parentSeg;
                groupSegmentsByLoops(parentSegmentForChildren, legacySegment.segments(), ediParsingResults);

                //False - Hierarchy does not get built
            } else {
                // Without hierarchy building, every legacy child becomes a direct child of this
                // segment, and its own children are built flat in turn.
                for (EdiSegment legacySeg : legacySegment.segments())
                    new EdiSeg(legacySeg, this, false, ediParsingResults);
            }
        }
    }

    // Splits a flat list into loop groups under masterParentSeg. Given a master in loop A and
    // segments X(A), Y(B), Z(B), W(A), the result is: X under the master, Y as a new loop parent,
    // Z under Y, and W as another loop parent. A switch-to-parent segment resets grouping to the
    // master. Marking a segment as a loop parent changes the legacy segment itself.
    private void groupSegmentsByLoops(EdiSeg masterParentSeg, List<EdiSegment> legacySegments, EdiParsingResults ediParsingResults) {

        String curLoop = masterParentSeg.loop;
        EdiSeg curParent = masterParentSeg;

        for (EdiSegment legacySeg : legacySegments) {

            if (legacySeg.isSwitchToParent()) {

                curLoop = masterParentSeg.loop;
                curParent = masterParentSeg;
                new EdiSeg(legacySeg, masterParentSeg, false, ediParsingResults);

          } else
                if (legacySeg.isLoopParent()) {
                curParent = new EdiSeg(legacySeg, masterParentSeg, true, ediParsingResults);
            } else {
                if (!StringUtils.equals(curLoop, legacySeg.loop())) {
                    legacySeg.isLoopParent(true);
                    curParent = new EdiSeg(legacySeg, masterParentSeg, true, ediParsingResults);

                } else {
                    new EdiSeg(legacySeg, curParent, true, ediParsingResults);
                }
            }

            // The next segment's loop is compared with this one's loop, not with the current
            // parent's loop.
            curLoop = legacySeg.loop();
        }
    }


    private void populateElements(EdiSegment legacySegment, EdiParsingResults parsingResults) {
        eltSet = EltSet.fromLegacySegment(this, legacySegment, parsingResults);
    }

    // Prefers the enum name and falls back to the raw tag.
    public String typeAsString() {
        if (type != null)
            return type.name();
        return stringType;
    }

    // Joins loop, type and capitalized name with " - ", for example "L1 - NM1 - Name".
    public String loopTypeName () {
        return StringUtils.joinWith(" - ", loop, typeAsString(), NameUtils.capitalize(name));
    }

    // Elements only, with no tag and no segment terminator.
    public String rawString() {
        EdiSeparators seps = getEdiSeparatorsForRendering();
        return StringUtils.join(rawElts, seps.elementSeparator());
    }

    // For fixed-width segments the elements are concatenated with no separator, while the
    // terminator is still appended.
    public String rawStringWithSegID() {
        EdiSeparators seps = getEdiSeparatorsForRendering();

        ArrayList<String> toJoin = new ArrayList<>();
        toJoin.add(typeAsString());
        toJoin.addAll(rawElts);
        String eltSep = seps.elementSeparator();
        if ( isFixedWidth() ) {
            eltSep = "";
        }
        return StringUtils.join(toJoin, eltSep) + seps.segmentTerminatorToRender();
    }

    // Decided only by the element at index 0; throws when eltSet is null.
    public boolean isFixedWidth() {
        Elt elt = eltSet.eltByIndex(0);
        if ( elt != null ) {
            return elt.isFixedWidth();
        }
        return false;
    }

    public EdiSeparators getEdiSeparatorsForRendering() {
        EdiSeparators seps = ediSeparators;
        if (seps == null)
            seps = EdiSeparators.DEFAULT_EDI_SEPARATORS;
        return seps;
    }

    public String friendlyName() {return NameUtils.capitalize (name); }

    public boolean isUnknown() {return StringUtils.isBlank(name);}

    public boolean containsQualifier (EdiQualifier qualifier) {
        return containsQualifier(eltSet, qualifier);
    }

    // Recurses into nested element sets so that qualifiers inside composite elements are found.
    private boolean containsQualifier (EltSet eltSet, EdiQualifier qualifier) {
        if (eltSet != null) {
            for (Elt elt : eltSet.elts()) {
                if (elt.dataType() == DataType.QUALIFIER && elt.qualifier().equals(qualifier))
                    return true;
                if (elt.dataType() == DataType.ELT_SET && containsQualifier (elt.eltSet(), qualifier)) //needed for composite elements
                    return true;
            }
        }
        return false;
    }

    // Only REF, DTP, AMT and QTY are handled; for these the qualifier sits at position 1. A plain
    // string is returned when that element is not typed as a qualifier, and null in every other
    // case.
    public String getQualifierCode() {
        if (isInType(SegmentType.REF, SegmentType.DTP, SegmentType.AMT, SegmentType.QTY)) {
            Elt elt = eltSet.eltByPosition(1);
            if (elt != null) {
                if (elt.dataType() == DataType.QUALIFIER)
                    return elt.qualifier().ediValue();
                else
                    return elt.stringVal();
            }
        }
        return null;
    }

    // Follows the last child that has children of its own, down to the deepest one
    private EdiSeg findLeafParent(){
        // Returns this segment itself when none of its children has children of its own.
        EdiSeg leafParent = this;

        while (true) {
            EdiSeg curLeafParent = findLastParent(leafParent);
            if (curLeafParent == null)
                return leafParent;
            leafParent = curLeafParent;
        }
    }

    // Keeps overwriting the result, so it ends up as the last child that has children, or null if
    // no child has any.
    private EdiSeg findLastParent(EdiSeg parentSeg){
        List<EdiSeg> segs = parentSeg.childSegs;
        EdiSeg lastParent = null;
        for (EdiSeg seg : segs) {
            if ( seg.childSegs.isEmpty() == false )
                lastParent = seg;
        }
        return lastParent;
    }

    public Elt eltByName (String name) {return eltSet.eltByName(name);}

    /** Returns the element at the given 1-based position. */
    public Elt eltByPosition (int position) {return eltSet.eltByPosition(position);}

    // This and the following typed getters return null when no element exists at the position.
    public Object eltValByPosition(int position) {
        Elt elt = eltSet.eltByPosition(position);
        if (elt != null)
            return elt.val();
        return null;
    }

    public String eltStringValByPosition(int position) {
        Elt elt = eltSet.eltByPosition(position);
        if (elt != null)
            return elt.stringVal();
        return null;
    }

    public BigDecimal eltDecimalValByPosition(int position) {
        Elt elt = eltSet.eltByPosition(position);
        if (elt != null)
            return elt.bigDecimalVal();
        return null;
    }

    public Double eltDoubleValByPosition(int position) {
        Elt elt = eltSet.eltByPosition(position);
        if (elt != null)
            return elt.doubleVal();
        return null;
    }

    public LocalDate eltDateValByPosition(int position) {
        Elt elt = eltSet.eltByPosition(position);
        if (elt != null)
            return elt.dateVal();
        return null;
    }

    // Renders only this segment, at depth zero.
    public String toFormattedString () {
        return ediTextRenderer.renderSegAsString(this, 0);
    }

    public String toFormattedStringWithChildren () {
        return ediTextRenderer.render(this);
    }

    public static String toFormattedStringWithChildren (List<EdiSeg> segs) {
        return ediTextRenderer.render(segs);
    }

}
