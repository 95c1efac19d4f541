package invoke.kitty.ktindy.internal.reference

internal enum class Caller(
        val callPhase: CallPhase,
        vararg val preparePhases: CallPhase
) {

    CALL(INVOKE),
    CONSTRUCTOR_CALL(
            INVOKE,
            NEW
    ),
    BOUND_VIRTUAL_CALL(
            INVOKE,
            BOUND_RECEIVER,
            CAST_BOUND_FOR_VIRTUAL
    ),
    BOUND_EXTENSION_CALL(
            INVOKE,
            BOUND_RECEIVER,
            CAST_BOUND_FOR_EXTENSION
    ),
    FIELD_ACCESS(FIELD),
    BOUND_FIELD_ACCESS(
            FIELD,
            BOUND_RECEIVER,
            CAST_BOUND_FOR_VIRTUAL
    );

    companion object {

        /**
         * refKind uses MethodHandleInfo REF_ numbering: 1-4 are field gets and puts, 5-9 are
         * invocations, and 8 is a constructor.
         */
        fun of(refKind: Int, receiverBound: Boolean): Caller {
            return when (refKind) {
                1, 3 -> if (receiverBound) BOUND_FIELD_ACCESS else FIELD_ACCESS
                // Static fields take no receiver, so receiverBound is ignored.
                2, 4 -> FIELD_ACCESS
                5, 7, 9 -> if (receiverBound) BOUND_VIRTUAL_CALL else CALL
                // A receiver bound to a static target is passed as its first parameter.
                6 -> if (receiverBound) BOUND_EXTENSION_CALL else CALL
                8 -> CONSTRUCTOR_CALL
                else -> throw IllegalStateException("Invalid refkind $refKind")
            }
        }
    }
}
