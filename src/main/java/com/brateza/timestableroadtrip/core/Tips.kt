/*
 * Builds a short hint for one question by sending it to a helper for its operation:
 * multiplication, division, addition or subtraction. The multiplication helper first checks a few
 * rhymes for fixed pairs, then walks a preference list of factors and uses the first one that has
 * a trick. The other helpers choose a strategy from the size of the operands and put the actual
 * numbers into the text. Only the multiplication path can return null; the other helpers always
 * return a hint.
 */
package com.brateza.timestableroadtrip.core

/**
 * Short hints explaining how to work out a question's answer.
 */
object Tips {
    /** Tip for a missed answer; null if no trick applies. */
    fun tip(q: Question): String? = when (q.op) {
        Op.mul -> tip(q.a, q.b)
        Op.div -> division(q.a, q.b)
        Op.add -> addition(q.a, q.b)
        Op.sub -> subtraction(q.a, q.b)
    }

    /** Multiplication tip; null when no trick applies. */
    fun tip(a: Int, b: Int): String? {
        // Ordering the pair makes the rhyme lookup ignore operand order, so 8 times 7 matches the
        // 7 to 8 case.
        val lo = minOf(a, b)
        val hi = maxOf(a, b)
        when (lo to hi) {
            7 to 8 -> return "Remember five, six, seven, eight: 56 is 7 times 8!"
            8 to 8 -> return "Here's a rhyme: I ate and I ate till I was sick on the floor, 8 times 8 is 64!"
            6 to 8 -> return "6 and 8 went on a date, and came back 48!"
            7 to 7 -> return "7 times 7 is 49. Picture two lucky sevens!"
            11 to 11 -> return "11 times 11 is 121. It reads the same both ways!"
            12 to 12 -> return "12 times 12 is a gross, 144. 10 twelves is 120, plus 2 twelves is 24."
        }
        // Factors in order of preference; the first with a trick wins.
        for (f in listOf(0, 1, 10, 11, 2, 5, 9, 4, 3, 6, 8, 12, 7)) {
            // Because 11 comes before 3 in the list, 3 times 11 gets the elevens trick with n = 3.
            // trick returns null for 11 with n above 12, and then ?: continue tries the next
            // factor. If no factor in the list matches or has a trick, the result is null.
            if (a == f || b == f) return trick(f, if (a == f) b else a) ?: continue
        }
        return null
    }

    private fun trick(f: Int, n: Int): String? = when (f) {
        0 -> "Anything times zero is zero."
        1 -> "Anything times 1 stays the same: $n."
        10 -> "Times 10? Just put a zero on the end. $n becomes ${n * 10}."
        2 -> "Times 2 means double it: $n plus $n is ${n * 2}."
        5 -> "Fives trick: $n times 10 is ${n * 10}, and half of that is ${n * 5}."
        // For 9 times 7: 7 minus 1 gives 6, 10 minus 7 gives 3, so the answer is 63. Values of n
        // above 10 use the ten-times form instead.
        9 -> if (n <= 10) "Nines trick: take one away from $n to get ${n - 1}. " +
            "Then ${n - 1} plus what makes 9? ${10 - n}. So it's ${n * 9}."
        else "Nines trick: 10 times $n is ${n * 10}, take away one $n, and you get ${n * 9}."
        4 -> "Fours trick: double it, then double again. $n, ${n * 2}, ${n * 4}."
        3 -> "Threes trick: double $n to get ${n * 2}, then add one more $n. That's ${n * 3}."
        6 -> "Sixes trick: 5 times $n is ${n * 5}, plus one more $n makes ${n * 6}."
        8 -> "Eights trick: double it three times. $n, ${n * 2}, ${n * 4}, ${n * 8}."
        12 -> "Twelves trick: 10 times $n is ${n * 10}, plus 2 times $n is ${n * 2}. " +
            "Together that's ${n * 12}."
        7 -> "Sevens trick: 5 times $n is ${n * 5}, plus 2 times $n is ${n * 2}. " +
            "Together that's ${n * 7}."
        11 -> when {
            n <= 9 -> "Elevens trick: 11 times $n is just two $n" + "s side by side, ${n * 11}."
            n == 10 -> "11 times 10: put a zero on 11, and you get 110."
            n == 12 -> "11 times 12: 10 twelves is 120, plus one more 12 is 132."
            else -> null
        }
        else -> null
    }

