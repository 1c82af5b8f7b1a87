/*
 * Renders parsed EDI segments as indented plain text. Each segment can produce an optional raw
 * line, a header line and optionally its elements, followed by its child segments one indent level
 * deeper. The static render methods parse a file and apply only type filters. renderFile instead
 * applies this instance's settings: loop hierarchy, code resolver and an optional
 * SegMatchingCriteria run through SegMatcher. Fluent setters for the flags, filters and indents
 * must be called before rendering. Type filtering happens per segment in renderSegAsString, and a
 * segment that is filtered out also hides all of its children.
 */
package hdi.edi.parserhelper;

import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Data
@Accessors(fluent = true)
public class EdiTextRenderer {

    private CodeEntityResolver codeResolver;
    private boolean isRenderRaw = true;
    private boolean isRenderElts = true;
    private boolean useFriendlyNames = false;
    private boolean buildLoopHierarchy = false;
    private boolean showParents = true;
    private final SegMatcher segMatcher = new SegMatcher();
    private SegMatchingCriteria segMatchingCriteria;
    /**
     * An empty set disables type filtering; otherwise only the listed types render, plus any
     * segment whose direct parent is of the includeAll type.
     */
    private Set<SegmentType> segTypeFilter;
    private SegmentType includeAll;
    /**
     * Segment lines get level times this many spaces and element lines add
     * numberOfSpacesToIndentElt more, so at level 2 with the defaults that is 8 and 10 spaces.
     */
    private int numberOfSpacesToIndentSeg = 4;
    private int numberOfSpacesToIndentElt = 2;

    /**
     * Arguments are element name, simple class name of its value, position and raw value, giving
     * for example "NM101 (String) (1) [IL]: ".
     */
    public static final String ELT_NAME_FORMAT = "%s (%s) (%d) [%s]: ";

    public EdiTextRenderer() {
        segTypeFilter = new HashSet<>();
    }

    public static String render(File file, SegmentType... filters) {
        return render(null, file, filters);
    }

    /**
     * Uses a fresh renderer with default flags and parseAllSegs, so loop hierarchy, code resolver
     * and matching criteria are not applied here; a null includeAll means only the filter types
     * themselves render.
     */
    public static String render(SegmentType includeAll, File file, SegmentType... filters) {
        EdiParser par = new EdiParser(file);
        List<EdiSeg> segs = par.parseAllSegs();
        EdiTextRenderer reporter = new EdiTextRenderer()
                .addSegTypeFilters(filters);
        reporter.includeAll(includeAll);
        return reporter.render(segs);
    }

    public String renderFile(File file) {
        EdiParser par = new EdiParser(file);
        par.buildLoopHierarchy(buildLoopHierarchy);
        par.codeResolver(codeResolver);
        List<EdiSeg> segs = par.parseAll().segs();

        // match returns matching segments found at any depth as one flat list, and each is then
        // rendered together with its own children.
        if (segMatchingCriteria != null) {
            segs = segMatcher.match(segs, segMatchingCriteria);
        }

        return render(segs);
    }

    public String render(EdiSeg seg) {
        return render(List.of(seg), 0);
    }

    public EdiTextRenderer addSegTypeFilters(SegmentType... segmentTypes) {
        // Set.of rejects duplicates and nulls, so passing the same type twice in one call throws
        // instead of being ignored.
        this.segTypeFilter.addAll(Set.of(segmentTypes));
        return this;
    }

    public String render(List<EdiSeg> segs) {
        return render(segs, 0);
    }

