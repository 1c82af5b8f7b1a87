package hdi.model.control;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.EdiSeparators;
import hdi.util.UniqueIdGen;

import java.time.LocalDate;
import java.time.LocalTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Envelope header for an interchange, with each field carrying its element id and fixed width from
 * the Prop annotation. Fluent accessors return this from setters, so calls can be chained.
 */
@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Isa {
	/**
	 * Separators kept with the header so that ISA11 and ISA16 match the characters used for the
	 * rest of the interchange.
	 */
	private EdiSeparators ediSeparators;
	
	// Code to identify the type of Information in the Authorization Information
	@Prop(edi="ISA01", minWidth=2, maxWidth=2) private String authorizationInformationQualifier="00";
	/**
	 * Starts empty against a fixed width of 10, so any padding to that width is left to whatever
	 * uses the Prop widths.
	 */
	@Prop(edi="ISA02", minWidth=10, maxWidth=10) private String authorizationInformation="";
	
	// Code to identify the type of Information in the Security Information
	@Prop(edi="ISA03", minWidth=2, maxWidth=2) private String securityInformationQualifier="00";
	@Prop(edi="ISA04", minWidth=10, maxWidth=10) private String securityInformation="";
	
	// Qualifier to designate the System/Method of Code Structure used to designate the Sender ID Element
	@Prop(edi="ISA05", minWidth=2, maxWidth=2) private String senderIdQualifier="";
	// Identification code published by the Sender for other parties to use as the Receiver ID to route data to them. Left Justified.
	@Prop(edi="ISA06", minWidth=15, maxWidth=15) private String senderId="";
	
	// Qualifier to designate the System/Method of Code Structure used to designate the Receiver ID Element
	@Prop(edi="ISA07", minWidth=2, maxWidth=2) private String receiverIdQualifier="";
	// Identification code published by the Receiver of the data. Left Justified.
	@Prop(edi="ISA08", minWidth=15, maxWidth=15) private String receiverId="";
	
	// The date of the interchange.
	@Prop(edi="ISA09") private LocalDate interchangeDate;
	// The time of the interchange.
	@Prop(edi="ISA10") private LocalTime interchangeTime;
	// Code indicating the code or other character that separates repeated occurrences of a simple data element of composite data structures
	@Prop(edi="ISA11", minWidth=1, maxWidth=1) private String repetitionSeparator;
	// Code specifying the version number of the interchange control segments.
	@Prop(edi="ISA12", minWidth=5, maxWidth=5) private String interchangeControlVersionNumber="00501";
	// Control number assigned by the interchange sender.
	@Prop(edi="ISA13", minWidth=9, maxWidth=9) private int controlNumber;
	// Code indicating an acknowledgment is requested.
	@Prop(edi="ISA14", minWidth=1, maxWidth=1) private String acknowledgmentRequested="0";
	/**
	 * Defaults to T, so an interchange built with either constructor stays marked as usage T
	 * unless the setter changes it.
	 */
	@Prop(edi="ISA15", minWidth=1, maxWidth=1) private String interchangeUsageIndicator="T";
	@Prop(edi="ISA16", minWidth=1, maxWidth=1) private String componentElementSeparator;
	
	/**
	 * Uses the default separators. Date, time and control number are still taken fresh on each
	 * call.
	 */
	public Isa(String senderIdQualifier, String senderId, String receiverIdQualifier, String receiverId) {
		this(EdiSeparators.DEFAULT_EDI_SEPARATORS, senderIdQualifier, senderId, receiverIdQualifier, receiverId);
	}
	public Isa(EdiSeparators ediSeparators, String senderIdQualifier, String senderId, String receiverIdQualifier, String receiverId) {
		this.ediSeparators=ediSeparators;
		// ISA16 and ISA11 come from the separators, so a null ediSeparators fails here with a
		// NullPointerException.
		this.componentElementSeparator=ediSeparators.componentElementSeparator();
		this.repetitionSeparator=ediSeparators.repetitionSeparator();
		// Date and time are read in two separate clock calls, so a build made right at midnight
		// can pair one day's date with the next day's time.
		this.interchangeDate=LocalDate.now();
		this.interchangeTime=LocalTime.now();
		this.senderIdQualifier=senderIdQualifier;
		this.senderId=senderId;
		this.receiverIdQualifier=receiverIdQualifier;
		this.receiverId=receiverId;
		// A pseudo-random control number may repeat. ISA13 has a width of 9, so a value needing
		// more digits does not fit that width.
		this.controlNumber=UniqueIdGen.generatePseudoRandomIntId();
	}

}
