/*
 * Produces a QueueNameExists from an empty builder without touching the context or the response,
 * so none of its members is filled in here.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.QueueNameExists
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal class QueueNameExistsDeserializer : HttpDeserialize<QueueNameExists> {
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): QueueNameExists =
        QueueNameExists.Builder().build()
}
