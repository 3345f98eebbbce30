/*
 * Builds the HTTP request for setting queue attributes: a POST to the root path whose body is the
 * form-encoded bytes from serializeSetQueueAttributesOperationBody.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.SetQueueAttributesRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.content.ByteArrayContent
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url

internal class SetQueueAttributesOperationSerializer: HttpSerialize<SetQueueAttributesRequest> {
    /**
     * A new builder is returned on each call, and the context is only passed through to body
     * serialization.
     */
    override suspend fun serialize(context: ExecutionContext, input: SetQueueAttributesRequest): HttpRequestBuilder = HttpRequestBuilder().apply {
        method = HttpMethod.POST
        url {
            path = "/"
        }
        body = ByteArrayContent(serializeSetQueueAttributesOperationBody(context, input))
        if (body !is HttpBody.Empty) {

            // setMissing fills Content-Type only when it is not already set, so a value set
            // earlier is kept.
            headers.setMissing("Content-Type", "application/x-www-form-urlencoded")
        }
    }
}
