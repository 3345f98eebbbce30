/*
 * Turns a set-queue-attributes HTTP response into a result, and reads nothing from the body on
 * success.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.SetQueueAttributesResponse
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal class SetQueueAttributesOperationDeserializer : HttpDeserialize<SetQueueAttributesResponse> {
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): SetQueueAttributesResponse {
        // throwSetQueueAttributesError returns Nothing, so this return only satisfies the declared
        // type and never produces a value.
        if (!response.status.isSuccess()) return throwSetQueueAttributesError(context, response)

        return SetQueueAttributesResponse.Builder().build()
    }
}
