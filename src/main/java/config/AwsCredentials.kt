package config

/**
 * The deployment's AWS credentials for the SQS queue. They are not in the source tree, so each answers
 * an empty value (no key is invented); empty rather than null because StaticCredentialsProvider
 * refuses null credentials, which would keep RegisterService from being created.
 */
object AwsCredentials {
    fun accessKeyId(): String = ""

    fun secretAccessKey(): String = ""
}
