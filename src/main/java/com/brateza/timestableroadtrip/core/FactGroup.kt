/*
 * Builds one group per operand for an operation, pairing a display label and milestone phrase with
 * that group's fact keys.
 */
package com.brateza.timestableroadtrip.core

data class FactGroup(
    val label: String,          // "7" or "÷6" or "+8" or "−4"
    val milestone: String,      // "the 7s" or "dividing by 6" or "adding 8"
    val keys: List<String>,     // fact keys in this group
) {
    companion object {
        fun all(op: Op): List<FactGroup> = when (op) {
            Op.mul -> (2..12).map { n ->
                FactGroup(
                    label     = "$n",
                    milestone = "the ${n}s",
                    keys      = (2..12).map { factKey(n, it) },
                )
            }
            // Keys are dividend/divisor, so n=6, it=3 gives "18/6", and quotients run 1 to 12.
            Op.div -> (2..12).map { n ->
                FactGroup(
                    label     = "÷$n",
                    milestone = "dividing by $n",
                    keys      = (1..12).map { "${it * n}/$n" },
                )
            }
            // Smaller addend comes first, so n=8, it=3 and n=3, it=8 both give "3+8".
            Op.add -> (2..10).map { n ->
                FactGroup(
                    label     = "+$n",
                    milestone = "adding $n",
                    keys      = (1..10).map { "${minOf(n, it)}+${maxOf(n, it)}" },
                )
            }
            // Minuend is it+n, so n=4, it=3 gives "7-4", and differences run 1 to 10.
            Op.sub -> (2..10).map { n ->
                FactGroup(
                    label     = "−$n",
                    milestone = "taking away $n",
                    keys      = (1..10).map { "${it + n}-$n" },
                )
            }
        }
    }
}