    private fun division(m: Int, d: Int): String {
        // ans is the integer quotient, so for 56 divided by 8 it is 7.
        val ans = m / d
        return when {
            d == 1 -> "Dividing by 1 changes nothing: $m."
            d == m -> "Any number divided by itself is 1."
            d == 10 -> "Dividing by 10? Just take the zero off the end. $m becomes $ans."
            else -> "Think backwards: $d times what makes $m? $d times $ans is $m, so the answer is $ans."
        }
    }

    private fun addition(a: Int, b: Int): String {
        val lo = minOf(a, b)
        val hi = maxOf(a, b)
        val sum = a + b
        return when {
            // Both operands have at least two digits, so the smaller one is split into tens and
            // ones. For 34 plus 25: tens is 20 and ones is 5, giving 54 and then 59.
            hi >= 10 && lo >= 10 -> {
                val tens = (lo / 10) * 10
                val ones = lo % 10
                if (ones == 0) "Add the tens: $hi plus $tens is $sum."
                else "Tens first: $hi plus $tens is ${hi + tens}. Then plus $ones is $sum."
            }
            // This branch covers a two-digit number plus one digit. For 17 plus 6: up is 20 and
            // back is 3, and since 7 plus 6 is at least 10, the hint is 17 plus 3 makes 20, then 3
            // more makes 23.
            hi > 10 -> {
                val up = ((hi / 10 + 1) * 10)
                val back = up - hi
                val hiOnes = hi % 10
                if (hiOnes + lo < 10) "Add the ones: $hiOnes plus $lo is ${hiOnes + lo}, so $hi plus $lo is $sum."
                else "Make the next ten: $hi plus $back is $up. Then ${lo - back} more makes $sum."
            }
            lo == 1 -> "Plus 1 is just the next number: $sum."
            hi == 10 -> "Plus 10 is easy: $lo and 10 make $sum."
            lo == hi -> "Doubles: $lo plus $lo is $sum."
            hi - lo == 1 -> "Near doubles: $lo plus $lo is ${lo * 2}, and one more makes $sum."
            hi == 9 -> "Nines trick: $lo plus 10 is ${lo + 10}. Take one away, and it's $sum."
            // For 8 plus 5: make is 2, so the hint is 8 becomes 10, then 3 more makes 13.
            sum > 10 -> {
                val make = 10 - hi
                "Make a ten: take $make from the $lo to turn $hi into 10. Then ${lo - make} more makes $sum."
            }
            else -> "Start at $hi and count up $lo: $sum."
        }
    }

    private fun subtraction(m: Int, b: Int): String {
        val ans = m - b
        return when {
            // For 47 minus 23: tens is 20 and ones is 3, giving 27 and then 24.
            b >= 10 && m > 20 -> {
                val tens = (b / 10) * 10
                val ones = b % 10
                if (ones == 0) "Take away the tens: $m minus $tens is $ans."
                else "Tens first: $m minus $tens is ${m - tens}. Then minus $ones is $ans."
            }
            // For 43 minus 7: ones is 3, which is less than 7, so the hint goes down to 40 and
            // then takes 4 more to reach 36.
            m > 20 -> {
                val ones = m % 10
                if (ones >= b) "Take from the ones: $ones minus $b is ${ones - b}, so it's $ans."
                else "Down to a ten: $m minus $ones is ${m - ones}. Then ${b - ones} more takes you to $ans."
            }
            b == 1 -> "Minus 1 is just the number before: $ans."
            b == 10 -> "Minus 10: $m take away 10 leaves $ans."
            b == ans -> "Doubles help: $b plus $b is $m, so $m minus $b is $b."
            b == 9 && m > 10 -> "Minus 9 trick: take away 10 to get ${m - 10}, then add one back: $ans."
            // For 14 minus 6: down is 4, and 6 is greater than 4, so the hint goes 14 minus 4 is
            // 10, then 2 more gives 8.
            m > 10 && b > m - 10 -> {
                val down = m - 10
                "Down to ten: $m minus $down is 10. Then take ${b - down} more to get $ans."
            }
            else -> "Think addition: $b plus what makes $m? $ans."
        }
    }
}
