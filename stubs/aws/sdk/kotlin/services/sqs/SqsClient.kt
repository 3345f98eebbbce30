// Stand-in for aws-sdk-kotlin's generated SqsClient (aws.sdk.kotlin:sqs of the 0.17.x generation, not served by
// Maven Central): the members the app calls. receiveMessage runs through the smithy-kotlin 0.12.13 operation
// pipeline with the first commit's ReceiveMessageOperationSerializer/Deserializer and the runtime's default HTTP
// engine, sent to the host of the request's queue URL. Requests are not signed: the queue stand-in checks none.
package aws.sdk.kotlin.services.sqs

import aws.sdk.kotlin.services.sqs.model.ReceiveMessageRequest
import aws.sdk.kotlin.services.sqs.model.ReceiveMessageResponse
import aws.sdk.kotlin.services.sqs.transform.ReceiveMessageOperationDeserializer
import aws.sdk.kotlin.services.sqs.transform.ReceiveMessageOperationSerializer
import aws.smithy.kotlin.runtime.auth.awscredentials.CredentialsProvider
import aws.smithy.kotlin.runtime.http.Url
import aws.smithy.kotlin.runtime.http.engine.DefaultHttpEngine
import aws.smithy.kotlin.runtime.http.operation.SdkHttpOperation
import aws.smithy.kotlin.runtime.http.operation.context
import aws.smithy.kotlin.runtime.http.operation.roundTrip
import aws.smithy.kotlin.runtime.http.sdkHttpClient

class SqsClient private constructor() {
    class Config {
        class Builder {
            var region: String? = null
            var credentialsProvider: CredentialsProvider? = null
        }
    }

    companion object {
        operator fun invoke(block: Config.Builder.() -> Unit): SqsClient = SqsClient().also { Config.Builder().block() }
    }

    private val httpClient = sdkHttpClient(DefaultHttpEngine())

    suspend fun receiveMessage(input: ReceiveMessageRequest): ReceiveMessageResponse {
        val op = SdkHttpOperation.build<ReceiveMessageRequest, ReceiveMessageResponse> {
            serializer = ReceiveMessageOperationSerializer()
            deserializer = ReceiveMessageOperationDeserializer()
            context {
                service = "SQS"
                operationName = "ReceiveMessage"
            }
        }
        // the serializer posts to "/": the endpoint is the queue URL's scheme, host and port
        op.execution.mutate.intercept { req, next ->
            val queueUrl = Url.parse(requireNotNull(input.queueUrl) { "queueUrl is required" })
            req.subject.url.scheme = queueUrl.scheme
            req.subject.url.host = queueUrl.host
            req.subject.url.port = queueUrl.port
            next.call(req)
        }
        return op.roundTrip(httpClient, input)
    }
}
