/*
 * Writes a MessageAttributeValue into the caller's Serializer as a form-url struct, omitting every
 * null field. Bytes, whether single or in a list, are sent as Base64 strings, which
 * deserializeMessageAttributeValueDocument decodes on the way back.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.MessageAttributeValue
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.Serializer
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlFlattened
import aws.smithy.kotlin.runtime.serde.formurl.FormUrlSerialName
import aws.smithy.kotlin.runtime.util.encodeBase64String

fun serializeMessageAttributeValueDocument(serializer: Serializer, input: MessageAttributeValue) {
    val binaryListValuesDescriptor = SdkFieldDescriptor(SerialKind.List, FormUrlSerialName("BinaryListValue"), FormUrlFlattened)
    val binaryValueDescriptor = SdkFieldDescriptor(SerialKind.Blob, FormUrlSerialName("BinaryValue"))
    val dataTypeDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("DataType"))
    val stringListValuesDescriptor = SdkFieldDescriptor(SerialKind.List, FormUrlSerialName("StringListValue"), FormUrlFlattened)
    val stringValueDescriptor = SdkFieldDescriptor(SerialKind.String, FormUrlSerialName("StringValue"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(FormUrlSerialName("MessageAttributeValue"))
        field(binaryListValuesDescriptor)
        field(binaryValueDescriptor)
        field(dataTypeDescriptor)
        field(stringListValuesDescriptor)
        field(stringValueDescriptor)
    }
    // Fields are emitted in the order of the calls below, not the order they were added to
    // objDescriptor, so StringValue comes first and DataType last.
    val structSerializer = serializer.beginStruct(objDescriptor)
    input.stringValue?.let { structSerializer.field(stringValueDescriptor, it) }

    input.binaryValue?.let { structSerializer.field(binaryValueDescriptor, it.encodeBase64String()) }

    input.stringListValues?.let { it0 ->
        structSerializer.listField(stringListValuesDescriptor) {
            for (el0 in it0) {
                serializeString(el0)
            }
        }
    }

    input.binaryListValues?.let { it0 ->
        structSerializer.listField(binaryListValuesDescriptor) {
            for (el0 in it0) {
                // Each byte array is Base64-encoded before writing, so two arrays yield two string
                // elements.
                serializeString(el0.encodeBase64String())
            }
        }
    }

    input.dataType?.let { structSerializer.field(dataTypeDescriptor, it) }
    // Nothing is returned, because the output lives in the serializer the caller passed in.
    structSerializer.endStruct()
}
