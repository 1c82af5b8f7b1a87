/*
 * Models a DTP segment as a date qualifier with its translated type and either a single date or a
 * date range, filled from a parsed segment by a shared mapper. Besides the mapped dates it holds a
 * date-time and a time, and summaryString renders whichever of these are set as a localized
 * string.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiElt.Exclude;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.DateType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

@EdiObj(seg="DTP")
@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@FieldDefaults(level=AccessLevel.PRIVATE)
public @Data @Accessors(fluent=true) class DateTimePeriod implements EdiEntity {

	@JsonIgnore
    @Exclude
	@PackagePrivate
	static EdiObjectMapper<DateTimePeriod> mapper = new EdiObjectMapper<>();

    @Exclude
	@Prop(edi="DTP01", desc="Code specifying type of date or time")
	String qualifierCode;

    @Exclude
	@Prop(edi="DTP01", desc="Type of date; qualifier code translated to a mnemonic string constant (enum)", codeLookupQuery = "type=X12_DATE_TIME_QUALIFIER_CODE")
	DateType type;

	@EdiElt(pos=3, seg="DTP")
	@Prop(edi="DTP03", desc="The date value or the first date of the date range ('RD8' qualifier)", relatedFieldName = "dateTo")
    LocalDate date;

    @Prop(edi="DTP03", desc="The second date if the value is the date range ('RD8' qualifier), otherwise null")
	@EdiElt(pos=4, seg="DTP")
	LocalDate dateTo;
    LocalDateTime dateAndHour;
	LocalTime time;


	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
		mapper.populate(this, seg);
	}

	@EdiElt(pos=1)
	public void qualifierCode(String code) {
		qualifierCode = code;
		type = DateType.fromEdi(qualifierCode);
	}

	@Override
	public String summaryString() {
		// A set time replaces everything, and a set dateAndHour replaces the date text. dateTo is
		// appended after date with ' - ', so a range shows both dates, while dateTo alone gives a
		// string starting with ' - '. Formats follow the default locale.
		String s = "";
		if (date != null) {
			s = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
		}
        if (dateTo != null) {
            s += " - "+dateTo.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
        }
        if (dateAndHour != null) {
			s = dateAndHour.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM));
		}
		if (time != null) {
			s = time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
		}
		return s;
	}
}
