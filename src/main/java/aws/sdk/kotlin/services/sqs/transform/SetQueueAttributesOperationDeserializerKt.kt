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
    // Read the body once; the same bytes feed both parsing and the wrapped response.
    val payload = response.body.readAll()
    val wrappedResponseBuilder = response.withPayload(payload)

    val errorDetails = try {
        // An empty body fails here so it is reported through the same catch as a malformed one.
        val payload2 = payload ?: error("unable to parse error from empty response")
        parseRestXmlErrorResponse(payload2)
    } catch (ex: Exception) {
        val err = SqsException("Failed to parse response as 'awsQuery' error", ex)
        setAseErrorMetadata(err, wrappedResponseBuilder, null)
        throw err
    }

    // Any code other than InvalidAttributeName becomes a generic SqsException with the server
    // message.
    val err = when (errorDetails.code) {
        "InvalidAttributeName" -> InvalidAttributeNameDeserializer().deserialize(context, wrappedResponseBuilder)
        else -> SqsException(message = errorDetails.message)
    }

    setAseErrorMetadata(err, wrappedResponseBuilder, errorDetails)
    throw err
}
