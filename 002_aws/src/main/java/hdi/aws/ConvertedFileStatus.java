/*
 * Records each converted file's input location, output location and output format.
 */
package hdi.aws;

import hdi.edi.converter.OutputFormat;

public record ConvertedFileStatus(
        String inBucket,
        String inKey,
        String outBucket,
        String outKey,
        OutputFormat outFormat
) {
}
