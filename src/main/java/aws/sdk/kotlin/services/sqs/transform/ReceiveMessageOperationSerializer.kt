/*
 * Builds the HTTP request for a ReceiveMessage call: a POST to the root path whose body holds the
 * form-URL-encoded bytes from serializeReceiveMessageOperationBody. The class holds no state, so
 * one instance can be reused for every request.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.ReceiveMessageRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.content.ByteArrayContent
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url

internal class ReceiveMessageOperationSerializer : HttpSerialize<ReceiveMessageRequest> {
    override suspend fun serialize(context: ExecutionContext, input: ReceiveMessageRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()

        builder.method = HttpMethod.POST
        builder.url {
            path = "/"
        }

        val payload = serializeReceiveMessageOperationBody(context, input)
        builder.body = ByteArrayContent(payload)

        // setMissing adds the form-URL Content-Type only when the header is absent, leaving one
        // that is already set as it is.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-www-form-urlencoded")
        }

        return builder
    }
}
