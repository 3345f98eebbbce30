/*
 * Models the SQS error for a receipt handle that isn't valid; it holds no data, marks itself a
 * client fault on construction, and compares and hashes by runtime class only.
 */
package aws.sdk.kotlin.services.sqs.model

import aws.smithy.kotlin.runtime.ServiceErrorMetadata
import aws.smithy.kotlin.runtime.ServiceException

/**
 * The specified receipt handle isn't valid.
 */
public class ReceiptHandleIsInvalid private constructor(builder: Builder) : SqsException() {
    init {
        sdkErrorMetadata.attributes[ServiceErrorMetadata.ErrorType] = ServiceException.ErrorType.Client
    }

    override fun toString(): String = buildString {
        append("ReceiptHandleIsInvalid(")
        append(")")
    }

    public override fun hashCode(): Int = this::class.hashCode()

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.let { this::class != it::class } ?: true) return false

        other as ReceiptHandleIsInvalid

        return true
    }

    public companion object {
        /**
         * The block runs on a fresh Builder, but with no properties to set it cannot change the
         * result.
         */
        public operator fun invoke(block: Builder.() -> Unit): ReceiptHandleIsInvalid = Builder().apply(block).build()
    }

    public class Builder() {

        @PublishedApi
        internal constructor(x: ReceiptHandleIsInvalid) : this() {
        }

        @PublishedApi
        internal fun build(): ReceiptHandleIsInvalid = ReceiptHandleIsInvalid(this)
    }
}
