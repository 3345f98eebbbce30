package config

/**
 * The deployment's AWS credentials for the SQS queue. They are not in the source tree, so each answers
 * no value.
 */
object AwsCredentials {
    fun accessKeyId(): String? = null

    fun secretAccessKey(): String? = null
}
