/*
 * QualityScore accumulates issues into per-severity counts, the highest severity seen, a total
 * count and a weighted score. Calling updateFromIssues again adds to the existing counts, and then
 * the score is recomputed from every count so far.
 */
package hdi.codeedit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Accessors(fluent = true)
public class QualityScore {
	@Getter
	private Map<Severity, Integer> countBySeverity = new HashMap<Severity, Integer>();
	@Getter
	private Severity maxSeverity;
	@Getter
	private int score;
	@Getter
	private int issuesCount = 0;

	public QualityScore() { }

	/**
	 * An empty collection leaves the counts and maxSeverity unchanged, and maxSeverity stays null
	 * if nothing was ever added.
	 */
	public void updateFromIssues(Collection<Issue> issues) {
		for (Issue issue : issues) {
			Severity curSeverity = issue.severity();
			if (maxSeverity == null || issue.severity().weight() > maxSeverity().weight()) {
				maxSeverity = issue.severity();
			}
			Integer severityCount = countBySeverity.get(curSeverity);
			if (severityCount == null) {
				severityCount = 0;
			}
			severityCount++;
			countBySeverity.put(curSeverity, severityCount);
			issuesCount++;
		}

		score = calcScore();
	}

	/**
	 * Sums weight times count. For example, two HIGH (9) and one LOW (3) give 9*2 + 3*1 = 21, and
	 * each ALL issue (weight -1) lowers the total by one.
	 */
	private int calcScore() {
		int score = 0;
		for (Severity severity : countBySeverity.keySet()) {
			int sevScore = (severity.weight() * countBySeverity.getOrDefault(severity, 0));
			score += sevScore;
		}
  		return score;
	}

}
