/*
 * Declares a private list of adjustments and an add method taking one adjustment.
 */
package hdi.model.payment;

import java.util.List;

public class AdjustmentHolder {
    private List<Adjustment> adjustments;

    @SuppressWarnings("unused")
    public void add(Adjustment adjustment) {
    }
}
