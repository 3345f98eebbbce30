/*
 * Yields a QueueDoesNotExist from a fresh builder and ignores both the context and the response,
 * so every call gives an exception with no members set.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.QueueDoesNotExist
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal class QueueDoesNotExistDeserializer : HttpDeserialize<QueueDoesNotExist> {
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): QueueDoesNotExist =
        QueueDoesNotExist.Builder().build()
}
