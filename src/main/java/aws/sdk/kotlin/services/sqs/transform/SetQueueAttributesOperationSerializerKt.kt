/*
 * Encodes a set-queue-attributes request as a form-url body. Two field descriptors and an object
 * descriptor give the wire names. The serializer walks the input against them, and the finished
 * bytes go back to the request serializer to wrap.
 */
@file:JvmName("SetQueueAttributesOperationSerializerKt")

package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.SetQueueAttributesRequest
import aws.smithy.kotlin.runtime.client.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlFlattened
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlMapName
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerialName
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerializer
import aws.smithy.kotlin.runtime.serde.formurl.QueryLiteral

internal fun serializeSetQueueAttributesOperationBody(context: ExecutionContext, input: SetQueueAttributesRequest): ByteArray {
    val serializer = FormUrlSerializer()
    // This is a flattened map with Name and Value parts, so the entry DelaySeconds to 5 becomes
    // Attribute.1.Name=DelaySeconds and Attribute.1.Value=5, numbered per entry.
    val attributeDescriptor = SdkFieldDescriptor(SerialKind.Map, FormUrlSerialName("Attribute"), FormUrlFlattened, FormUrlMapName("Name", "Value"))
    val queueUrlDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("QueueUrl"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(FormUrlSerialName("SetQueueAttributesRequest"))
        field(attributeDescriptor)
        field(queueUrlDescriptor)
        // The Action and Version literals are fixed pairs that are written whatever the input
        // holds.
        trait(QueryLiteral("Action", "SetQueueAttributes"))
        trait(QueryLiteral("Version", "2012-11-05"))
    }
    val structSerializer = serializer.beginStruct(objDescriptor)
    // A null attributes map writes no Attribute pairs at all, and a null queueUrl likewise leaves
    // that field out.
    if (input.attributes != null) {
        structSerializer.mapField(attributeDescriptor) {
            for ((key, value) in input.attributes) entry(key, value)
        }
    }
    input.queueUrl?.let { structSerializer.field(queueUrlDescriptor, it) }
    structSerializer.endStruct()
    return serializer.toByteArray()
}
