/*
 * Spring Data converter pair that stores PrimaryCodeType as a BSON document and reads it back.
 * FromBson takes the string under the "name" key and matches it to a constant ignoring case,
 * giving null when the key is absent or matches no constant.
 */
package hdi.edi.codecollector;

import hdi.codeent.PrimaryCodeType;
import hdi.util.EdiBsonDoc;

import org.apache.commons.lang3.EnumUtils;
import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

public class PrimaryCodeTypeConverter {
	@ReadingConverter
	public static class FromBson implements Converter<Document, PrimaryCodeType> {
		@Override
		public PrimaryCodeType convert(Document bson) {
			return EnumUtils.getEnumIgnoreCase(PrimaryCodeType.class, bson.getString("name"));
		}
	}

	@WritingConverter
	public static class ToBson implements Converter<PrimaryCodeType, Document>  {
		@Override
		public Document convert(PrimaryCodeType typeEnum) {
			return new EdiBsonDoc( typeEnum.name());
		}
	}
}
