/*
 * Tests S3Connection against test-bucket. Setup and checks use a plain SDK client directly, and
 * the class under test acts through a connection. Each test uses its own key prefix, so objects
 * written by one test are not listed or overwritten by another.
 */
package gov.nist.iedison.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs S3Connection against the local stand-in of stubs/, started by stubs/with-stand-in. */
class S3ConnectionTest {

	static final AmazonS3 s3 = AmazonS3ClientBuilder.defaultClient();

	static S3Connection connection(String bucketName, String keyPrefix) {
		// Passes fixed credential strings and the us-east-1 region. Only the bucket and prefix
		// vary between tests.
		return new S3Connection(bucketName, keyPrefix, "local", "local", "us-east-1");
	}

	@Test
	void fileListSkipsEmptyObjectsAndOtherPrefixes() {
		// These three objects cover one key that is kept, one zero-length object that is skipped,
		// and one key under another prefix that is excluded.
		s3.putObject("test-bucket", "list/a.txt", "a");
		s3.putObject("test-bucket", "list/empty.txt", "");
		s3.putObject("test-bucket", "other/b.txt", "b");

		assertEquals(List.of("list/a.txt"),
				connection("test-bucket", "list/").getFileList().stream().map(S3ObjectSummary::getKey).toList());
	}

	@Test
	void uploadFileStoresStreamUnderPrefix() {
		// The name is appended to the prefix, so "s.txt" is stored at stream/s.txt.
		assertTrue(connection("test-bucket", "stream/").uploadFile(new ByteArrayInputStream("data".getBytes()), "s.txt"));

		assertEquals("data", s3.getObjectAsString("test-bucket", "stream/s.txt"));
	}

	@Test
	void uploadLocalFileStoresProbedContentType() throws Exception {
		File file = File.createTempFile("local", ".txt");
		Files.writeString(file.toPath(), "data");

		assertTrue(connection("test-bucket", "local/").uploadLocalFile(file, "f.txt"));
		// The content type is probed from the .txt file rather than passed in.
		assertEquals("text/plain", s3.getObjectMetadata("test-bucket", "local/f.txt").getContentType());
	}

	@Test
	void uploadsReturnFalseOnMissingBucket() throws Exception {
		// Uploads report a missing bucket by returning false and do not throw.
		S3Connection missing = connection("no-such-bucket", "");

		assertFalse(missing.uploadFile(new ByteArrayInputStream("data".getBytes()), "s.txt"));
		assertFalse(missing.uploadLocalFile(File.createTempFile("local", ".txt"), "f.txt"));
	}

	@Test
	void deleteFileRemovesObjectOrThrows() {
		s3.putObject("test-bucket", "delete/d.txt", "d");
		connection("test-bucket", "delete/").deleteFile("d.txt");

		assertFalse(s3.doesObjectExist("test-bucket", "delete/d.txt"));
		// Unlike the uploads, deleteFile lets AmazonS3Exception reach the caller.
		assertThrows(AmazonS3Exception.class, () -> connection("no-such-bucket", "").deleteFile("d.txt"));
	}
}
