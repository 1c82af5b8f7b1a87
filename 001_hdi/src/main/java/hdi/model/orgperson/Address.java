/*
 * Holds a postal address read from the N3 and N4 segments through a shared mapper, and turns it
 * into display strings and search words. populate merges another address into this one field by
 * field. zipFive supplies the shortened zip to cityStateZipString.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.springframework.data.annotation.Transient;

@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@NoArgsConstructor
@Accessors(fluent = true)
@Data
public class Address implements EdiEntity {

	/**
	 * One mapper serves every instance, and it is excluded from EDI mapping and from persistence.
	 */
	@EdiElt.Exclude
	@Transient
	public static final EdiObjectMapper<Address> mapper = new EdiObjectMapper<>();

	@Prop(edi = "N301")
	@EdiElt(seg = "N3", pos = 1)
	private String line;
	//Sometimes addresses have two separate lines
	@Prop(edi = "N302")
	private String line2;

	@Prop(edi = "N401")
	@EdiElt(seg = "N4", pos = 1, isRequired = true)
	private String city;
	@Prop(edi = "N402")
	@EdiElt(seg = "N4", pos = 2)
	private String stateCode;
	@Prop(edi = "N403")
	//Can be longer than 5 digits
	private String zipCode;
	@Prop(edi = "N404")
	private String countryCode;

	public Address(String line, String line2, String city, String stateCode, String zipCode) {
		this.line = line;
		this.line2 = line2;
		this.city = city;
		this.stateCode = stateCode;
		this.zipCode = zipCode;
	}

	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		mapper.populate(this, seg);
	}

	/**
	 * Builds the string in a fixed order: line, line2, city, state, zip, country. Each field is
	 * passed to FormattingUtils.concat together with the separator used to join it onto the text
	 * built so far.
	 */
	@Override
	public String summaryString() {
		String s = "";
		s = FormattingUtils.concat(s, line, "");
		s = FormattingUtils.concat(s, line2, " ");
		s = FormattingUtils.concat(s, city, " ");
		s = FormattingUtils.concat(s, stateCode, ", ");
		s = FormattingUtils.concat(s, zipCode, " ");
		s = FormattingUtils.concat(s, countryCode, ", ");

		return s;
	}

	/**
	 * A city of "SPRINGFIELD" is shown as "Springfield". The zip is cut to five characters, so
	 * "627011234" shows as "62701".
	 */
	public String cityStateZipString() {
		String s = "";
		String cityNameToUse = city;
		if (city != null) {
			//Actual city name is sometimes in all caps
			cityNameToUse = WordUtils.capitalizeFully(city);
		}
		s = FormattingUtils.concat(s, cityNameToUse, " ");
		s = FormattingUtils.concat(s, stateCode, ", ");
		s = FormattingUtils.concat(s, zipFive(), " ");
		s = FormattingUtils.concat(s, countryCode, ", ");

		return s;
	}

	/**
	 * Returns null, or a zip of five characters or fewer, unchanged; anything longer keeps only
	 * its first five characters.
	 */
	public String zipFive() {
		if (zipCode != null && zipCode.length() > 5) {
			return StringUtils.left(zipCode, 5);
		} else {
			return zipCode;
		}
	}

	/**
	 * Copies only the non-null fields of addr, so any field addr lacks keeps its current value
	 * here. addr itself must be non-null.
	 */
	public void populate(Address addr) {
		if (addr.line != null) {
			line = addr.line;
		}
		if (addr.line2 != null) {
			line2 = addr.line2;
		}
		if (addr.city != null) {
			city = addr.city;
		}
		if (addr.stateCode != null) {
			stateCode = addr.stateCode;
		}
		if (addr.zipCode != null) {
			zipCode = addr.zipCode;
		}
		if (addr.countryCode != null) {
			countryCode = addr.countryCode;
		}
	}

	public Set<String> prepSearchWords() {
		Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(
			line, city, zipCode, stateCode, countryCode
		);
		if (zipCode != null) {
			//This allows searching for the full zip code
			SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.ZIP, zipCode);
		}
		// Besides the plain tokens, the state code is also added under the STATE prefix.
		if (stateCode != null) {
			SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.STATE, stateCode);
		}
		return searchWords;
	}
}
