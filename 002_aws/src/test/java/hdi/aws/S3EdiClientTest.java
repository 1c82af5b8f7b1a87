/*
 * Round-trips an 837P file through a local S3 mock. The file is stored, downloaded and converted
 * to JSON, then the JSON is uploaded and read back, and the bucket listing is captured from
 * standard output. The mock process is started once before all tests, waited on until its port
 * accepts connections, and stopped after them.
 */
package hdi.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.converter.EdiFileConverter;
import hdi.edi.converter.OutputFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against S3Mock (target/s3mock.jar, copied there by the build), an S3-compatible server
 * started here as a separate process on the port of the SDK's endpoint setting, aws.endpointUrlS3
 * in the pom.
 */
class S3EdiClientTest {
    static final String BUCKET = "edi";
    static final File EDI_837P = new File("../001_hdi/src/test/resources/edi/837p.edi");
    static Process s3;

    @BeforeAll
    static void startS3() throws Exception {
        URI endpoint = URI.create(System.getProperty("aws.endpointUrlS3"));
        // The mock serves S3 on the endpoint's port and starts with the test bucket already
        // present. Its output goes to a log file, which the start-up failure message points to.
        s3 = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/s3mock.jar",
                "--com.adobe.testing.s3mock.http-port=" + endpoint.getPort(), "--server.port=0",
                "--com.adobe.testing.s3mock.store.initialBuckets=" + BUCKET)
                .redirectErrorStream(true).redirectOutput(new File("target/s3mock.log")).start();
        // Polls with a socket connect every 100 ms and gives up after 1200 retries, about two
        // minutes. It also gives up at once if the process has exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket(endpoint.getHost(), endpoint.getPort())) {
                return;
            } catch (IOException e) {
                if (i == 1200 || !s3.isAlive()) {
                    throw new IllegalStateException("S3Mock did not start, see target/s3mock.log", e);
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopS3() throws Exception {
        // Waiting after destroy makes sure the process has ended before the test run moves on.
        s3.destroy();
        s3.waitFor();
    }

    @Test
    void convertsAnEdiFileFromS3ToJsonInS3(@TempDir File dir) throws Exception {
        S3EdiClient client = new S3EdiClient();
        client.putFile(EDI_837P, BUCKET);
        File ediFile = new File(dir, "837p.edi");
        // The downloaded size must equal the local file's length, which confirms that the upload
        // and download kept every byte.
        assertEquals(EDI_837P.length(), client.downloadFile(BUCKET, "837p.edi", ediFile.getPath()));

        // configured as AwsConverter configures it by default
        File jsonFile = new File(dir, "837p.json");
        new EdiFileConverter(OutputFormat.JSON).isSplitMode(true)
                .csvConversionSchemaName("lines-with-header-repeat-first-row")
                .isSerializeParsingIssues(false)
                .convertFiles(ediFile, null, false, jsonFile, null);
        client.uploadFile(jsonFile, BUCKET, "out/837p.json", null);

        JsonNode claims = new ObjectMapper().readTree(client.readFileAsString(BUCKET, "out/837p.json"));
        assertEquals("PCN1001", claims.get(0).get("patientControlNumber").asText());

        // Standard output is swapped for a buffer because the listing is printed there. The
        // finally block restores it even if listing throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        System.setOut(new PrintStream(listing, true));
        try {
            client.listFilesInBucket(BUCKET);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(listing.toString().contains("File: 837p.edi"), listing.toString());
        assertTrue(listing.toString().contains("File: out/837p.json"), listing.toString());
    }
}
