/*
 * String constants naming the operators a form-logic condition can use: equality, substring,
 * ordering, membership and emptiness tests. Only the names live here; nothing in this object
 * evaluates them.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** Supported condition operators for [ke.co.twinfusion.leadpulse.domain.form.LogicCondition.op]. */
object FormLogicOp {
    const val EQ: String = "eq"
    const val NEQ: String = "neq"
    const val CONTAINS: String = "contains"
    const val NOT_CONTAINS: String = "not_contains"
    const val STARTS_WITH: String = "starts_with"

    // Advanced.
    const val GT: String = "gt"
    const val GTE: String = "gte"
    const val LT: String = "lt"
    const val LTE: String = "lte"
    const val IN: String = "in"
    const val NOT_IN: String = "not_in"
    const val EMPTY: String = "empty"
    const val NOT_EMPTY: String = "not_empty"
}
