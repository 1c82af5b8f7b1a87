package hdi.codeedit;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.model.enumtype.ProcType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The code-edit rule for one code, gathered from its CodeEditRuleCsv rows: PTP restrictions and
 * MUE limits per claim type, plus age and gender limits.
 */
@JsonAutoDetect(fieldVisibility = ANY)
@JsonInclude(NON_NULL)
@ToString
@Accessors(fluent = true)
public class CodeEditRule implements EditCodeEntityHolder {

  /**
   * Key of the rule; every restriction and limit gathered here belongs to this one code.
   */
  @Getter
  private final String code;

  /**
   * Null when no row gives the limit.
   */
  @Getter
  private Integer minAge;
  @Getter
  private Integer maxAge;
  @Getter
  private String gender;

  /**
   * Insertion order is kept, and addPtpRestriction relies on equals and hashCode leaving out the
   * claim types, since it grows the claim types of an element already in the set.
   */
  private final Set<CodeRestriction> ptpRestrictions = new LinkedHashSet<>();
  /**
   * Every row with a limit is kept, even a second one for the same claim type; lookups return the
   * first.
   */
  private final List<MueLimit> mueLimits = new ArrayList<>();

  @JsonIgnore
  @ToString.Exclude
  private CodeEntity codeEntity;

  /**
   * Rows that leave a value empty (-1 or null) do not clear one given by an earlier row.
   */
  public CodeEditRule(String code, Collection<CodeEditRuleCsv> csvRecords) {
    this.code = code;
    for (CodeEditRuleCsv csvRecord : csvRecords) {
      addPtpRestriction(CodeRestriction.fromCsv(csvRecord));
      // A negative unit count means the row gives no MUE limit.
      if (csvRecord.maxUnits() >= 0) {
        mueLimits.add(new MueLimit(csvRecord.claimType(), csvRecord.maxUnits(), csvRecord.mueRationale()));
      }
      // When several rows give a value, the last row read wins.
      if (csvRecord.minAge() >= 0) {
        minAge = csvRecord.minAge();
      }
      if (csvRecord.maxAge() >= 0) {
        maxAge = csvRecord.maxAge();
      }
      if (csvRecord.gender() != null) {
        gender = csvRecord.gender();
      }
    }
  }

  private void addPtpRestriction(CodeRestriction restriction) {
    if (restriction == null) {
      return;
    }
    // Restrictions equal but for the claim type are merged into one that lists all the types.
    for (CodeRestriction existing : ptpRestrictions) {
      if (existing.equals(restriction)) {
        existing.claimTypes().addAll(restriction.claimTypes());
        return;
      }
    }
    ptpRestrictions.add(restriction);
  }

  /**
   * The number of codes this code may not be billed with.
   */
  public int ptpCount() {
    // Merged restrictions count once, so a restriction listed for three claim types adds one.
    return ptpRestrictions.size();
  }

  /**
   * A limit for the claim type itself wins over one for ALL claim types; null when there is
   * neither.
   */
  public MueLimit getMueLimitForClaimType(EditsClaimType claimType) {
    // Example: limits [ALL, PROF] give PROF for PROF and ALL for INST. With several ALL limits the
    // last one is used.
    MueLimit limitForAll = null;
    for (MueLimit mueLimit : mueLimits) {
      if (mueLimit.claimType() == claimType) {
        return mueLimit;
      }
      if (mueLimit.claimType() == EditsClaimType.ALL) {
        limitForAll = mueLimit;
      }
    }
    return limitForAll;
  }

  @Override
  public CodeEntity getCodeEntity() {
    // Built lazily as an HCPCS procedure, as for CodeRestriction, and reused on later calls.
    if (codeEntity == null) {
      codeEntity = new CodeEntity(PrimaryCodeType.PROCEDURE, ProcType.HCPCS, code);
    }
    return codeEntity;
  }
}
