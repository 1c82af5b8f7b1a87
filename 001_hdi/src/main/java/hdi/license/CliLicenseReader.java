package hdi.license;

import hdi.edi.csv.SchemaHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and checks the licence file in the conf directory (resolved as for the CSV schemas by
 * {@link SchemaHolder#getConfigDir()}).
 * <p>
 * A licence is one line of text: {@code <payload>.<signature>}, both Base64. The payload is
 * properties text holding at least {@code expiration=yyyy-MM-dd}; the signature is SHA256withRSA
 * over the payload bytes, made with the vendor's private key. It is verified against the vendor's
 * public key, an X.509 DER resource at {@value #PUBLIC_KEY_RESOURCE}. When that resource is
 * missing nothing can be verified, so every licence is refused as not genuine.
 */
public class CliLicenseReader {

    public static final String LICENSE_FILE_NAME = "license.lic";
    static final String PUBLIC_KEY_RESOURCE = "/license/public_key.der";
    static final String LICENSE_REQUEST_URL = "https://vendor.example/products/license-request";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String EXPIRATION_PROPERTY = "expiration";

    /**
     * Returns null when there is no licence file; throws LicenseException when the file is there
     * but the licence is not genuine. An expired licence is returned as is.
     */
    public LicenseInfo readLicense() {
        File licenseFile = getLicenseFile();
        // isFile is false both for a missing path and for a directory, and both count as no
        // licence.
        if (!licenseFile.isFile()) {
            return null;
        }
        String license = readFile(licenseFile);
        // verifyLicense throws on every failure, so a non-null result is always verified.
        return verifyLicense(license, licenseFile, "License file " + licenseFile.getPath());
    }

    public void checkLicense() {
        LicenseInfo licenseInfo = readLicense();
        if (licenseInfo == null) {
            throw new LicenseException("License file not found! It is expected at %s. Request your license at %s",
                    getLicenseFile().getAbsolutePath(), LICENSE_REQUEST_URL);
        }
        // A genuine but expired licence fails here, after the genuineness check.
        checkNotExpired(licenseInfo);
    }

    private File getLicenseFile() {
        return new File(SchemaHolder.getConfigDir(), LICENSE_FILE_NAME);
    }

    @SneakyThrows(IOException.class)
    private String readFile(File licenseFile) {
        // Decoded leniently, so a file that is not text fails verification instead of reading.
        return new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @param licenseFile null when the licence did not come from a file
     * @param source names the licence in messages, e.g. "License file conf/license.lic"
     */
    static LicenseInfo verifyLicense(String license, File licenseFile, String source) {
        // Whitespace is dropped so a licence wrapped over several lines still reads.
        String token = StringUtils.deleteWhitespace(license);
        // A null licence gives null parts and a blank one an empty array, so both fail the length
        // check. Adjacent dots count as one separator.
        String[] parts = StringUtils.split(token, '.');
        if (parts == null || parts.length != 2) {
            throw notGenuine(source, "it is not in the license format", null);
        }
        byte[] payload;
        byte[] signature;
        try {
            // The basic decoder rejects the URL-safe characters '-' and '_'. Line breaks were
            // already removed above.
            payload = Base64.getDecoder().decode(parts[0]);
            signature = Base64.getDecoder().decode(parts[1]);
        } catch (IllegalArgumentException e) {
            throw notGenuine(source, "it is not in the license format", e);
        }

        PublicKey publicKey = loadPublicKey();
        if (publicKey == null) {
            throw notGenuine(source, "it cannot be verified because the vendor's public key is missing or unreadable in this build", null);
        }
        boolean isVerified;
        try {
            // GeneralSecurityException here covers an unknown algorithm, an unusable key and
            // malformed signature bytes.
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload);
            isVerified = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw notGenuine(source, "its signature cannot be verified", e);
        }
        // false means the payload was altered or was signed with another key.
        if (!isVerified) {
            throw notGenuine(source, "its signature does not match the vendor's public key", null);
        }

        // Only signed content is read.
        return new LicenseInfo(licenseFile, readExpiration(payload, source));
    }

    @SneakyThrows(IOException.class)
    private static LocalDate readExpiration(byte[] payload, String source) {
        Properties props = new Properties();
        // Properties rules apply: with a duplicate key the last value wins, and '#' lines are
        // comments.
        props.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
        String expiration = props.getProperty(EXPIRATION_PROPERTY);
        if (StringUtils.isBlank(expiration)) {
            throw notGenuine(source, "it has no expiration date", null);
        }
        try {
            // Only the ISO yyyy-MM-dd form parses. Surrounding spaces are stripped first.
            return LocalDate.parse(expiration.strip());
        } catch (DateTimeParseException e) {
            throw notGenuine(source, "its expiration date is invalid", e);
        }
    }

    static void checkNotExpired(LicenseInfo licenseInfo) {
        // The expiration day itself is still valid; expiry starts the day after.
        if (licenseInfo.isExpired()) {
            throw new LicenseException("License expired on %s! Request your license at %s",
                    licenseInfo.expiration(), LICENSE_REQUEST_URL);
        }
    }

    /**
     * Null when the key resource is missing or unreadable, so the caller refuses the licence.
     */
    private static PublicKey loadPublicKey() {
        // The leading slash resolves the resource from the classpath root, not from this package.
        try (InputStream in = CliLicenseReader.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) {
                return null;
            }
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(in.readAllBytes());
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    private static LicenseException notGenuine(String source, String reason, Throwable cause) {
        // cause is typed Throwable, so this picks the (msg, cause, args) constructor even when
        // cause is null, and the cause is never taken as a format argument.
        return new LicenseException("%s is not genuine: %s. Request your license at %s",
                cause, source, reason, LICENSE_REQUEST_URL);
    }
}
