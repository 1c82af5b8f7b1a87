/*
 * Builds the lines picocli prints for the version option. The first line holds the command name
 * and the jar's implementation version, or "Unknown". The second gives the license status. A
 * third, with the license file path, appears only when a license was read from a file.
 */
package hdi.edi.cli;

import hdi.license.CliLicenseReader;
import hdi.license.LicenseInfo;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

public class CliVersionProvider implements CommandLine.IVersionProvider {

    private final CliLicenseReader licenseReader = new CliLicenseReader();

    @SuppressWarnings("JvmTaintAnalysis")
    public String[] getVersion() {
        List<String> infoLines = new ArrayList<>();
        // This is null when no manifest supplies a version, for example when running from unpacked
        // classes.
        String version = CliVersionProvider.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "Unknown";
        }
        // picocli replaces ${COMMAND-FULL-NAME} with the command name when it prints the version.
        infoLines.add("${COMMAND-FULL-NAME} " + version);

        LicenseInfo licenseInfo = licenseReader.readLicense();
        String licenseInfoStr;
        if (licenseInfo == null) {
            licenseInfoStr = "License file not found!";
        } else {
            // An expired license reports its past date; a valid one reports the date and the days
            // left.
            if (licenseInfo.isExpired()) {
                licenseInfoStr = "License expired on " + licenseInfo.expiration() +
                        "! Request your license at https://vendor.example/products/license-request";
            } else {
                licenseInfoStr = "License expires on " + licenseInfo.expiration() +
                        " in " + licenseInfo.expirationInDays() + " days";
            }
        }
        infoLines.add(licenseInfoStr);
        // A missing license already gave its status line above, so no file line is added.
        if (licenseInfo != null && licenseInfo.licenseFile() != null) {
            String licenseFileStr = "License file: " + licenseInfo.licenseFile().getPath();
            infoLines.add(licenseFileStr);
        }

        return infoLines.toArray(new String[0]);
    }
}
