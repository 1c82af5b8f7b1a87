/*
 * Adds an ordered list of child element descriptions to an element description, with a copy
 * constructor that copies the list.
 */
package hdi.edi.legacyparser;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString(callSuper = true, exclude = "subElements")
@NoArgsConstructor
public class ElementWithChildrenDictionary extends ElementDictionary {
    List<ElementDictionary> subElements = new ArrayList<>();

    public ElementWithChildrenDictionary(int index, String designator, String jsonName
            , boolean required, String missingError, String dataType, boolean nullable
            , int length, int scale, int precision, String format) {
        super(index, designator, jsonName,
                required, missingError, dataType, nullable, length, scale, precision, format);

    }

    public ElementWithChildrenDictionary(ElementWithChildrenDictionary anotherEltDict) {
        super(anotherEltDict);
        // The new list holds the same child objects as the source, so editing a child through
        // either dictionary affects both.
        subElements.addAll(anotherEltDict.subElements);
    }

    public List<ElementDictionary> getSubElements() {
        return subElements;
    }

    /**
     * Keeps the caller's list itself, cast to the base element type, so later changes through
     * either reference are seen by both.
     */
    public void setSubElements(List<? extends ElementDictionary> subElements) {
        //noinspection unchecked
        this.subElements = (List<ElementDictionary>) subElements;
    }
}
