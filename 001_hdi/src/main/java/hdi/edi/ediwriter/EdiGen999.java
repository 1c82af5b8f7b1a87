/*
 * Builds the text of a 999 acknowledgment set for each given transaction. Each set has six
 * segments, ST, AK1, AK2, IK5, AK9 and SE, separated by newlines, and each set is followed by the
 * system line separator. No interchange or group envelope is added.
 */
package hdi.edi.ediwriter;

import hdi.edi.EdiTransaction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EdiGen999 {
	public String gen999(List<EdiTransaction> ediTransactions) {
		StringBuilder buf = new StringBuilder();
		int i = 0;
		for (EdiTransaction ediTransaction : ediTransactions) {
			buf.append(gen999ForTran(ediTransaction, i)).append(System.lineSeparator());
			i++;
		}
		return buf.toString();
	}

	private String gen999ForTran(EdiTransaction ediTransaction,int i) {
		// The control number is the zero-based list index padded to four digits, so index 7 gives
		// 0007. leftPad never shortens, so 12345 stays 12345.
		String controlNumber = StringUtils.leftPad(String.valueOf(i),4,"0");
		String st = join("ST", "999", controlNumber, "005010X231A1");
		String gcn = ediTransaction.groupControlNumber();
		// A transaction without a group control number is acknowledged with 0.
		if (gcn == null) gcn = "0";
		String ak1 = join("AK1", "HC", gcn, ediTransaction.implementationConventionReference());
		String ak2 = join("AK2", "837", ediTransaction.controlNumber(), ediTransaction.implementationConventionReference());
		String ik5 = join("IK5", "A");
		String ak9 = join("AK9", "A", "1", "1", "1");
		// The count 6 matches the six segments from ST through SE.
		String se = join("SE", "6", controlNumber);
		return StringUtils.joinWith("\n",st,ak1,ak2,ik5,ak9,se);
	}

	private String join(String... fields) {
		// The element separator (*) and terminator (~) are fixed here and not taken from
		// EdiSeparators.
		return String.join("*",fields) + "~";
	}
}
