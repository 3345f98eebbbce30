/*
 * Models the SQS error raised when a queue name is already taken, as a client-fault exception with
 * no properties that callers obtain through the companion invoke and its Builder.
 */
package aws.sdk.kotlin.services.sqs.model

import aws.smithy.kotlin.runtime.ServiceErrorMetadata
import aws.smithy.kotlin.runtime.ServiceException

/**
 * A queue with this name already exists.
 */
public class QueueNameExists private constructor(builder: Builder) : SqsException() {
    init {
        // Marks the error as a client fault in the metadata inherited from SqsException.
        sdkErrorMetadata.attributes[ServiceErrorMetadata.ErrorType] = ServiceException.ErrorType.Client
    }

    override fun toString(): String = buildString {
        append("QueueNameExists(")
        append(")")
    }

    /**
     * Hashes by class alone since there are no fields, so all instances share one hash.
     */
    public override fun hashCode(): Int = this::class.hashCode()

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.let { this::class != it::class } ?: true) return false

        other as QueueNameExists

        return true
    }

    public companion object {
        public operator fun invoke(block: Builder.() -> Unit): QueueNameExists = Builder().apply(block).build()
    }

    public class Builder() {

        @PublishedApi
        internal constructor(x: QueueNameExists) : this() {
        }

        @PublishedApi
        internal fun build(): QueueNameExists = QueueNameExists(this)
    }
}
