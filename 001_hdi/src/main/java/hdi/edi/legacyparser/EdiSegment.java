/*
 * Models one parsed segment as a tree node: tag, loop, qualifier and name, its single and repeated
 * element values, and its child segments. Setting the tag also derives the SegmentType, which the
 * loop-parent, switch-to-parent and control-segment checks read. Equality and hashing use only
 * loop, tag, name and description, so segments with different elements or children compare equal.
 */
package hdi.edi.legacyparser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import hdi.edi.parser.SegmentType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Accessors(chain = true, fluent = true)
@Data
@EqualsAndHashCode(of = {"loop", "tag", "name", "description"})
public class EdiSegment {
    // Set only by tag(String); while null, every type check below returns false.
    private SegmentType type;
    @JsonProperty("loop")
    private String loop = "";
    @JsonProperty("tag")
    private String tag = ""; /*segment ID*/
    @JsonProperty("qualifier")
    private String qualifier = "";
    @JsonProperty("name")
    private String name = ""; /*segment name*/
    @JsonProperty("description")
    private String description = "";
    @JsonIgnore
    private boolean isMapped = false;
    @JsonIgnore
    private LocalDateTime functionalGroupCreationGSDateAndTime;
    // Elements of the source line by position; getRawElt returns null past the end instead of
    // throwing.
    private List<String> rawElts = new ArrayList<>();

    //Back reference to the parent segment, not serialized
    @JsonIgnore
    EdiSegment parent = null;

    @JsonProperty("elements")
    Map<String, Object> elements = new LinkedHashMap<>(); //Map<subeltDesignator, value>
    // Repeated values per key; addListElt appends to an existing list, so calls for the same key
    // accumulate rather than replace.
    @JsonProperty("multiElements")
    Map<String, List<Object>> multiElements = new LinkedHashMap<>();
    @JsonProperty("segments")
    List<EdiSegment> segments = new ArrayList<>();
    private List<EltValHolder> eltHolders = new ArrayList<>();
    private boolean isArray;
    private boolean isLoopParent;

    // Joins tag and loop with a double underscore, e.g. NM1 and 2010AA give NM1__2010AA; the
    // default empty loop leaves a trailing separator, as in NM1__.
    public String hashTag() {
        return tag + "__" + loop;
    }

    // True when flagged, when children are already attached, or for an SVC, CLP, CLM or LX segment
    // even before it has any children.
    public boolean isLoopParent() {
        return isLoopParent
                || !segments.isEmpty()
                || isTypeOneOf(SegmentType.SVC, SegmentType.CLP, SegmentType.CLM, SegmentType.LX);
    }

    public boolean isSwitchToParent() {
        return isTypeOneOf(SegmentType.PLB, SegmentType.SE);
    }

    // Stores the tag upper-cased but hands the tag as given to SegmentType.fromTag; a null tag is
    // stored as null.
    public EdiSegment tag(String tag) {
        this.tag = StringUtils.upperCase(tag);
        type = SegmentType.fromTag(tag);
        return this;
    }

    public boolean isControlSegment() {
        return type != null && type.isControlSegment();
    }

    public boolean isTypeOneOf(SegmentType... segmentTypes) {
        return type != null && type.isOneOf(segmentTypes);
    }

    public String getRawElt(int i) {
        if (i >= rawElts.size()) {
            return null;
        } else {
            return rawElts.get(i);
        }
    }

    public EdiSegment findChildSegment(SegmentType type) {
        return findChildSegment(type.name());
    }

    // Linear scan that returns the first child whose tag matches ignoring case, or null when none
    // does.
    public EdiSegment findChildSegment(String tag) {
        for (EdiSegment seg : segments) {
            if (StringUtils.equalsIgnoreCase(seg.tag, tag)) {
                return seg;
            }
        }
        return null;
    }

    //Convenience method
    public EdiSegment addElt(String key, Object val) {
        elements.put(key, val);
        return this;
    }

    //Convenience method
    public EdiSegment addListElt(String key, List<Object> vals) {
        List<Object> values = multiElements.computeIfAbsent(key, k -> new LinkedList<>());
        values.addAll(vals);
        return this;
    }

    // Tag, loop and name joined by " | ", with the element map on a following line only when there
    // are elements.
    public String toStringWithElts() {
        String s = StringUtils.joinWith(" | ", tag, loop, name);
        if (!elements.isEmpty()) {
            s += ":\n" + elements.toString();
        }
        return s;
    }

    @Override
    public String toString() {
        return "Seg ID:" + tag + " Loop:" + loop + " Qualifier:" + qualifier + " Name:" + name
                + " Segments:" + segments.size() + " Elements:" + elements.size();
    }

}
