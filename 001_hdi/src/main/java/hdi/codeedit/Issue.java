/*
 * Issue records one validation finding: the Check that raised it, a severity and a confidence that
 * both default to HIGH, and where it points (a code entity, a field name, a claim line or an
 * OrgOrPerson). Every argument-taking constructor chains to Issue(Check), and check and confidence
 * have no setters, so they come only from constructors; the other fields also have fluent setters.
 * toFriendlyString turns whichever location fields are set into one readable line.
 */
package hdi.codeedit;

import hdi.codeent.CodeEntity;
import hdi.model.orgperson.OrgOrPerson;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
public class Issue {
	private Check check;
	@Setter
	private Severity severity = Severity.HIGH;
	@Setter
	private CodeEntity codeEntity; // set if the error is related to specific code
	@Setter
	private String fieldName; // object's field name
	@Setter
	private String message;
	@Setter
	private String lineId;  // set for claims
	@Setter
	private OrgOrPerson orgOrPerson; //set to attach violation to specific OrgOrPerson in the tree w/o set codeEntity. e.g. for address related issues
	private ViolationConfidence confidence = ViolationConfidence.HIGH;

	/**
	 * Requires check to be set; the no-argument constructor leaves it null.
	 */
	public String getType() { return check.type().desc(); }
	/**
	 * Requires codeEntity to be non-null, unlike toFriendlyString, which checks for null.
	 */
	public String getCode() { return codeEntity.code(); }

	public Issue(Check check) {
		this.check = check;
	}

	public Issue(Check check, String message, CodeEntity codeEntity) {
		this(check);
		this.message = message;
		this.codeEntity = codeEntity;
	}

	public Issue(Check check, String fieldName) {
		this(check);
		this.fieldName = fieldName;
	}

	public Issue(Check check, String fieldName, Severity severity) {
		this(check, fieldName);
		this.severity = severity;
	}

	public Issue(Check check, String message, String fieldName) {
		this(check);
		this.fieldName = fieldName;
		this.message = message;
	}

	public Issue(Check check, ViolationConfidence confidence, String message, CodeEntity codeEntity) {
		this(check, message, codeEntity);
		this.confidence = confidence;
	}

	/**
	 * Starts with the check description, then adds the code when there is a code entity, or else
	 * the field name, never both. Next come the check type, the claim line, the failed entity's
	 * idNameRole and the message, each only when it is non-null. The space appended after the type
	 * plus the leading space of " Line: " gives two spaces before the line, e.g. "... Line: 3".
	 */
	public String toFriendlyString() {
		StringBuilder s = new StringBuilder(check.description());
		if (codeEntity != null) {
			s.append(" Code: ").append(codeEntity.code());
		} else if (fieldName != null) {
			s.append(" Field: ").append(fieldName);
		}

		s.append(" ").append(check.type());
		s.append(" ");

		if (lineId != null) s.append(" Line: ").append(lineId);
		if (orgOrPerson != null) s.append(" Failed entity: ").append(orgOrPerson.idNameRole());

		if (message != null) s.append(" ").append(message);

		return s.toString();
	}
}
