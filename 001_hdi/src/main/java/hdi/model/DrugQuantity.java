/*
 * Holds a drug quantity and its unit, bound to named EDI elements, with the unit wrapped in a
 * nested holder for the composite unit-of-measure element.
 */
package hdi.model;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiEntity;
import hdi.model.enumtype.UnitType;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(fluent = true)
public class DrugQuantity {

    BigDecimal drugQuantity;

    @EdiEntity(UnitTypeHolder.class)
    @EdiElt("composite_unit_of_measure")
    UnitTypeHolder unitTypeHolder;

    /**
     * Lombok also generates a fluent drugQuantity(BigDecimal) setter that stores the value as
     * given, skipping removeTrailingZerosUpToDecimal.
     */
    @EdiElt("national_drug_unit_count")
    public void setQuantity(BigDecimal quantity) {
        this.drugQuantity = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    @Data
    @Accessors(fluent = true)
    public static class UnitTypeHolder {

        @EdiElt("unit_or_basis_for_measurement_code")
        private UnitType unitType;

    }
}
