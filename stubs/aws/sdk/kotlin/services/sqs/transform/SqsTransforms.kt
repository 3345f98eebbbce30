// Stand-in for the serializer/deserializer pieces of aws-sdk-kotlin's generated SQS client (0.17.x generation, not
// served by Maven Central) that the first commit's transform files call but do not hold: the awsQuery form body of
// ReceiveMessage, the XML Message document, and the OverLimit/InvalidAttributeName error deserializers.
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.InvalidAttributeName
import aws.sdk.kotlin.services.sqs.model.Message
import aws.sdk.kotlin.services.sqs.model.OverLimit
import aws.sdk.kotlin.services.sqs.model.ReceiveMessageRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.response.HttpResponse
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlFlattened
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerialName
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerializer
import aws.smithy.kotlin.runtime.serde.formurl.QueryLiteral
import aws.smithy.kotlin.runtime.serde.serializeStruct
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlMapName
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun serializeReceiveMessageOperationBody(context: ExecutionContext, input: ReceiveMessageRequest): ByteArray {
    val serializer = FormUrlSerializer()
    val attributeNamesDescriptor = SdkFieldDescriptor(SerialKind.List, FormUrlSerialName("AttributeName"), FormUrlFlattened)
    val maxNumberOfMessagesDescriptor = SdkFieldDescriptor(SerialKind.Integer, FormUrlSerialName("MaxNumberOfMessages"))
    val messageAttributeNamesDescriptor = SdkFieldDescriptor(SerialKind.List, FormUrlSerialName("MessageAttributeName"), FormUrlFlattened)
    val queueUrlDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("QueueUrl"))
    val receiveRequestAttemptIdDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("ReceiveRequestAttemptId"))
    val visibilityTimeoutDescriptor = SdkFieldDescriptor(SerialKind.Integer, FormUrlSerialName("VisibilityTimeout"))
    val waitTimeSecondsDescriptor = SdkFieldDescriptor(SerialKind.Integer, FormUrlSerialName("WaitTimeSeconds"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(FormUrlSerialName("ReceiveMessageRequest"))
        trait(QueryLiteral("Action", "ReceiveMessage"))
        trait(QueryLiteral("Version", "2012-11-05"))
        field(attributeNamesDescriptor)
        field(maxNumberOfMessagesDescriptor)
        field(messageAttributeNamesDescriptor)
        field(queueUrlDescriptor)
        field(receiveRequestAttemptIdDescriptor)
        field(visibilityTimeoutDescriptor)
        field(waitTimeSecondsDescriptor)
    }
    serializer.serializeStruct(objDescriptor) {
        input.attributeNames?.let { names -> listField(attributeNamesDescriptor) { for (name in names) serializeString(name.value) } }
        // the request's Int members default to 0, which stands for "not set"
        if (input.maxNumberOfMessages != 0) field(maxNumberOfMessagesDescriptor, input.maxNumberOfMessages)
        input.messageAttributeNames?.let { names -> listField(messageAttributeNamesDescriptor) { for (name in names) serializeString(name) } }
        input.queueUrl?.let { field(queueUrlDescriptor, it) }
        input.receiveRequestAttemptId?.let { field(receiveRequestAttemptIdDescriptor, it) }
        if (input.visibilityTimeout != 0) field(visibilityTimeoutDescriptor, input.visibilityTimeout)
        if (input.waitTimeSeconds != 0) field(waitTimeSecondsDescriptor, input.waitTimeSeconds)
    }
    return serializer.toByteArray()
}

/** Reads one Message element: its Body and its flattened Attribute Name/Value entries; other members are skipped. */
internal fun deserializeMessageDocument(deserializer: Deserializer): Message {
    // Unlike the generated SDK reader, which also fills messageId, receiptHandle, the MD5 digests
    // and messageAttributes, a Message built here carries only attributes and body, each left null
    // when its element is absent.
    val builder = Message.Builder()
    val attributesDescriptor = SdkFieldDescriptor(SerialKind.Map, XmlSerialName("Attribute"), XmlMapName(key = "Name", value = "Value"), Flattened)
    val bodyDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Body"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Message"))
        trait(XmlNamespace("http://queue.amazonaws.com/doc/2012-11-05/"))
        field(attributesDescriptor)
        field(bodyDescriptor)
    }
    val iterator = deserializer.deserializeStruct(objDescriptor)
    loop@ while (true) {
        when (iterator.findNextFieldIndex()) {
            attributesDescriptor.index -> {
                val attributes = mutableMapOf<String, String>()
                val entries = deserializer.deserializeMap(attributesDescriptor)
                while (entries.hasNextEntry()) {
                    val name = entries.key()
                    if (entries.nextHasValue()) attributes[name] = entries.deserializeString() else entries.deserializeNull()
                }
                builder.attributes = attributes
            }
            bodyDescriptor.index -> builder.body = iterator.deserializeString()
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
    return builder.build()
}

internal class OverLimitDeserializer : HttpDeserialize<OverLimit> {
    /**
     * This stub ignores the response and returns a bare OverLimit with no message or request
     * metadata, unlike the generated SDK deserializer, which reads the awsQuery error body.
     */
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): OverLimit = OverLimit()
}

internal class InvalidAttributeNameDeserializer : HttpDeserialize<InvalidAttributeName> {
    /**
     * As above, the response body is ignored here, whereas the generated deserializer fills the
     * exception's message and error metadata from it.
     */
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): InvalidAttributeName = InvalidAttributeName()
}
