/*
 * Holds one claim adjustment from a CAS segment: the group, the raw reason code and its resolved
 * code entity, the amount and the optional quantity. Setters are fluent and chain, apart from the
 * hand-written quantity setter. The static helper totals amounts across a collection, optionally
 * filtering by reason code.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.util.Collection;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@SuppressWarnings("unused")
@FieldDefaults(level = AccessLevel.PRIVATE)
@EdiObj(seg = "CAS")
@Data @Accessors(fluent = true, chain = true)
public class Adjustment {
    public final static EdiObjectMapper<Adjustment> mapper = new EdiObjectMapper<>();

    /**
     * Kept out of EDI mapping, JSON, persistence and toString, so it lives only in memory.
     */
    @EdiElt.Exclude @JsonIgnore @Transient @ToString.Exclude
    int index;

    /**
     * Excluded from element mapping, so whoever builds the adjustment must set the group
     * separately.
     */
    @EdiElt.Exclude @Prop(edi = "CAS01", desc = "Claim adjustment group code as a string constant (enum)", isRequired = true)
    AdjustmentGroup group;

    String reasonCode;
    @Prop(edi = "CAS02", desc = "Claim adjustment reason code", codeLookupQuery = "type=carc_rarc&search=cat:carc", isRequired = true, objType = ObjType.CODE)
    CodeEntity reason;
    /**
     * Lombok generates no setter for the amount, so it can be read through the getter but not set
     * through this class's API.
     */
    @Prop(edi = "CAS03", desc = "Adjustment amount", isRequired = true)
    @Setter(AccessLevel.NONE)
    BigDecimal amount;
    @Prop(edi = "CAS04", desc = "Adjustment quantity")
    BigDecimal quantity;

    /**
     * This hand-written method takes the place of Lombok's setter, and strips surrounding
     * whitespace so that exact comparisons elsewhere still match padded codes such as " 45 ".
     */
    public Adjustment reasonCode(String reasonCode) {
        this.reasonCode = StringUtils.strip(reasonCode);
        return this;
    }

    public BigDecimal amountOrZero() {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Returns void, so unlike the other setters it cannot be chained.
     */
    public void quantity(BigDecimal quantity) {
        this.quantity = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    /**
     * Returns an empty string when there is no resolved reason or the reason has no description,
     * never null.
     */
    public String reasonDescription() {
        String desc = "";
        if (reason != null && reason.desc() != null)
            desc = reason.desc();
        return desc;
    }

    /**
     * Adds up all amounts, treating null amounts as zero, when the reason code is blank. Otherwise
     * it adds only exact matches. For example, with amounts 10.00 for "45", 5.00 for "2" and null
     * for "45", "45" gives 10.00 and null gives 15.00. A null collection gives zero.
     */
    public static BigDecimal sumAdjustments(Collection<Adjustment> adjustments, String reasonCode) {
        var totalAdjustmentAmount = BigDecimal.ZERO;
        if (adjustments != null) {
            for (var adjustment: adjustments) {
                if (StringUtils.isNotBlank(reasonCode) && !reasonCode.equals(adjustment.reasonCode))
                    continue;
                totalAdjustmentAmount = totalAdjustmentAmount.add(adjustment.amountOrZero());
            }
        }
        return totalAdjustmentAmount;
    }
}
