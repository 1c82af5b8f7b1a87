package hdi.license;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a licence given in an environment variable, for runs without a conf directory such as
 * the AWS Lambda.
 */
public class LicenseChecker {

    public static final String LICENSE_ENV_VAR = "EDI_CONVERT_LICENSE";

    public void checkLicenseFromEnvVars() {
        String license = System.getenv(LICENSE_ENV_VAR);
        // A blank variable counts as missing, so it gets the not-found message instead of a format
        // error.
        if (StringUtils.isBlank(license)) {
            throw new LicenseException("License not found! Set the environment variable %s to your license. Request your license at %s",
                    LICENSE_ENV_VAR, CliLicenseReader.LICENSE_REQUEST_URL);
        }
        // Same verification as a licence file. The file is null because none exists.
        LicenseInfo licenseInfo = CliLicenseReader.verifyLicense(license, null,
                "The license in the environment variable " + LICENSE_ENV_VAR);
        CliLicenseReader.checkNotExpired(licenseInfo);
    }
}
