/*
 * Holds the GE functional-group trailer values, a transaction count and a control number; fluent
 * setters return this for chaining, and the no-arg constructor leaves the count at 0 and the
 * control number null.
 */
package hdi.model.control;

import hdi.edi.dict.annotations.Prop;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(fluent = true, chain = true)
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class Ge {

    @Prop(edi = "GE01")
    private int numberOfTransactions;
    @Prop(edi = "GE02")
    private Integer controlNumber;

    public Ge(int numberOfTransactions, Integer controlNumber) {
        this.numberOfTransactions = numberOfTransactions;
        this.controlNumber = controlNumber;
    }
}
