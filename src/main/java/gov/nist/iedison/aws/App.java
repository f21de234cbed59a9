/*
 * Command-line smoke test that reads a properties file named by the first argument, then checks S3
 * and SQS access in turn. It builds an S3Connection from the aws.* properties, uploads a small
 * temporary text file and, if that works, deletes it again, printing whether the bucket was
 * reachable. It then gets the URL of the named SQS queue through a credentials chain in US East 1
 * and sends one delayed JSON message, reporting success only on HTTP 200. Once the config has
 * loaded, most failures are printed or logged instead of thrown, so the run still reaches
 * "Completed".
 */
package gov.nist.iedison.aws;

import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.auth.WebIdentityTokenCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class App {

	final static Logger log = LogManager.getLogger(App.class);

	public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException {

		// Puts logFilename into the log4j thread context before any logging, so a logging
		// configuration keyed on it sees the value for this thread.
		ThreadContext.put("logFilename", "main");

		Properties prop = new Properties();

		String propFilePath = "";

		// With no argument the path stays empty, and new File("") never exists, so the usage
		// branch below runs.
		if (args.length > 0 && args[0] != null) {
			propFilePath = args[0];
		}

		File propFile = new File(propFilePath);

		InputStream inputStream = null;

		if (propFile.exists()) {
			System.out.println("loading from parameter input file");
			inputStream = new FileInputStream(propFile);
		} else {
			System.out.println("Please provide the configuration file path as a parameter");
			System.out.println("Usage: java -jar target/aws-test-0.0.1.jar \"C:/docker/config.properties\"");
			// Exits with status 0 even though no configuration was given.
			System.exit(0);
		}

		try {
			prop.load(inputStream);
		} catch (IOException e) {
			log.warn("Unable to load config.properties for environment configuration.  Default to dev config.");
			e.printStackTrace();
			System.exit(0);
		}
		// Reached only after a successful load, because a load failure exits first.
		inputStream.close();

		// Missing properties come back as null; S3Connection turns a null prefix into "" and falls
		// back to a credentials chain when either key is null or blank.
		String bucketName = prop.getProperty("aws.bucket.name");
		String sqsName = prop.getProperty("aws.sqs.name");
		String keyPrefix = prop.getProperty("aws.key.prefix");
		String accessKey = prop.getProperty("aws.accessKeyId");
		String secretKey = prop.getProperty("aws.secretKey");
		String region = prop.getProperty("aws.region");

		S3Connection s3 = new S3Connection(bucketName, keyPrefix, accessKey, secretKey, region);

		File temp = null;
		String fileName = "s3-adim-update-test-file-1";
		String fileNameExt = ".txt";

		try {

			// createTempFile inserts generated characters between prefix and suffix, so the local
			// name differs from the S3 key, which is fileName + fileNameExt, e.g.
			// "s3-adim-update-test-file-1.txt".
			temp = File.createTempFile(fileName, fileNameExt);

			try (BufferedWriter bw = new BufferedWriter(new FileWriter(temp))) {
				bw.write("This is the temporary data written to temp file");
			}
		} catch (IOException ioe) {
			log.warn("Uable to connect to S3 during test", ioe);
		}

		// temp stays null only if createTempFile threw; if the write failed after creation, the
		// upload still runs.
		if (temp != null) {
			boolean isUploaded = s3.uploadLocalFile(temp, fileName + fileNameExt);

			if (isUploaded) {
				System.out.println("Success - Connected to S3 " + bucketName);
				
				try {
					s3.deleteFile(fileName + fileNameExt);
				} catch (Exception e) {
					log.warn("Uable to delete S3 file during test", e);
				}
			} else {
				System.out.println("Failed - Unable connect to S3 " + bucketName);
			}

			// Local removal is deferred until the JVM shuts down.
			temp.deleteOnExit();
		}

		try {

			// Providers are tried in order: web identity token, instance profile, then the local
			// profile file; the access key properties are not used for SQS.
			AWSCredentialsProviderChain providerChain = new AWSCredentialsProviderChain(
					WebIdentityTokenCredentialsProvider.create(),
					InstanceProfileCredentialsProvider.getInstance(),
					new ProfileCredentialsProvider());

			AmazonSQS sqs = AmazonSQSClientBuilder.standard()
					.withCredentials(providerChain).withRegion(Regions.US_EAST_1).build();		
			
			CreateQueueRequest createStandardQueueRequest = new CreateQueueRequest(sqsName);
			// createQueue returns the URL of an existing queue with this name and matching
			// attributes instead of failing.
			String standardQueueUrl = sqs.createQueue(createStandardQueueRequest).getQueueUrl();		
			 
			if (standardQueueUrl != null) {			
				
				System.out.println("StandardQueueUrl: " + standardQueueUrl);
		
	            // The 5-second delay keeps the message hidden from consumers for that long after
	            // sending.
	            SendMessageRequest sendMsgRequest = new SendMessageRequest()
	                    .withQueueUrl(standardQueueUrl)
	                    .withMessageBody("{recipientEmail: \"test.user@mail.example\", fromEmail: \"test.user@mail.example\", fromName: \"Test User\", subject: \"SQS Test\", body: \"Testing SQS on UAT\", bccEmail: \"\", templateId: 0}")
	                    .withDelaySeconds(5);
	
	            SendMessageResult result = sqs.sendMessage(sendMsgRequest);
	            
				if (result != null && result.getSdkHttpMetadata().getHttpStatusCode() == 200) {
					System.out.println("Success - The Email Message was able to send to SQS " + sqsName);
				} else {
					System.out.println("Failed - The Email Message was not able to send to SQS " + sqsName);
                }
			}
				

		} catch (Exception e) {
			// Any SDK or network exception in the SQS block ends up here with the same failure
			// text as a non-200 result.
			System.out.println("Failed - The Email Message was not able to send to SQS " + sqsName);
			e.printStackTrace();
        }

		log.info("Completed");
		System.out.println("Completed");
	}
}
