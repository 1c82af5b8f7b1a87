/*
 * Holds the IEA interchange trailer values, the count of functional groups and the interchange
 * control number, bound to IEA01 and IEA02; fluent setters chain, and both fields stay 0 under the
 * no-arg constructor.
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
@NoArgsConstructor
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
public class Iea {

    @Prop(edi = "IEA01")
    private int numberOfFunctionalGroups;
    @Prop(edi = "IEA02", minWidth = 9, maxWidth = 9)
    private int controlNumber;

    public Iea(int numberOfFunctionalGroups, int controlNumber) {
        this.numberOfFunctionalGroups = numberOfFunctionalGroups;
        this.controlNumber = controlNumber;
    }
}
