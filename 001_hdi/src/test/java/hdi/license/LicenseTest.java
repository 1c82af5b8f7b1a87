/*
 * Covers three refusals of the licence check. A command-line run fails without writing output when
 * no licence file is found. Licence text whose signature is missing or forged is rejected as not
 * genuine. The environment-variable check fails when its variable is unset. Each test works in its
 * own temporary directory.
 */
package hdi.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.cli.CliMain;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class LicenseTest {

    @TempDir
    Path dir;

    @Test
    void cliRefusesWithoutLicense() throws Exception {
        File edi = new File(getClass().getResource("/edi/837p.edi").toURI());
        File out = dir.resolve("out.json").toFile();
        StringWriter err = new StringWriter();

        // configured as CliMain.main does, which ends the JVM on failure
        int exitCode = new CommandLine(new CliMain()).setCaseInsensitiveEnumValuesAllowed(true).setErr(new PrintWriter(err))
                .execute(edi.getPath(), "-o", out.getPath());

        // Together, the non-zero exit code, the not-found message on the captured error stream and
        // the absent output file show that the run stopped before converting anything.
        assertNotEquals(0, exitCode);
        assertTrue(err.toString().contains("License file not found!"), err.toString());
        assertFalse(out.exists());
    }

    /**
     * The reader only finds its file through environment variables or ./conf, so the file's text
     * is checked with the same verification readLicense() applies to it.
     */
    @Test
    void licenseWithForgedOrMissingSignatureIsRefused() throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        String payload = base64.encodeToString("expiration=2999-12-31".getBytes(StandardCharsets.UTF_8));
        String forgedSignature = base64.encodeToString("not a signature".getBytes(StandardCharsets.UTF_8));
        // Three contents are tried: plain text, a Base64 payload with no signature part, and that
        // payload joined by a dot to a Base64 string that is not a valid signature. Each must fail
        // with the same message.
        for (String content : new String[] {"garbage", payload, payload + "." + forgedSignature}) {
            Path licenseFile = Files.writeString(dir.resolve(CliLicenseReader.LICENSE_FILE_NAME), content);
            var e = assertThrows(LicenseException.class,
                    () -> CliLicenseReader.verifyLicense(Files.readString(licenseFile), licenseFile.toFile(), "License file " + licenseFile));
            assertTrue(e.getMessage().contains("is not genuine"), e.getMessage());
        }
    }

    @Test
    void envVarCheckRefusesWhenUnset() {
        // This passes only while the test environment leaves the variable unset, and the message
        // must name that variable.
        var e = assertThrows(LicenseException.class, () -> new LicenseChecker().checkLicenseFromEnvVars());
        assertTrue(e.getMessage().contains(LicenseChecker.LICENSE_ENV_VAR), e.getMessage());
    }
}
