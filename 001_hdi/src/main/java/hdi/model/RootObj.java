package hdi.model;

/**
 * Marks the objects that a parse returns at the top level, in the order they were parsed
 * (claims or payments and provider adjustments).
 */
public interface RootObj {
}
