/*
 * Models the SQS error for a missing queue as a field-free client-fault exception, built via the
 * companion invoke applying a block to an empty Builder before build.
 */
package aws.sdk.kotlin.services.sqs.model

import aws.smithy.kotlin.runtime.ServiceErrorMetadata
import aws.smithy.kotlin.runtime.ServiceException

/**
 * The specified queue doesn't exist.
 */
public class QueueDoesNotExist private constructor(builder: Builder) : SqsException() {
    init {
        // Sets the error type in the inherited metadata before any caller sees the instance.
        sdkErrorMetadata.attributes[ServiceErrorMetadata.ErrorType] = ServiceException.ErrorType.Client
    }

    override fun toString(): String = buildString {
        append("QueueDoesNotExist(")
        append(")")
    }

    public override fun hashCode(): Int = this::class.hashCode()

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null yields false; otherwise only the runtime class decides equality, matching hashCode.
        if (other?.let { this::class != it::class } ?: true) return false

        other as QueueDoesNotExist

        return true
    }

    public companion object {
        public operator fun invoke(block: Builder.() -> Unit): QueueDoesNotExist = Builder().apply(block).build()
    }

    public class Builder() {

        @PublishedApi
        internal constructor(x: QueueDoesNotExist) : this() {
        }

        @PublishedApi
        internal fun build(): QueueDoesNotExist = QueueDoesNotExist(this)
    }
}
