/*
 * Always throws for a failed set-queue-attributes response. It reads the body once, parses it as
 * an XML error, and lets the error code choose which exception to build. It then attaches error
 * metadata from the saved payload before throwing.
 */
@file:JvmName("SetQueueAttributesOperationDeserializerKt")

package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.runtime.http.setAseErrorMetadata
import aws.sdk.kotlin.runtime.http.withPayload
import aws.sdk.kotlin.runtime.protocol.xml.parseRestXmlErrorResponse
import aws.sdk.kotlin.services.sqs.model.SqsException
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal suspend fun throwSetQueueAttributesError(context: ExecutionContext, response: HttpResponse): Nothing {
    val payload = response.body.readAll()
    val wrappedResponse = response.withPayload(payload)

    // A null payload or a parse failure is rethrown as an SqsException that wraps the cause, with
    // metadata set but no parsed details.
    val errorDetails = try {
        payload ?: error("unable to parse error from empty response")
        parseRestXmlErrorResponse(payload)
    } catch (ex: Exception) {
        val err = SqsException("Failed to parse response as 'awsQuery' error", ex)
        setAseErrorMetadata(err, wrappedResponse, null)
        throw err
    }

    // Only the InvalidAttributeName code gets its own deserializer, and any other code falls back
    // to an SqsException built from the parsed message.
    val err = when (errorDetails.code) {
        "InvalidAttributeName" -> InvalidAttributeNameDeserializer().deserialize(context, wrappedResponse)
        else -> SqsException(message = errorDetails.message)
    }

    setAseErrorMetadata(err, wrappedResponse, errorDetails)
    throw err
}