    /**
     * Renders one level of the tree and recurses into children with level + 1, which is what
     * drives the indentation.
     */
    private String render(List<EdiSeg> segs, int level) {
        StringBuilder buf = new StringBuilder();
        for (EdiSeg seg : segs) {
            String segStr = renderSegAsString(seg, level);

            if (StringUtils.isNotBlank(segStr)) {
                buf.append(segStr).append('\n');

                // Children are only visited when the parent produced text, so a filtered parent
                // suppresses its whole subtree.
                if (!seg.childSegs().isEmpty()) {
                    String nestedS = render(seg.childSegs(), level + 1);
                    buf.append('\n').append(nestedS);
                }
            }

            // Once anything has been written, each top-level segment adds a blank separator line,
            // including a segment that was itself filtered out.
            if (level == 0 && !buf.isEmpty()) {
                buf.append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * Returns null when the segment is filtered out, which render treats as blank.
     */
    public String renderSegAsString(EdiSeg seg, int level) {
        // Filtered out unless the type matches or the parent is of the "include all" type
        if (!segTypeFilter.isEmpty()) {
            if (!segTypeFilter.contains(seg.type())) {
                // For example, with filter {NM1} and includeAll LOOP, an N3 whose parent is a LOOP
                // segment still renders, while an N3 with no parent is dropped.
                if (includeAll == null || seg.parentSeg() == null || seg.parentSeg().type() != includeAll) {
                    return null;
                }
            }
        }

        String s = "";
        String indent = StringUtils.repeat(' ', level * numberOfSpacesToIndentSeg);

        // The raw line is the type, element separator, raw text with trailing whitespace stripped
        // and the segment terminator, all on one indented line.
        if (isRenderRaw) {
            s += indent +
                    seg.typeAsString()
                    + seg.getEdiSeparatorsForRendering().elementSeparator()
                    + StringUtils.stripEnd(seg.rawString(), null)
                    + seg.getEdiSeparatorsForRendering().segmentTerminator()
                    + '\n';
        }

        String header;

        // Loop headers are built without indent and always include the parent label, whereas other
        // headers honour showParents.
        if (seg.type() == SegmentType.LOOP) {
            header = renderLoopHeaderAsString(seg);
        } else {
            header = renderSegHeaderAsString(seg, indent);
        }

        s += header;

        // Elements are skipped when the segment has no element set, even if isRenderElts is true.
        if (isRenderElts && seg.eltSet() != null) {
            String eltsStr = renderElementsAsString(seg.eltSet(), indent, "\n");
            s += "\n" + eltsStr;
        }

        return s;
    }

    private String renderLoopHeaderAsString(EdiSeg seg) {
        // The parent label is appended directly after the unique ID with no separator between
        // them.
        String format = "Loop %s: %s Unique ID: %s%s";

        String segName = seg.name();

        if (useFriendlyNames) {
            segName = seg.friendlyName();
        }

        String parentS = renderParentHeader(seg);

        return String.format(format, seg.loop(), segName, seg.id(), parentS);
    }

    private String renderSegHeaderAsString(EdiSeg seg, String indent) {
        String format = "%s (Loop: %s Seg.ID: %s %sIndex within tran:%d Ent:%s %s)";
        String parentS = "";
        String segName = seg.name();

        if (useFriendlyNames) {
            segName = seg.friendlyName();
        }

        if (showParents) {
            parentS = renderParentHeader(seg);
        }

        // The placeholder applies after the friendly-name choice, so a blank friendly name also
        // shows it.
        if (StringUtils.isBlank(segName)) {
            segName = "Unknown Segment";
        }

        String isArrayStr = "";
        if (seg.isArray()) {
            isArrayStr = " Array ";
        }

        String entClass = "";
        if (seg.entity() != null) {
            entClass = seg.entity().getClass().getSimpleName();
        }

        String s = indent
                + String.format(
                        format,
                        segName, seg.loop(),
                        seg.typeAsString(),
                        isArrayStr,
                        seg.indexWithinTran(),
                        entClass,
                        parentS);

        // The entity summary goes on its own line at the same indent as the header.
        if (seg.entity() != null && StringUtils.isNotBlank(seg.entity().summaryString())) {
            s += "\n" + indent + seg.entity().summaryString();
        }

        return s;
    }

    /**
     * Returns an empty string for a root segment; loop parents are prefixed with their loop
     * number.
     */
    private String renderParentHeader(EdiSeg seg) {
        String parentS = "";
        if (seg.parentSeg() != null) {
            String parentSegName = seg.parentSeg().name();

            if (useFriendlyNames) {
                parentSegName = seg.parentSeg().friendlyName();
            }

            if (seg.parentSeg().type() == SegmentType.LOOP) {
                parentSegName = "Loop " + seg.parentSeg().loop() + ": " + parentSegName;
            }

            parentS = "Parent: " + parentSegName;
        }
        return parentS;
    }

    /**
     * Indent is only added at the start or after a newline, so with ", " all elements share one
     * indented line, while with "\n" each element gets its own.
     */
    private String renderElementsAsString(EltSet eltSet, String baseIndent, String sep) {
        if (sep == null) {
            sep = "\n";
        }
        List<Elt> elts = eltSet.elts();

        String indent = baseIndent + StringUtils.repeat(' ', numberOfSpacesToIndentElt);

        StringBuilder buf = new StringBuilder();
        if (!elts.isEmpty()) {
            int i = 0;
            for (Elt e : elts) {
                if (i == 0 || StringUtils.endsWith(buf, "\n")) {
                    buf.append(indent);
                }

                String es = renderElement(e, indent);
                buf.append(es);

                // The separator goes only between elements, never after the last one.
                if (i < elts.size() - 1) {
                    buf.append(sep);
                }

                i++;
            }
        } else {
            // An empty set still yields one indented line so the segment shows it has no elements.
            buf.append(indent).append("No elements");
        }

        return buf.toString();
    }

    public String renderEltAsString(Elt elt) {
        return renderElement(elt, "");
    }

    private String renderElement(Elt elt, String indent) {
        String format = ELT_NAME_FORMAT;

        String eltName = elt.name();
        if (useFriendlyNames) {
            eltName = elt.friendlyName();
        }

        // Trailing whitespace is stripped so the bracketed raw value shows no padding.
        String rawVal = StringUtils.stripEnd(elt.rawEdiString(), null);

        if (elt.ncpdpId() != null) {
            rawVal = elt.ncpdpId() + " " + rawVal;
        }

        String eltType = "";
        if (elt.val() != null) {
            eltType = elt.val().getClass().getSimpleName();
        }

        String nameS = String.format(format, eltName, eltType, elt.position(), rawVal);
        StringBuilder s = new StringBuilder(nameS);

        // An ELT_SET value starts on a new line with its parts comma-joined; a LIST puts each set
        // on its own line inside brackets, joined by ",\n"; anything else uses the plain value
        // string.
        String eltValStr = switch (elt.dataType()) {
            case ELT_SET -> "\n" + renderElementsAsString(elt.eltSet(), indent, ", ");
            case LIST ->
                "[\n" +
                elt.eltSets()
                        .stream()
                        .map(es -> renderElementsAsString(es, indent, ", "))
                        .collect(Collectors.joining(",\n"))
                        + "\n" + indent + "]";
            default -> elt.valAsStr();
        };

        // The code and its description are tab-appended after the value when the element has a
        // code entity.
        if (elt.codeEntity() != null) {
            eltValStr += "\tCode Ent: " + elt.codeEntity().code() + " " + elt.codeEntity().desc();
        }

        s.append(eltValStr);

        return s.toString();
    }
}
