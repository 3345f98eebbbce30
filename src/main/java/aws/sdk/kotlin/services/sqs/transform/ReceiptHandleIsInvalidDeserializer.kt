/*
 * Builds a ReceiptHandleIsInvalid from a fresh builder and reads nothing from the context or the
 * response, so each result comes back with no members set.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.ReceiptHandleIsInvalid
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.response.HttpResponse

internal class ReceiptHandleIsInvalidDeserializer : HttpDeserialize<ReceiptHandleIsInvalid> {
    override suspend fun deserialize(context: ExecutionContext, response: HttpResponse): ReceiptHandleIsInvalid =
        ReceiptHandleIsInvalid.Builder().build()
}
