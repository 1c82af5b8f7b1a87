/*
 * Models a PER contact segment as a name plus any number of typed contact numbers.
 * populateFromSegInitial maps the fixed elements through the shared mapper. It then walks the
 * segment's elements and pairs each number with the qualifier before it. prepSearchWords later
 * draws on both the name and the numbers.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.util.SearchWordsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@NoArgsConstructor
@Accessors(fluent = true)
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(seg = "PER")
public class ContactInfo implements EdiEntity {

	@EdiElt.Exclude
	@Transient
	public static final EdiObjectMapper<ContactInfo> mapper = new EdiObjectMapper<>();

	/**
	 * Defaults to "IC" for instances built in code.
	 */
	@EdiElt(pos = 1, seg = "PER", isRequired = true)
	private String functionCode = "IC";
	@Prop(edi = "PER02")
	@EdiElt(pos = 2, seg = "PER")
	private String name;
	@Setter
	@Prop(objType = ObjType.CONTACT_NUMBER)
	private List<ContactNumber> contactNumbers = new ArrayList<>();

	public ContactInfo(String name) {
		this.name = name;
	}

	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		mapper.populate(this, seg);

		//Now look for any contact numbers
		ContactType contactType = null;
		for (Elt elt : seg.eltSet().elts()) {
			if (StringUtils.contains(elt.name(), "_qualifier")) {
				contactType = ContactType.fromEdi(elt.stringVal());
			} else if (StringUtils.contains(elt.name(), "communication_number")) {
				if (contactType == null) {
					contactType = ContactType.UNKNOWN;
				}
				String curNumber = elt.stringVal();
				// Numbers are appended to the list already held, so populating the same instance
				// twice adds them twice.
				contactNumbers.add(new ContactNumber(contactType, curNumber));
			}
		}
	}

	/**
	 * Each number is added whole, without tokenizing, beside the name's tokens.
	 */
	public Set<String> prepSearchWords() {
		Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(name);
		for (ContactNumber contactNumber : contactNumbers) {
			//Just the number without any qualifier
			searchWords.add(contactNumber.number());
		}
		return searchWords;
	}

	public void addContactNumber(ContactNumber contactNumber) {
		contactNumbers.add(contactNumber);
	}

	public void addContactNumber(ContactType type, String contactNumber) {
		contactNumbers.add(new ContactNumber(type, contactNumber));
	}
}
