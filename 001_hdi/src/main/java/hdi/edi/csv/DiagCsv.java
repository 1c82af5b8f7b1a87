/*
 * Holds a diagnosis type, code and present-on-admission indicator, with Jackson reading the fields
 * directly. It is built from a CodeEntity by casting its subtype to DiagType, or built empty.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.model.enumtype.DiagType;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record DiagCsv(DiagType type, String code, String presentOnAdmissionIndicator) {

    public DiagCsv(CodeEntity codeEntity) {
        this((DiagType) codeEntity.subType(), codeEntity.code(), codeEntity.presentOnAdmissionIndicator());
    }

    public DiagCsv() {
        this(null, null, null);
    }
}
