/*
 * Encodes a ListQueuesRequest as a form-url-encoded query body. Its object descriptor carries the
 * Action and Version query literals as traits, and each request field is added as a named field.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.ListQueuesRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerialName
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerializer
import aws.smithy.kotlin.runtime.serde.formurl.QueryLiteral

internal fun serializeListQueuesOperationBody(context: ExecutionContext, input: ListQueuesRequest): ByteArray {
    val serializer = FormUrlSerializer()
    val maxResultsDescriptor = SdkFieldDescriptor(SerialKind.Integer, FormUrlSerialName("MaxResults"))
    val nextTokenDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("NextToken"))
    val queueNamePrefixDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("QueueNamePrefix"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(FormUrlSerialName("ListQueuesRequest"))
        trait(QueryLiteral("Action", "ListQueues"))
        trait(QueryLiteral("Version", "2012-11-05"))
        field(maxResultsDescriptor)
        field(nextTokenDescriptor)
        field(queueNamePrefixDescriptor)
    }

    // Each optional field is written only when non-null, so a request with only maxResults = 5
    // produces a body holding MaxResults alongside the two literals, with nothing for NextToken or
    // QueueNamePrefix.
    val structSerializer = serializer.beginStruct(objDescriptor)
    input.maxResults?.let { structSerializer.field(maxResultsDescriptor, it) }

    input.nextToken?.let { structSerializer.field(nextTokenDescriptor, it) }

    input.queueNamePrefix?.let { structSerializer.field(queueNamePrefixDescriptor, it) }
    structSerializer.endStruct()

    // The returned bytes become the request body in ListQueuesOperationSerializer, which wraps
    // them as ByteArrayContent.
    return serializer.toByteArray()
}
