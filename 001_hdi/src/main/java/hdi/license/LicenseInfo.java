package hdi.license;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A licence whose signature has been verified. Only CliLicenseReader creates it.
 */
@Getter
@ToString
@Accessors(fluent = true)
public class LicenseInfo {
    /**
     * Null when the licence did not come from a file, e.g. from an environment variable.
     */
    private final File licenseFile;
    /**
     * The last day on which the licence is valid.
     */
    private final LocalDate expiration;

    LicenseInfo(File licenseFile, LocalDate expiration) {
        this.licenseFile = licenseFile;
        this.expiration = expiration;
    }

    public boolean isExpired() {
        // Valid through the expiration day inclusive, judged on the default time zone's date.
        return LocalDate.now().isAfter(expiration);
    }

    public long expirationInDays() {
        // 0 on the last valid day and 1 the day before it; negative once expired.
        return ChronoUnit.DAYS.between(LocalDate.now(), expiration);
    }
}
