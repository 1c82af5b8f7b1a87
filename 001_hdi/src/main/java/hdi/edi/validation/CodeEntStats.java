/*
 * Counts how many code entities carry each subtype qualifier, keeping first-seen order.
 */
package hdi.edi.validation;

import hdi.codeent.CodeEntity;
import hdi.edi.qualifier.EdiQualifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeEntStats {

  private Map<EdiQualifier, Integer> qualifierStats;

  public CodeEntStats(List<CodeEntity> codeEntities) {
    qualifierStats = new LinkedHashMap<>();
    for(CodeEntity codeEntity: codeEntities) {
      EdiQualifier qualifier = codeEntity.subType();
      // For example, subtypes ICD_10_PRINCIPAL, ICD_10, ICD_10 give principal→1 and ICD_10→2.
      qualifierStats.putIfAbsent(qualifier, 0);
      qualifierStats.put(qualifier, qualifierStats.get(qualifier) + 1);
    }
  }
}
