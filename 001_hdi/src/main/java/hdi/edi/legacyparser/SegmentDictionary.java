/*
 * Describes one segment as a dictionary entry: its tag, code, loop, parent and JSON name, whether
 * it is line-level or a header, how often it may repeat, whether it is required, and its element
 * definitions. It can be deep-copied, identified by a tag/code/loop key and sorted by JSON name.
 */
package hdi.edi.legacyparser;

import hdi.edi.parser.NameUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class SegmentDictionary implements Comparable<SegmentDictionary> {
    @Getter
    @Setter
    private String parent;

    @Getter
    @Setter
    private String tag;

    @Getter
    @Setter
    private String code;

    private Set<String> codes = new LinkedHashSet<>();

    @Getter
    @Setter
    private String loop;

    @Getter
    private String jsonName = "";

    @Getter
    @Setter
    private boolean isLineLevel;

    @Getter
    @Setter
    private boolean isHeader;

    /**
     * Defaults to a single occurrence unless a constructor or setter changes it.
     */
    @Getter
    @Setter
    private int repeat = 1;

    @Getter
    @Setter
    private boolean required;

    @Getter
    @Setter
    private String description = "";

    @ToString.Exclude
    @Getter
    @Setter
    List<ElementWithChildrenDictionary> elements = new ArrayList<>();

    public SegmentDictionary() {
    }

    /**
     * These constructors store jsonName as given, without the cleaning that setJsonName applies.
     */
    public SegmentDictionary(String tag, String code, String loop, String jsonName) {
        this.tag = tag;
        this.code = code;
        this.loop = loop;
        this.jsonName = jsonName;
    }


    public SegmentDictionary(String tag, String code, String loop, String jsonName, boolean isLineLevel) {
        this.tag = tag;
        this.code = code;
        this.loop = loop;
        this.jsonName = jsonName;
        this.isLineLevel = isLineLevel;
    }

    public SegmentDictionary(String parent, String tag, String code, String loop, String jsonName, boolean isLineLevel, boolean isHeader, int repeat, boolean required) {
        this.parent = parent;
        this.tag = tag;
        this.code = code;
        this.loop = loop;
        this.jsonName = jsonName;
        this.isLineLevel = isLineLevel;
        this.isHeader = isHeader;
        this.repeat = repeat;
        this.required = required;
    }

    /**
     * Each element gets its own copy, so editing the new segment's element list leaves the
     * source's elements unchanged.
     */
    public SegmentDictionary(SegmentDictionary anotherSegDict) {
        this(anotherSegDict.parent, anotherSegDict.tag, anotherSegDict.code, anotherSegDict.loop, anotherSegDict.jsonName, anotherSegDict.isLineLevel, anotherSegDict.isHeader, anotherSegDict.repeat, anotherSegDict.required);
        this.description = anotherSegDict.description;
        // fill elements
        for (ElementWithChildrenDictionary eltDict : anotherSegDict.elements) {
            this.elements.add(new ElementWithChildrenDictionary(eltDict));
        }
        this.codes = new HashSet<>(anotherSegDict.codes);
    }

    /**
     * Only this setter runs names through NameUtils.cleanName.
     */
    public void setJsonName(String cleanThatName) {
        jsonName = NameUtils.cleanName(cleanThatName);
    }

    /**
     * Joins the three parts with underscores, so tag "N1", code "ST" and loop "N1" give
     * "N1_ST_N1", and a null part appears as "null".
     */
    public String hashTag() {
        return tag + '_' + code + '_' + loop;
    }

    /**
     * Compares trimmed, lower-cased JSON names using root-locale rules, so " Ship" and "ship"
     * compare as equal; a null jsonName throws NullPointerException.
     */
    @Override
    public int compareTo(SegmentDictionary that) {
        return this.getJsonName().trim().toLowerCase(Locale.ROOT).compareTo(that.getJsonName().trim().toLowerCase(Locale.ROOT));
    }
}
