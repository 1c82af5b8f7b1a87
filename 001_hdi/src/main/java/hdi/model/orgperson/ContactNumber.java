package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Accessors(fluent = true)
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(seg = "PER")
public class ContactNumber {

	@Prop(edi = "PER03,PER05,PER07",
		desc = "Type of contact number, such as PHONE, EMAIL, URL", isRequired = true)
	private ContactType type;
	//PER04 - Communication Number is the one actual contact number data.
	//However in some cases, there will be a second occurrence for alt num
	//PER06
	//And a 3rd
	//PER08
	@Prop(edi = "PER04,PER06,PER08", isRequired = true)
	private String number;

	public ContactNumber(ContactType type, String number) {
		// A null type is stored as UNKNOWN so that type is never null after this constructor.
		this.type = type == null ? ContactType.UNKNOWN : type;
		this.number = number;
	}
}
