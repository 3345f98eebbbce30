/*
 * Builds the HTTP request for ListQueues: a POST to the root path whose body is the
 * form-url-encoded bytes produced by serializeListQueuesOperationBody.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.ListQueuesRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.content.ByteArrayContent
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url

/**
 * Serializer for ListQueues that builds the HTTP request.
 */
internal class ListQueuesOperationSerializer : HttpSerialize<ListQueuesRequest> {
    /**
     * Only the method, path, body and content type are set here, and every input field travels in
     * the body, none in the URL or headers.
     */
    override suspend fun serialize(context: ExecutionContext, input: ListQueuesRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST

        builder.url {
            path = "/"
        }

        val payload = serializeListQueuesOperationBody(context, input)
        builder.body = ByteArrayContent(payload)
        if (builder.body !is HttpBody.Empty) {
            // setMissing keeps any Content-Type a caller has already placed on the builder.
            builder.headers.setMissing("Content-Type", "application/x-www-form-urlencoded")
        }
        return builder
    }
}
