package hdi.edi.parser;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public enum SegmentType {
  ISA, // Interchange Control Header
  AMT, // Monetary Amount
  BHT, // Beginning of Hierarchical Transaction
  BGN, // Beginning Segment
  CAS, // Claims Adjustment
  CLM, // Health Care Claim
  CLP, // Claim Payment
  CN1, // Contract Information
  CTP, // Pricing Information
  DMG, // Demographic Information
  DN1, // Orthodontic Total Months - Dental Only
  DN2, // Tooth Status - Dental Only
  DTP, // Dates
  GS, // Functional Group Header
  HCP, // Health Care Provider (Pricing/Payment Information Data Segments)
  HI, // Health Care Information Codes
  HL, // Hierarchical Level
  K3, // Fixed Format Information
  LIN, // Line Item (820 X12 Standards; Fixed Format Information adds to Line Item)
  LX, // Header Number
  N3, // Address Information
  N4, // Geographic Location
  NM1, // Individual or Organizational Name
  N1, // Name
  NTE, // Note / Special Instruction
  PAT, // Patient Information
  PRV, // Provider Information
  QTY, // Quantity
  REF, // Reference Identification
  SBR, // Subscriber Information
  SE, // Transaction Set Trailer
  ST, // Transaction Set Header
  SV1, // Professional Service
  SV2, // Institutional Service Line - Institutional Only
  SV3, // Dental Service
  SVC, // Service Payment Information
  SVD, // Service Line Adjudication
  TOO, // Tooth Information - Dental Only
  CL1, // Institutional Claim Code - Institutional Only
  OI, // Other Insurance Coverage Information
  MIA, // Medicare Inpatient Adjudication Information
  MOA, // Medicare Outpatient Adjudication Information
  PWK, // Paperwork
  PER, // Administrative Communications Contact
  DTM, // Date/Time Reference
  FRM, // Special Program Indicator
  CRC, // Condition Indicator/Code
  CR1, // Ambulance Transport Information (Use to specify ambulance service transport information)
  CR2, // Spinal Manipulation Service Information
  LQ, // Industry Code Identification Code
  BPR, // Beginning Segment for Payment Order/Remittance Advice
  TRN, // Reassociation Trace Number
  PLB, // Provider Level Adjustment
  GE, // Functional Group Trailer
  IEA, // Interchange Control Trailer
  LOOP,
  AM01, AM02, AM03, AM08,
  INS,
  AAA,
  BIG,
  ITD,
  IT1,
  IT2,
  IT3,
  YNQ,
  FOB,
  PKG,
  L7,
  BAL,
  INC,
  PAM,
  LM,
  MSG,
  V1,
  R4,
  FA1,
  FA2,
  TXI,
  MEA,
  PID,
  PO4,
  SDQ,
  SR,
  SAC,
  SLN,
  TC2,
  CAD,
  TDS,
  ISS,
  CTT,
  HD,
  IDC,
  DSB,
  COB,
  HLH,
  PLA,
  ACT,
  ICM,
  LUI,
  EC,
  STC
  ;

  /**
   * Case-insensitive linear scan over all constants; an unknown or null tag gives null, so callers
   * must check for it.
   */
  public static SegmentType fromTag(String tag) {
    for (SegmentType v : values()) {
      if (StringUtils.equalsIgnoreCase(tag, v.name())) {
        return v;
      }
    }
    return null;
  }

  public boolean isControlSegment() {
    // Only the interchange and functional group envelope segments count here; ST and SE are not
    // included.
    return this == ISA || this == GS || this == GE || this == IEA;
  }

  /**
   * With no arguments this returns false.
   */
  public boolean isOneOf(SegmentType...segmentTypes) {
    return isOneOf(Arrays.asList(segmentTypes));
  }

  /**
   * Compares by identity, so null entries in the collection are skipped over without error.
   */
  public boolean isOneOf(Collection<SegmentType> segmentTypes) {
    for (SegmentType segmentType : segmentTypes) {
      if (segmentType == this) {
        return true;
      }
    }
    return false;
  }
}
