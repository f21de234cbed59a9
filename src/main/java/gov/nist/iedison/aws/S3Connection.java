/*
 * Performs S3 operations on one bucket under one key prefix: listing non-empty objects, uploading
 * from a file or a stream, and deleting. Each operation builds a fresh client through getS3Client.
 * That method uses the static keys and the configured region when both keys are non-blank, and
 * otherwise a provider chain. Every object key is keyPrefix + name, so callers pass names relative
 * to the prefix. The no-argument constructor leaves bucketName "" and the credentials null.
 */
package gov.nist.iedison.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.auth.WebIdentityTokenCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("deprecation")
public class S3Connection {

	static final Logger log = LogManager.getLogger(S3Connection.class);

	private String bucketName = "";
	private String keyPrefix = "";
	private String accessKey;
	private String secretKey;
	private String region;

	public S3Connection() {

	}

	public S3Connection(String bucketName, String keyPrefix, String accessKey, String secretKey, String region) {
		System.out.println("Creating connection to bucket: " + bucketName);

		this.bucketName = bucketName;
		// Without this, a null prefix would be concatenated as text, turning key "a.txt" into
		// "nulla.txt".
		this.keyPrefix = keyPrefix == null ? "" : keyPrefix;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.region = region;
	}	
	
	/**
	 * A new client is built per call; the signer override forces Signature Version 4 signing.
	 */
	private AmazonS3 getS3Client() {

		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setSignerOverride("AWSS3V4SignerType");

		AmazonS3 s3Client = null;

		// Whitespace-only keys count as missing, e.g. accessKey "  " selects the chain branch.
		if (accessKey == null || "".equals(accessKey.trim())
				|| secretKey == null || "".equals(secretKey.trim())) {

			AWSCredentialsProviderChain providerChain = new AWSCredentialsProviderChain(
					WebIdentityTokenCredentialsProvider.create(),
					InstanceProfileCredentialsProvider.getInstance(),
					new ProfileCredentialsProvider());

			// No region is set here, so the builder resolves it through the SDK's default region
			// lookup and the region field is ignored.
			s3Client = AmazonS3ClientBuilder.standard()
					.withCredentials(providerChain).withClientConfiguration(clientConfiguration).build();

			System.out.println("Created S3 connection");
		} else {
			BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);

			s3Client = AmazonS3ClientBuilder
					.standard()
					.withCredentials(new AWSStaticCredentialsProvider(credentials))
					.withClientConfiguration(clientConfiguration)
					.withRegion(region)
					.build();
		}

		return s3Client;
	}	

	public List<S3ObjectSummary> getFileList() {
		AmazonS3 s3Client = getS3Client();
		// Results come back in pages limited to keys under keyPrefix; the loop below follows them
		// while the listing reports it is truncated.
		ObjectListing objects = s3Client.listObjects(bucketName, keyPrefix);
		List<S3ObjectSummary> fileList = new ArrayList<S3ObjectSummary>();

		boolean more;
		do {
			for (S3ObjectSummary ob : objects.getObjectSummaries()) {
				// skip zero-size objects
				if (ob.getSize() != 0)
					fileList.add(ob);
			}
			// Each listNextBatchOfObjects call continues from the previous listing's marker, so no
			// object is added twice.
			more = objects.isTruncated();
			if (more)
				objects = s3Client.listNextBatchOfObjects(objects);
		} while (more);
		return fileList;
	}	
	
	public boolean uploadLocalFile(File file, String key) {
		try {
			System.out.println("Uploading to " + bucketName + " key " + key);
			// With prefix "uploads/" and key "a.txt" the object is stored as "uploads/a.txt".
			PutObjectRequest request = new PutObjectRequest(bucketName, keyPrefix + key, file);

			ObjectMetadata metadata = new ObjectMetadata();
			// probeContentType returns null when the type cannot be determined.
			metadata.setContentType(Files.probeContentType(file.toPath()));
			request.setMetadata(metadata);

			// Any failure, including a missing file or bad credentials, is logged and reported as
			// false instead of thrown.
			getS3Client().putObject(request);			
			return true;

		} catch (Exception e) {
			log.error("Failed to upload S3 file " + key, e);
			return false;
		}
	}
	
	public boolean uploadFile(InputStream inputStream, String fileName) {

		ObjectMetadata objectMetadata = new ObjectMetadata();

		try {
			// Content length comes from available(), the byte count the stream reports as readable
			// without blocking.
			objectMetadata.setContentLength(inputStream.available());
			
			getS3Client().putObject(
				bucketName,
				keyPrefix + fileName, 
				inputStream, objectMetadata);
			
			return true;			
		}

	    catch(IOException ex) {
	    	log.error("Error uploading file to S3: " + fileName, ex);
	    }
	    catch(Exception ex) {
	    	log.warn("Generic Exception uploading file to S3: " + fileName, ex);
	    }
		return false;
	}	

	public void deleteFile(String fileName) {
		// Unlike the upload methods, exceptions are not caught here and reach the caller.
		getS3Client().deleteObject(new DeleteObjectRequest(bucketName, keyPrefix + fileName));
	}
}
