package hdi.util;

import org.apache.commons.lang3.StringUtils;

public class NdcUtils {

	public static final int LABELER_LENGTH = 5;
	public static final int PRODUCT_CODE_LENGTH = 4;

	/**
	 * Takes a string representation of the labeler and product
	 * with format XXXXX-XXXX, converts to 9 digit without dash.
	 * 
	 * @param code
	 * @return
	 */
	public static String normalizeLabelerAndProductCode(String code) {
		// A dash means the input is already segmented, for example "123-45" becomes "001230045".
		if (StringUtils.contains(code, '-')) {
			code = productNdcTo54(code);
		}
		else {
			int labelerAndProductLength = LABELER_LENGTH + PRODUCT_CODE_LENGTH;
			// Without a dash, the first nine characters are taken, so "12345678901" becomes
			// "123456789" and a short "1234" becomes "000001234".
			code = StringUtils.left(code, labelerAndProductLength);
			if (StringUtils.length(code) < labelerAndProductLength) {
				code = StringUtils.leftPad(code, labelerAndProductLength, '0');
			}
		}
		return code;
	}
	
	/**
	 * Will take the product NDC (before normalizing it to 54), split it into 
	 * tokens, and then pad individual tokens to the 5-4 representation.
	 * The final result will be a string without a dash
	 * 
	 * @param productNdc
	 * @return
	 */
	public static String productNdcTo54(String productNdc) {
		String[] tokens = StringUtils.split(productNdc, '-');

		if (tokens.length == 0) {
			return productNdc;
		}
		String labeler = tokens[0];
		labeler = StringUtils.leftPad(labeler, LABELER_LENGTH, '0');
		
		// With a labeler and no product, only the five padded labeler digits come back.
		if (tokens.length < 2) {
			return labeler;
		}
		
		String productCode = tokens[1];
		// leftPad never truncates, so segments longer than 5 or 4 give a longer result.
		productCode = StringUtils.leftPad(productCode, PRODUCT_CODE_LENGTH, '0');
		
		return labeler + productCode;
	}

	/**
	 * Take the FDA product code provided by EDI and extract the package code from it.
	 * The input is typically in the form LABELER-PRODUCT-PACKAGE, but can also be just PRODUCT_PACKAGE 
	 * (without any dash). Or just the product code alone.
	 * 
	 * If not enough tokens are present
	 * for the package code (such as the input is only labeler-product), then NULL is returned.
	 * 		
	 * @param codeFromEdi	input to process
	 * @return				package code, or NULL if not found (no error thrown then)
	 */
	public static String packageCodeFromEdiCode(String codeFromEdi) {
		// Empty segments are kept, so "a--c" still puts "c" at index 2. A null input gives a null
		// array and throws here.
		String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(codeFromEdi, "-");
		
		String packageCode = null;
		if (tokens.length == 1) {
			// An undashed code of eleven or more characters is taken to end in a two-digit package
			// code; shorter codes give null.
			if (StringUtils.length(codeFromEdi) >= 11) {
				packageCode = StringUtils.right(codeFromEdi, 2);
			}
		} else if (tokens.length >= 3) {
			packageCode = tokens[2];
		}
		
		return packageCode;
	}

}
