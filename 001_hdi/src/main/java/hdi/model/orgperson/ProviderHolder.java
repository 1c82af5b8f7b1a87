/*
 * Lets callers look up the provider that fills a given role.
 */
package hdi.model.orgperson;

public interface ProviderHolder {
    OrgOrPerson getProvider(EntityRole role);
}
