/*
 * Reads ReceiveMessage responses. throwReceiveMessageError turns a failed response into an
 * exception, and deserializeReceiveMessageOperationBody fills a ReceiveMessageResponse builder
 * from a successful XML body. The error path reads the body once and rewraps it with withPayload
 * so later deserializers can read it again. The success path first steps into the
 * ReceiveMessageResult wrapper element, then walks its fields, collecting Message entries through
 * deserializeMessageDocument.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.runtime.http.setAseErrorMetadata
import aws.sdk.kotlin.runtime.http.withPayload
import aws.sdk.kotlin.runtime.protocol.xml.parseRestXmlErrorResponse
import aws.sdk.kotlin.services.sqs.model.Message
import aws.sdk.kotlin.services.sqs.model.ReceiveMessageResponse
import aws.sdk.kotlin.services.sqs.model.SqsException
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.response.HttpResponse
import aws.smithy.kotlin.runtime.serde.DeserializationException
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal suspend fun throwReceiveMessageError(context: ExecutionContext, response: HttpResponse): Nothing {
    val body = response.body.readAll()
    val wrappedResponse = response.withPayload(body)
    // An empty body or any parse failure becomes a generic SqsException that keeps the parse error
    // as its cause and gets metadata but no error details.
    val errorDetails = try {
        checkNotNull(body) { "unable to parse error from empty response" }
        parseRestXmlErrorResponse(body)
    } catch (ex: Exception) {
        throw SqsException("Failed to parse response as 'awsQuery' error", ex).apply {
            setAseErrorMetadata(this, wrappedResponse, null)
        }
    }

    // Only the OverLimit code maps to a modeled exception; any other code, including an unknown or
    // null one, becomes a plain SqsException with the parsed message.
    when(errorDetails.code) {
        "OverLimit" -> {
            val deserializer = OverLimitDeserializer()
            // Pass wrappedResponse rather than response, because the original body stream has
            // already been consumed.
            throw deserializer.deserialize(context, wrappedResponse).apply {
                setAseErrorMetadata(this, wrappedResponse, errorDetails)
            }
        }
        else -> throw SqsException(errorDetails.message).apply {
            setAseErrorMetadata(this, wrappedResponse, errorDetails)
        }
    }
}

internal fun deserializeReceiveMessageOperationBody(
    builder: ReceiveMessageResponse.Builder,
    payload: ByteArray
) {
    val deserializer = XmlDeserializer(payload)

    val unwrapResultDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("ReceiveMessageResult"))
    val rootDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ReceiveMessageResponse"))
        field(unwrapResultDescriptor)
    }

    // the result members are wrapped in a ReceiveMessageResult element
    val unwrapResultField = deserializer.deserializeStruct(rootDescriptor).findNextFieldIndex()
    // The first field inside the root must be ReceiveMessageResult; an empty document or a
    // different first element ends with a DeserializationException.
    if (unwrapResultField == null || unwrapResultField != unwrapResultDescriptor.index) {
        throw DeserializationException("failed to unwrap ReceiveMessage response")
    }

    // Flattened means Message elements sit directly in the result, one per entry, with no element
    // wrapping the list.
    val messageDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Message"), Flattened)
    val resultDescriptor = SdkObjectDescriptor.build {
        trait(XmlNamespace("http://queue.amazonaws.com/doc/2012-11-05/"))
        trait(XmlSerialName("ReceiveMessageResult"))
        field(messageDescriptor)
    }

    val iterator = deserializer.deserializeStruct(resultDescriptor)
    loop@ while (true) {
        when (iterator.findNextFieldIndex()) {
            messageDescriptor.index -> {
                val messages = mutableListOf<Message>()
                val elements = deserializer.deserializeList(messageDescriptor)
                while (elements.hasNextElement()) {
                    // An entry without a value is consumed by deserializeNull and left out, so the
                    // list holds only parsed messages.
                    if (elements.nextHasValue()) {
                        messages.add(deserializeMessageDocument(deserializer))
                    } else {
                        elements.deserializeNull()
                    }
                }
                // Each time the Message field is found the list is replaced, so if Message entries
                // come in separate runs only the last run's messages are kept.
                builder.messages = messages
            }
            // A null index means no fields remain; any other field is skipped, so unknown elements
            // do not stop parsing.
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
