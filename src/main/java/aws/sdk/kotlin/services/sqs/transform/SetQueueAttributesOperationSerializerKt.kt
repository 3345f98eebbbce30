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
    // A flattened map writes each entry as numbered Name/Value pairs, e.g.
    // Attribute.1.Name=DelaySeconds&Attribute.1.Value=5.
    val serialName_attribute_1 = SdkFieldDescriptor(SerialKind.Map, FormUrlSerialName("Attribute"), FormUrlFlattened, FormUrlMapName("Name", "Value"))
    val serialName_queueUrl_4 = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("QueueUrl"))
    val OBJ_DESCRIPTOR = SdkObjectDescriptor.build {
        trait(FormUrlSerialName("SetQueueAttributesRequest"))
        field(serialName_attribute_1)
        field(serialName_queueUrl_4)
        // Action and Version are written on every request, whatever the input holds.
        trait(QueryLiteral("Action", "SetQueueAttributes"))
        trait(QueryLiteral("Version", "2012-11-05"))
    }
    val structSerializer = serializer.beginStruct(OBJ_DESCRIPTOR)
    // A null attributes map or queueUrl is left out entirely, and an empty map writes no entries.
    if (input.attributes != null) {
        structSerializer.mapField(serialName_attribute_1) {
            for ((key, value) in input.attributes) entry(key, value)
        }
    }
    input.queueUrl?.let { structSerializer.field(serialName_queueUrl_4, it) }
    structSerializer.endStruct()
    return serializer.toByteArray()
}
