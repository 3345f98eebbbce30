package aws.sdk.kotlin.services.sqs.model

/**
 * Immutable snapshot of a builder's values; create it with the companion block and derive changed
 * versions with copy.
 */
public class ReceiveMessageRequest private constructor(builder: Builder) {
    /**
     * A list of attributes that need to be returned along with each message.
     */
    public val attributeNames: List<QueueAttributeName>? = builder.attributeNames
    /**
     * The maximum number of messages to return.
     */
    public val maxNumberOfMessages: Int = builder.maxNumberOfMessages
    /**
     * The names of the message attributes to return.
     */
    public val messageAttributeNames: List<String>? = builder.messageAttributeNames
    /**
     * The URL of the Amazon SQS queue from which messages are received.
     */
    public val queueUrl: String? = builder.queueUrl
    /**
     * The token used for deduplication of ReceiveMessage calls.
     */
    public val receiveRequestAttemptId: String? = builder.receiveRequestAttemptId
    /**
     * The duration (in seconds) that the received messages are hidden from subsequent retrieve requests.
     */
    public val visibilityTimeout: Int = builder.visibilityTimeout
    /**
     * The duration (in seconds) for which the call waits for a message to arrive in the queue before returning.
     */
    public val waitTimeSeconds: Int = builder.waitTimeSeconds

    override fun toString(): String = buildString {
        append("ReceiveMessageRequest(")
        append("attributeNames=$attributeNames,")
        append("maxNumberOfMessages=$maxNumberOfMessages,")
        append("messageAttributeNames=$messageAttributeNames,")
        append("queueUrl=$queueUrl,")
        append("receiveRequestAttemptId=$receiveRequestAttemptId,")
        append("visibilityTimeout=$visibilityTimeout,")
        append("waitTimeSeconds=$waitTimeSeconds)")
    }

    /**
     * Folds fields in declaration order with multiplier 31; null fields add 0. With every field
     * null or 0 the result is 0. Setting only maxNumberOfMessages = 10 gives 10, 310, 9610,
     * 297910, 9235210, then 286291510.
     */
    public override fun hashCode(): Int {
        var result = attributeNames.hashCode()
        result = 31 * result + maxNumberOfMessages.hashCode()
        result = 31 * result + messageAttributeNames.hashCode()
        result = 31 * result + (queueUrl?.hashCode() ?: 0)
        result = 31 * result + (receiveRequestAttemptId?.hashCode() ?: 0)
        result = 31 * result + visibilityTimeout.hashCode()
        result = 31 * result + waitTimeSeconds.hashCode()
        return result
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.let { this::class != it::class } ?: true) return false

        other as ReceiveMessageRequest

        // Lists compare element by element, so the same names in a different order make the
        // requests unequal.
        if (attributeNames != other.attributeNames) return false
        if (maxNumberOfMessages != other.maxNumberOfMessages) return false
        if (messageAttributeNames != other.messageAttributeNames) return false
        if (queueUrl != other.queueUrl) return false
        if (receiveRequestAttemptId != other.receiveRequestAttemptId) return false
        if (visibilityTimeout != other.visibilityTimeout) return false
        if (waitTimeSeconds != other.waitTimeSeconds) return false

        return true
    }

    /**
     * Starts from a builder holding this request's values. Fields not touched in block keep them,
     * and the lists are the same instances, not copies.
     */
    public fun copy(block: Builder.() -> Unit = {}): ReceiveMessageRequest = Builder(this).apply(block).build()

    public companion object {
        public operator fun invoke(block: Builder.() -> Unit): ReceiveMessageRequest = Builder().apply(block).build()
    }

    public class Builder() {
        public var attributeNames: List<QueueAttributeName>? = null
        /**
         * The Int fields default to 0, so a value never set cannot be told apart from an explicit
         * 0 once built.
         */
        public var maxNumberOfMessages: Int = 0
        public var messageAttributeNames: List<String>? = null
        public var queueUrl: String? = null
        public var receiveRequestAttemptId: String? = null
        public var visibilityTimeout: Int = 0
        public var waitTimeSeconds: Int = 0

        @PublishedApi
        internal constructor(x: ReceiveMessageRequest) : this() {
            attributeNames = x.attributeNames
            maxNumberOfMessages = x.maxNumberOfMessages
            messageAttributeNames = x.messageAttributeNames
            queueUrl = x.queueUrl
            receiveRequestAttemptId = x.receiveRequestAttemptId
            visibilityTimeout = x.visibilityTimeout
            waitTimeSeconds = x.waitTimeSeconds
        }

        @PublishedApi
        internal fun build(): ReceiveMessageRequest = ReceiveMessageRequest(this)
    }
}
