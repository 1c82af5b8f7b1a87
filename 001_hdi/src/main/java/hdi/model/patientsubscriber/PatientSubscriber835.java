/*
 * Models the insured subscriber carried in an 835 as one person value, taken from the NM1 segment
 * as a party, with Jackson reading the private field directly because the class declares no
 * accessors.
 */
package hdi.model.patientsubscriber;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.model.orgperson.PartyIdName;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
@EdiObj(desc = "Insured subscriber of patient for 835")
public class PatientSubscriber835 {
    @Prop(edi = "NM1", objType = ObjType.PARTY)
    private PartyIdName person;
}
