/*
 * Reads one MessageAttributeValue from an XML deserializer that the caller has already positioned,
 * filling a builder field by field and returning the built value. Scalar fields are assigned
 * straight from the field iterator. The two flattened list fields open a list iterator on the same
 * deserializer and collect their elements. Binary values arrive as Base64 text and are decoded to
 * bytes, the inverse of what serializeMessageAttributeValueDocument writes.
 */
package aws.sdk.kotlin.services.sqs.transform

import aws.sdk.kotlin.services.sqs.model.MessageAttributeValue
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName
import aws.smithy.kotlin.runtime.util.decodeBase64Bytes

fun deserializeMessageAttributeValueDocument(deserializer: Deserializer): MessageAttributeValue {
    val builder = MessageAttributeValue.Builder()
    val binaryListValuesDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("BinaryListValue"), Flattened)
    val binaryValueDescriptor = SdkFieldDescriptor(SerialKind.Blob, XmlSerialName("BinaryValue"))
    val dataTypeDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("DataType"))
    val stringListValuesDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("StringListValue"), Flattened)
    val stringValueDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("StringValue"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("MessageAttributeValue"))
        trait(XmlNamespace("http://queue.amazonaws.com/doc/2012-11-05/"))
        field(binaryListValuesDescriptor)
        field(binaryValueDescriptor)
        field(dataTypeDescriptor)
        field(stringListValuesDescriptor)
        field(stringValueDescriptor)
    }
    val iterator = deserializer.deserializeStruct(objDescriptor)
    loop@ while (true) {
        when (iterator.findNextFieldIndex()) {
            // Each BinaryListValue entry is Base64-decoded. Entries with no value are consumed and
            // dropped, and the collected list replaces any earlier one on the builder.
            binaryListValuesDescriptor.index -> {
                val listIterator = deserializer.deserializeList(binaryListValuesDescriptor)
                val col0 = mutableListOf<ByteArray>()
                while (listIterator.hasNextElement()) {
                    val el0 = if (listIterator.nextHasValue()) {
                        listIterator.deserializeString().decodeBase64Bytes()
                    } else {
                        listIterator.deserializeNull()
                        null
                    }
                    if (el0 != null) col0.add(el0)
                }
                builder.binaryListValues = col0
            }
            // BinaryValue is carried as Base64 text and stored on the builder as the decoded
            // bytes.
            binaryValueDescriptor.index -> builder.binaryValue = iterator.deserializeString().decodeBase64Bytes()

            dataTypeDescriptor.index -> builder.dataType = iterator.deserializeString()
            // This follows the same rule as BinaryListValue but without decoding: empty entries
            // are skipped, so values a, empty, b become [a, b].
            stringListValuesDescriptor.index -> {
                val listIterator = deserializer.deserializeList(stringListValuesDescriptor)
                val col0 = mutableListOf<String>()
                while (listIterator.hasNextElement()) {
                    val el0 = if (listIterator.nextHasValue()) {
                        listIterator.deserializeString()
                    } else {
                        listIterator.deserializeNull()
                        null
                    }
                    if (el0 != null) col0.add(el0)
                }
                builder.stringListValues = col0
            }
            stringValueDescriptor.index -> builder.stringValue = iterator.deserializeString()
            // The loop ends once no fields remain. Elements not named in objDescriptor are
            // skipped, and any field absent from the XML stays unset on the builder.
            null -> break@loop
            else -> iterator.skipValue()
        }
    }
    return builder.build()
}
