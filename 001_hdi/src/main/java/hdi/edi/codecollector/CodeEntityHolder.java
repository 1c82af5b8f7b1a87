package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * State object meant to keep reference codes extracted from EDI file and other sources
 */
public class CodeEntityHolder {
	@Getter @Accessors(fluent = true)
	private final List<CodeEntity> codes = new ArrayList<>();
	@Getter
	private final Map<String, CodeEntity> codeById = new HashMap<>();
	/**
	 * Keyed by the subtype's concrete class, so every code whose qualifier is the same enum type
	 * is grouped together.
	 */
	private final MultiValuedMap<Class<? extends EdiQualifier> , CodeEntity> codesByType = new ArrayListValuedHashMap<>();

	/**
	 * The list and the type map keep duplicates, while the id map keeps the first entity seen for
	 * an id; the argument is always returned.
	 */
	public CodeEntity add(CodeEntity codeEntity) {
		codes.add(codeEntity);
		codesByType.put(codeEntity.subType().getClass(), codeEntity);
		codeById.putIfAbsent(codeEntity.id(), codeEntity);
		return codeEntity;
	}

	public void addAll(Collection<CodeEntity> codeEntities) {
		for (CodeEntity ce: codeEntities) {
			add(ce);
		}
	}

	public Collection<CodeEntity> getByType(Class<? extends EdiQualifier> codeType) {
		return codesByType.get(codeType);
	}

	// No "fall-back" search - the key is formed from the "qualifier+value" pair - i.e. there's a direct lookup
	public CodeEntity findBy(EdiQualifier qualifier, String code) {
		// The id must be built the same way as the id stored on add, or the lookup will miss.
		String idToLookFor = CodeEntity.createId(qualifier, code);
		return codeById.get(idToLookFor);
	}
}
