/*
 * Encodes a PurgeQueueRequest as a form-URL body. A descriptor names the single QueueUrl field and
 * carries fixed Action and Version pairs, and serializeStruct writes them through a fresh
 * FormUrlSerializer whose bytes are returned.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.PurgeQueueRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerialName
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerializer
import aws.smithy.kotlin.runtime.serde.formurl.QueryLiteral
import aws.smithy.kotlin.runtime.serde.serializeStruct

internal fun serializePurgeQueueOperationBody(context: ExecutionContext, input: PurgeQueueRequest): ByteArray {
    val serializer = FormUrlSerializer()
    val queueUrlDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("QueueUrl"))
    val rootDescriptor = SdkObjectDescriptor.build {
        trait(FormUrlSerialName("PurgeQueueRequest"))
        // These QueryLiteral traits put Action=PurgeQueue and Version=2012-11-05 into the body,
        // whatever the input holds.
        trait(QueryLiteral("Action", "PurgeQueue"))
        trait(QueryLiteral("Version", "2012-11-05"))

        field(queueUrlDescriptor)
    }

    serializer.serializeStruct(rootDescriptor) {
        // A null queueUrl writes no QueueUrl field, so the body then holds only the literal pairs.
        input.queueUrl?.let {
            field(queueUrlDescriptor, it)
        }
    }

    return serializer.toByteArray()
}
