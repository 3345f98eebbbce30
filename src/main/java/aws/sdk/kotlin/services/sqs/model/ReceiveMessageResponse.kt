/*
 * Holds the messages returned by a receive call as an immutable value with an optional list; the
 * companion invoke builds one from a block, and copy seeds a Builder from an existing response so
 * a block can change it before build.
 */
package aws.sdk.kotlin.services.sqs.model

public class ReceiveMessageResponse private constructor(builder: Builder) {
    /**
     * A list of messages.
     */
    public val messages: List<Message>? = builder.messages

    override fun toString(): String = buildString {
        append("ReceiveMessageResponse(")
        append("messages=$messages)")
    }

    public override fun hashCode(): Int {
        // A null list hashes to 0 through the nullable hashCode extension.
        var result = messages.hashCode()
        return result
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.let { this::class != it::class } ?: true) return false

        other as ReceiveMessageResponse

        // List equality compares elements in order, and two null lists count as equal.
        if (messages != other.messages) return false

        return true
    }

    public fun copy(block: Builder.() -> Unit = {}): ReceiveMessageResponse = Builder(this).apply(block).build()

    public companion object {
        public operator fun invoke(block: Builder.() -> Unit): ReceiveMessageResponse = Builder().apply(block).build()
    }

    public class Builder() {
        public var messages: List<Message>? = null

        @PublishedApi
        internal constructor(x: ReceiveMessageResponse) : this() {
            messages = x.messages
        }

        @PublishedApi
        internal fun build(): ReceiveMessageResponse = ReceiveMessageResponse(this)
    }
}
