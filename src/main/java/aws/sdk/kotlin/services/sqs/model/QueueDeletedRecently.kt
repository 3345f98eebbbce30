/*
 * Models a client-fault SQS error with no fields of its own; instances come from the companion
 * invoke, which configures an empty Builder and calls build, so every instance compares equal to
 * every other.
 */
package aws.sdk.kotlin.services.sqs.model

import aws.smithy.kotlin.runtime.ServiceErrorMetadata
import aws.smithy.kotlin.runtime.ServiceException

/**
 * A queue with the same name was deleted recently.
 */
public class QueueDeletedRecently private constructor(builder: Builder) : SqsException() {
    init {
        // Tags the inherited error metadata as a client fault at construction.
        sdkErrorMetadata.attributes[ServiceErrorMetadata.ErrorType] = ServiceException.ErrorType.Client
    }

    override fun toString(): String = buildString {
        append("QueueDeletedRecently(")
        append(")")
    }

    public override fun hashCode(): Int = this::class.hashCode()

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null or another class is unequal; equal objects share the class hash from hashCode.
        if (other?.let { this::class != it::class } ?: true) return false

        other as QueueDeletedRecently

        return true
    }

    public companion object {
        public operator fun invoke(block: Builder.() -> Unit): QueueDeletedRecently = Builder().apply(block).build()
    }

    public class Builder() {

        @PublishedApi
        internal constructor(x: QueueDeletedRecently) : this() {
        }

        @PublishedApi
        internal fun build(): QueueDeletedRecently = QueueDeletedRecently(this)
    }
}
