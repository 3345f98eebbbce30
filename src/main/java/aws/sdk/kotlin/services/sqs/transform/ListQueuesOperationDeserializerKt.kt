/*
 * Turns a raw ListQueues HTTP response into either a thrown SqsException or a filled
 * ListQueuesResponse.Builder. The error path reads the whole body, parses it as a rest-XML error
 * document and attaches the response and parsed details to the exception. The success path reads
 * the XML body in two passes: it first enters the ListQueuesResponse wrapper to reach
 * ListQueuesResult, then walks that result's fields into the builder. The two functions share no
 * state.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.runtime.http.setAseErrorMetadata
import aws.sdk.kotlin.runtime.http.withPayload
import aws.sdk.kotlin.runtime.protocol.xml.parseRestXmlErrorResponse
import aws.sdk.kotlin.services.sqs.model.ListQueuesResponse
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

internal suspend fun throwListQueuesError(context: ExecutionContext, response: HttpResponse): Nothing {
    // The body stream is consumed here, so wrappedResponse pairs the response with the bytes
    // already read for the metadata calls below.
    val payloadBytes = response.body.readAll()
    val wrappedResponse = response.withPayload(payloadBytes)

    val errorDetails = try {
        // A null body raises IllegalStateException here, which the catch below wraps into an
        // SqsException like any other parse failure.
        payloadBytes ?: error("unable to parse error from empty response")
        parseRestXmlErrorResponse(payloadBytes)
    } catch (ex: Exception) {
        throw SqsException("Failed to parse response as 'awsQuery' error", ex).also { sdkErr ->
            setAseErrorMetadata(sdkErr, wrappedResponse, null)
        }
    }

    // Every error code falls to the else branch, so each parsed error becomes a plain SqsException
    // carrying the server message.
    val err = when (errorDetails.code) {
        else -> SqsException(errorDetails.message)
    }
    setAseErrorMetadata(err, wrappedResponse, errorDetails)
    throw err
}

internal fun deserializeListQueuesOperationBody(builder: ListQueuesResponse.Builder, payload: ByteArray) {
    val deserializer = XmlDeserializer(payload)
    val unwrappedResultField = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("ListQueuesResult"))
    val unwrappedResultDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ListQueuesResponse"))
        field(unwrappedResultField)
    }

    // the result struct must be the first element inside the response wrapper
    val unwrapped = deserializer.deserializeStruct(unwrappedResultDescriptor).findNextFieldIndex() == unwrappedResultField.index
    if (!unwrapped) throw DeserializationException("failed to unwrap ListQueues response")

    val nextTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("NextToken"))
    val queueUrlsDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("QueueUrl"), Flattened)
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlNamespace("http://queue.amazonaws.com/doc/2012-11-05/"))
        trait(XmlSerialName("ListQueuesResult"))
        field(nextTokenDescriptor)
        field(queueUrlsDescriptor)
    }

    val iterator = deserializer.deserializeStruct(objDescriptor)
    loop@ while (true) {
        when (iterator.findNextFieldIndex()) {
            nextTokenDescriptor.index -> builder.nextToken = iterator.deserializeString()
            queueUrlsDescriptor.index -> {
                val listIterator = deserializer.deserializeList(queueUrlsDescriptor)
                val col0 = mutableListOf<String>()
                while (listIterator.hasNextElement()) {
                    // Entries with no value are consumed with deserializeNull and dropped, so
                    // three QueueUrl entries with one empty yield a two-element list that replaces
                    // any earlier one on the builder.
                    val el0 = if (listIterator.nextHasValue()) {
                        listIterator.deserializeString()
                    } else {
                        listIterator.deserializeNull()
                        null
                    }
                    if (el0 != null) col0.add(el0)
                }
                builder.queueUrls = col0
            }
            // null means no fields remain in ListQueuesResult, and unrecognised fields are skipped
            // rather than failing.
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
}
