/*
 * Implemented by anything that exposes a code together with a CodeEntity built for it.
 */
package hdi.codeedit;

import hdi.codeent.CodeEntity;

public interface EditCodeEntityHolder {

  CodeEntity getCodeEntity();

  String code();
}
