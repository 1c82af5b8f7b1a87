/*
 * Holds one reason/amount pair from a provider-level adjustment: the reason code wrapped as a code
 * entity, an optional reference identification and the amount. The parsing path uses the
 * three-argument constructor, the no-args constructor allows instances without arguments, and the
 * getters are fluent, so the reason is read with reason() rather than getReason().
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import static hdi.codeent.PrimaryCodeType.CARC_RARC;
import static hdi.model.enumtype.CarcRarcType.PARC;

@EdiObj(desc = "Provider-level payment adjustment containing the reason code and the amount")
@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ProviderAdjustmentReasonAmount {

    @Prop(edi = "PLB03-1",
          desc = "Provider adjustment reason code",
          isRequired = true,
          objType = ObjType.CODE)
    CodeEntity reason;

    @Prop(edi = "PLB03-2")
    String referenceIdentification;

    @Prop(edi = "PLB04", isRequired = true)
    BigDecimal amount;

    public ProviderAdjustmentReasonAmount(String reasonCode,
                                          String referenceIdentification,
                                          BigDecimal amount) {
        // The reason is always built as a CARC_RARC code of PARC type, even when reasonCode is
        // null, so this constructor never leaves reason null.
        reason = new CodeEntity(CARC_RARC, PARC, reasonCode);
        this.referenceIdentification = referenceIdentification;
        this.amount = amount;
    }


}
