// Stand-in for the SQS model shapes of aws-sdk-kotlin's generated SQS client (0.17.x generation, not served by
// Maven Central) that the first commit's aws/** files and RegisterService use: only the members they call.
package aws.sdk.kotlin.services.sqs.model

import aws.sdk.kotlin.runtime.AwsServiceException
import aws.smithy.kotlin.runtime.ServiceErrorMetadata
import aws.smithy.kotlin.runtime.ServiceException

open class SqsException : AwsServiceException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}

/** ReceiveMessage's error for too many in-flight messages. */
class OverLimit : SqsException() {
    init {
        sdkErrorMetadata.attributes[ServiceErrorMetadata.ErrorType] = ServiceException.ErrorType.Client
    }
}

/** SetQueueAttributes' error for an attribute name the queue does not know. */
class InvalidAttributeName : SqsException() {
    init {
        sdkErrorMetadata.attributes[ServiceErrorMetadata.ErrorType] = ServiceException.ErrorType.Client
    }
}

/** Attribute names as the wire carries them (AttributeName.N); "All" asks for every attribute. */
sealed class QueueAttributeName(val value: String) {
    object All : QueueAttributeName("All")
}

class Message private constructor(builder: Builder) {
    /** System attributes by name, e.g. "SentTimestamp" (ms since the epoch, as text). */
    val attributes: Map<String, String>? = builder.attributes
    val body: String? = builder.body

    class Builder {
        var attributes: Map<String, String>? = null
        var body: String? = null
        fun build(): Message = Message(this)
    }
}

class MessageAttributeValue private constructor(builder: Builder) {
    val binaryListValues: List<ByteArray>? = builder.binaryListValues
    val binaryValue: ByteArray? = builder.binaryValue
    val dataType: String? = builder.dataType
    val stringListValues: List<String>? = builder.stringListValues
    val stringValue: String? = builder.stringValue

    class Builder {
        var binaryListValues: List<ByteArray>? = null
        var binaryValue: ByteArray? = null
        var dataType: String? = null
        var stringListValues: List<String>? = null
        var stringValue: String? = null
        fun build(): MessageAttributeValue = MessageAttributeValue(this)
    }
}

class ListQueuesRequest private constructor(val maxResults: Int?, val nextToken: String?, val queueNamePrefix: String?)

class ListQueuesResponse private constructor() {
    class Builder {
        var nextToken: String? = null
        var queueUrls: List<String>? = null
    }
}

class PurgeQueueRequest private constructor(val queueUrl: String?)

class SetQueueAttributesRequest private constructor(val attributes: Map<String, String>?, val queueUrl: String?)

class SetQueueAttributesResponse private constructor(builder: Builder) {
    class Builder {
        fun build(): SetQueueAttributesResponse = SetQueueAttributesResponse(this)
    }
}

class TagQueueResponse private constructor(builder: Builder) {
    class Builder {
        fun build(): TagQueueResponse = TagQueueResponse(this)
    }
}
