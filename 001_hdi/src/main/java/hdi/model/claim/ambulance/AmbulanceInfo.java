/*
 * Groups an ambulance claim's patient weight, transport reason, distance and round-trip purpose
 * text.
 */
package hdi.model.claim.ambulance;

public class AmbulanceInfo {
    private int patientWeight;
    private AmbulanceTransportReason reason;
    private int transportDistance;
    private String roundTripPurposeDescription;




}
