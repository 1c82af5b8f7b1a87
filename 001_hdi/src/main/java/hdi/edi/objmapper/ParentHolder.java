/*
 * Lets an object receive a parent context object through one callback.
 */
package hdi.edi.objmapper;

public interface ParentHolder {
    void setParent(Object context);
}
