/*
 * NormalizedCodeEntity is a flattened copy of a CodeEntity's code, formatted code, trimmed
 * descriptions, subtype, search words and categories. merge adds only the search words of further
 * entities. Line count and the charge, payment and adjustment amounts start empty and are set
 * through fluent setters.
 */
package hdi.codeent;

import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.ProviderTaxonomyType;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Accessors(fluent = true)
@ToString
@Getter
public class NormalizedCodeEntity {
	public static final String UNKNOWN_CODE_DESC = "Unknown code?";
	/**
	 * Tokenised once when the class loads, so placeholder entries become searchable by these
	 * words.
	 */
	public static final Collection<String> UNKNOWN_CODE_DESC_WORDS = SearchWordsUtils.tokenizeTextFields(List.of(UNKNOWN_CODE_DESC));

	private String code;
	private String formattedCode;
	private String description;
	private String shortDescription;
	private EdiQualifier subType;
	private Set<String> searchWords;
	private List<CodeEntity> categories;

	@Setter
	private int lineCount = 0;
	@Setter
	private BigDecimal chargeAmount;
	@Setter
	private BigDecimal paymentAmount;
	@Setter
	private BigDecimal adjustmentAmount;

	public NormalizedCodeEntity(){}

	/**
	 * stripToNull turns blank descriptions into null. A missing description is then replaced by
	 * the placeholder and its words, except for ProviderTaxonomyType subtypes, which keep a null
	 * description. The placeholder words are added straight into the set from prepSearchWords, so
	 * that set must be mutable.
	 */
	public NormalizedCodeEntity(CodeEntity codeEntity) {
		this.code = codeEntity.code();
		this.formattedCode = codeEntity.formattedCode();
		this.description = StringUtils.stripToNull(codeEntity.desc());
		this.shortDescription = StringUtils.stripToNull(codeEntity.shortDesc());
		this.subType = codeEntity.subType();
		this.searchWords = codeEntity.prepSearchWords();

		if (description == null && (!(codeEntity.subType() instanceof ProviderTaxonomyType))) {
			description = UNKNOWN_CODE_DESC;
			searchWords.addAll(UNKNOWN_CODE_DESC_WORDS);
		}

		this.categories = codeEntity.categories();
	}

	/**
	 * Only the search words are unioned; description, counts and amounts stay unchanged. Needs an
	 * instance built from a CodeEntity, because the no-argument constructor leaves searchWords
	 * null.
	 */
	public void merge(CodeEntity codeEntity) {
		this.searchWords.addAll(codeEntity.prepSearchWords());
	}
}
