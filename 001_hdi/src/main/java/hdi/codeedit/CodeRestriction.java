/*
 * Represents the second code of a PTP pair as a restriction, built from a CSV row by fromCsv,
 * which drops rows that have no second code or whose modifier flag is 9. It exposes its code as a
 * procedure CodeEntity that is created lazily and carries the restriction's modifier flag.
 * Equality and hashing use only the code and the modifier flag, so two rows that differ only in
 * rationale or claim type compare equal. prepSearchTokens gathers the text that search matches
 * against.
 */
package hdi.codeedit;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.model.enumtype.ProcType;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

@JsonAutoDetect(fieldVisibility = ANY)
@JsonInclude(NON_NULL)
@ToString
@Getter
@Accessors(fluent = true)
@NoArgsConstructor
@EqualsAndHashCode
@Slf4j
public class CodeRestriction implements EditCodeEntityHolder {

  private String code;

  @JsonProperty(value = "modifierAllowed")
  @Setter
  @Accessors(fluent = true)
  private boolean isModifierAllowed = false;

  /**
   * Left out of equality, so two restrictions with the same code and flag count as duplicates even
   * when their rationales differ.
   */
  @EqualsAndHashCode.Exclude
  private String rationale;

  @Setter
  @Accessors(fluent = true)
  @JsonIgnore
  @ToString.Exclude
  @EqualsAndHashCode.Exclude
  private CodeEntity codeEntity;

  /**
   * Starts with only the row's own claim type; fromCsv adds exactly one.
   */
  @EqualsAndHashCode.Exclude
  private Set<EditsClaimType> claimTypes = new HashSet<>();

  /**
   * Example: a row with Column 2 holding a code and Modifier 1 gives a restriction with
   * modifierAllowed true, whereas Modifier 9 returns null.
   */
  public static CodeRestriction fromCsv(CodeEditRuleCsv csvRecord) {
    if (csvRecord.secondCode() == null || csvRecord.modifierAllowedCode() == 9) {
      return null;
    }
    CodeRestriction codeRestriction = new CodeRestriction();
    codeRestriction.code = csvRecord.secondCode();
    if (csvRecord.modifierAllowedCode() == 1) {
      codeRestriction.isModifierAllowed = true;
    } else if (csvRecord.modifierAllowedCode() != 0) {
      log.warn("Unknown value for modifiers in PTP: {}", csvRecord);
    }
    codeRestriction.rationale = csvRecord.ptpRationale();
    codeRestriction.claimTypes.add(csvRecord.claimType());
    return codeRestriction;
  }

  public void setCodeEntity(CodeEntity codeEntity) {
    this.codeEntity = codeEntity;
  }

  /**
   * On first call this builds an HCPCS procedure entity from the code. On every call it copies the
   * current modifier flag onto the entity, so a later change made through the setter is picked up.
   */
  @Override
  public CodeEntity getCodeEntity() {
    if (codeEntity == null) {
      codeEntity = new CodeEntity(PrimaryCodeType.PROCEDURE, ProcType.HCPCS, code);
    }
    codeEntity.isModifiersAllowed(isModifierAllowed);
    return codeEntity;
  }

  /**
   * The "[M]" token lets a search find the restrictions that allow modifiers.
   */
  public Set<String> prepSearchTokens() {
    var tokens = new HashSet<String>();
    if (rationale != null) {
      tokens.add(rationale);
    }
    if (code != null) {
      tokens.add(code);
    }
    if (isModifierAllowed) {
      tokens.add("[M]");
    }
    return tokens;
  }
}
