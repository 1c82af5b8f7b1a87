/*
 * Pairs an element with its value rendered as a string.
 */
package hdi.edi.parser;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class FormattedElt {
    private Elt elt;
    private String valAsString;
}
