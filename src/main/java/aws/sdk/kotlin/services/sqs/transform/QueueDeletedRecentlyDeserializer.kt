/*
 * Returns a QueueDeletedRecently built from an empty builder, reading neither the context nor the
 * response, so no member of the result is set here.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.QueueDeletedRecently
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal class QueueDeletedRecentlyDeserializer : HttpDeserialize<QueueDeletedRecently> {
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): QueueDeletedRecently =
        QueueDeletedRecently.Builder().build()
}
