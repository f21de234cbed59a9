/*
 * Runs App end to end and checks what it prints. Most tests go through run(), which copies
 * stubs/config.properties with some keys overridden into a temp file, calls App.main in this JVM
 * and returns everything printed to System.out. The usage test instead starts App in a child JVM
 * so that its exit status can be read. The S3 check borrows the connection helper from
 * S3ConnectionTest.
 */
package gov.nist.iedison.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Runs App against the local stand-in of stubs/, started by stubs/with-stand-in. */
class AppTest {

	/**
	 * Settings are read as key/value pairs, two at a time. For example, run("a", "1", "b", "2")
	 * sets a=1 and b=2. An odd count throws at settings[i + 1].
	 */
	static String run(String... settings) throws Exception {
		Properties prop = new Properties();
		prop.load(new FileInputStream("stubs/config.properties"));
		for (int i = 0; i < settings.length; i += 2) {
			prop.setProperty(settings[i], settings[i + 1]);
		}
		File config = File.createTempFile("config", ".properties");
		prop.store(new FileOutputStream(config), null);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so each println reaches the buffer before it is read back.
		System.setOut(new PrintStream(printed, true));
		try {
			App.main(new String[] { config.getPath() });
		} finally {
			// System.out is restored in finally, so a throwing main still leaves the real stream
			// in place for later tests.
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void usageWithoutConfigFile() throws Exception {
		// The child JVM uses this JVM's java binary and classpath. Merging stderr into stdout
		// captures the usage text whichever stream it goes to.
		Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), App.class.getName(), "no-such.properties")
				.redirectErrorStream(true).start();
		String printed = new String(app.getInputStream().readAllBytes());

		// A missing config file still ends with exit status 0.
		assertEquals(0, app.waitFor());
		assertTrue(printed.contains("Please provide the configuration file path as a parameter\n"
				+ "Usage: java -jar target/aws-test-0.0.1.jar"), printed);
	}

	@Test
	void checksS3AndSendsDelayedEmailMessage() throws Exception {
		// The nanoTime suffix gives each run a new queue, so the delayed count checked below
		// starts from zero.
		String queue = "email-queue-" + System.nanoTime();
		String printed = run("aws.sqs.name", queue, "aws.key.prefix", "app/");

		assertTrue(printed.contains("Success - Connected to S3 test-bucket\n"), printed);
		// After the run, no non-empty object is listed under app/.
		assertTrue(S3ConnectionTest.connection("test-bucket", "app/").getFileList().isEmpty());
		assertTrue(printed.contains("StandardQueueUrl: http://127.0.0.1:9324/000000000000/" + queue + "\n"
				+ "Success - The Email Message was able to send to SQS " + queue + "\nCompleted\n"), printed);
		AmazonSQS sqs = AmazonSQSClientBuilder.defaultClient();
		// A count of 1 means the single message sent is held back by a delivery delay rather than
		// being visible.
		assertEquals("1", sqs.getQueueAttributes(sqs.getQueueUrl(queue).getQueueUrl(),
				List.of("ApproximateNumberOfMessagesDelayed")).getAttributes().get("ApproximateNumberOfMessagesDelayed"));
	}

	@Test
	void blankKeysTakeTheProviderChain() throws Exception {
		// Both a blank value and an empty value are treated as no key, and the S3 connection still
		// succeeds.
		String printed = run("aws.accessKeyId", " ", "aws.secretKey", "");

		assertTrue(printed.contains("Created S3 connection\nSuccess - Connected to S3 test-bucket\n"), printed);
	}

	@Test
	void failuresAreReportedAndTheRunGoesOn() throws Exception {
		// Both failures are printed, and neither one stops the run from reaching Completed.
		String printed = run("aws.bucket.name", "no-such-bucket", "aws.sqs.name", "no such queue!");

		assertTrue(printed.contains("Failed - Unable connect to S3 no-such-bucket\n"), printed);
		assertTrue(printed.contains("Failed - The Email Message was not able to send to SQS no such queue!\nCompleted\n"),
				printed);
	}

	@Test
	void logsToMainLog() throws Exception {
		Path log = Path.of("logs", "main.log");
		// The log's prior size is used as an offset, so only lines written by this run are
		// searched.
		long before = Files.exists(log) ? Files.size(log) : 0;
		run();

		assertTrue(Files.readString(log).substring((int) before).contains("INFO  gov.nist.iedison.aws.App - Completed"));
	}
}
