package hdi.model;

import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.util.Set;

/**
 * Provider lookups by role; every method returns null when nothing matches or an argument is null.
 */
public class ProvidersUtils {

	/**
	 * Searches the claim transaction's providers, which include the billing provider.
	 */
	public static OrgOrPerson findClaimProvider(EntityRole entityRole, ClaimTransaction claimTransaction) {
		// A null claim gives null, so findLineOrClaimProvider needs no check of its own.
		if (claimTransaction == null) return null;
		return findProvider(entityRole, claimTransaction.providers());
	}

	/**
	 * A provider on the line wins over one of the same role on the claim.
	 */
	public static OrgOrPerson findLineOrClaimProvider(EntityRole entityRole, ServiceLine line, ClaimTransaction claimTransaction) {
		OrgOrPerson provider = null;
		// A null line goes straight to the claim's providers.
		if (line != null) provider = findProvider(entityRole, line.providers());
		if (provider == null) provider = findClaimProvider(entityRole, claimTransaction);
		return provider;
	}

	/**
	 * Returns the first provider with the role, in the set's iteration order.
	 */
	public static OrgOrPerson findProvider(EntityRole entityRole, Set<OrgOrPerson> providers) {
		if (providers == null) return null;
		for (OrgOrPerson provider : providers) {
			// Null entries are skipped. When several providers share the role, the set's iteration
			// order decides which one is returned.
			if (provider != null && provider.entityRole() == entityRole) return provider;
		}
		return null;
	}
}
