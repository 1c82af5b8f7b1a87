package hdi.edi.stats;

import hdi.edi.parser.TransactionType;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
public class IngestStats {

  // could be used to tell than we did not process any files...
  private int numberOfFiles;

  public int numberOfTransactions;

  public int numberOfClaims;

  public int numberOfLines;

  // can there be multiple different transaction types in a file?
  // we could accumulate all the stats we see here
  private Set<TransactionType> transactionTypes = new LinkedHashSet<>();

  /**
   * Sums only transaction and claim counts; numberOfFiles and numberOfLines of the argument are
   * not added here.
   */
  public void add(IngestStats ingestStats) {
    this.numberOfTransactions += ingestStats.numberOfTransactions;
    this.numberOfClaims += ingestStats.numberOfClaims;
    transactionTypes.addAll(ingestStats.transactionTypes());
  }

  /**
   * Returns the first type seen, since the set keeps insertion order; null when no type was
   * recorded.
   */
  public TransactionType mainTransactionType() {
    if(transactionTypes.isEmpty()) return null;
    return transactionTypes.iterator().next();
  }
}
