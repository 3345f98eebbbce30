/*
 * Builds the HTTP request for a PurgeQueue call: a POST to the root path whose body holds the
 * form-URL-encoded bytes from serializePurgeQueueOperationBody. The class keeps no state, so one
 * instance can serve any number of requests.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.PurgeQueueRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.content.ByteArrayContent
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url

internal class PurgeQueueOperationSerializer : HttpSerialize<PurgeQueueRequest> {
    override suspend fun serialize(context: ExecutionContext, input: PurgeQueueRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()

        builder.method = HttpMethod.POST
        builder.url {
            path = "/"
        }

        val payload = serializePurgeQueueOperationBody(context, input)
        builder.body = ByteArrayContent(payload)

        // setMissing leaves a Content-Type header that is already present unchanged and only adds
        // the form-URL type when none exists.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/x-www-form-urlencoded")
        }

        return builder
    }
}
