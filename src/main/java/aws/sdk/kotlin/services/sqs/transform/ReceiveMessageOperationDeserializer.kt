/*
 * Turns a ReceiveMessage HTTP response into a ReceiveMessageResponse. A non-success status goes to
 * throwReceiveMessageError, which always throws; otherwise the whole body is read and
 * deserializeReceiveMessageOperationBody copies its XML fields into a builder.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.ReceiveMessageResponse
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal class ReceiveMessageOperationDeserializer : HttpDeserialize<ReceiveMessageResponse> {
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): ReceiveMessageResponse {
        if (!response.status.isSuccess()) {
            throwReceiveMessageError(context, response)
        }

        val builder = ReceiveMessageResponse.Builder()
        // A null body leaves the builder untouched, so the result then has no messages.
        response.body.readAll()?.let { payload ->
            deserializeReceiveMessageOperationBody(builder, payload)
        }

        return builder.build()
    }
}
