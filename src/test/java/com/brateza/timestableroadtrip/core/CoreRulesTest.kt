package com.brateza.timestableroadtrip.core

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules rounds (J5), stats (J7), the board (J8) and sync (J12) rest on. */
class CoreRulesTest {
    private val fast = Attempt(true, 3.5)
    private val slow = Attempt(true, 6.0)
    private val miss = Attempt(false, 1.0)

    @Test
    fun speedPointsFallFromFifteenToFiveOverTheWindow() = assertEquals(
        listOf(15, 15, 13, 10, 5, 5, 5),
        listOf(-1.0 to 8.0, 0.0 to 8.0, 2.0 to 8.0, 6.0 to 12.0, 8.0 to 8.0, 30.0 to 8.0, 1.0 to 0.0)
            .map { (secs, window) -> Scoring.speedPoints(secs, window) },
    )

    @Test
    fun masteryAndMilestones() {
        assertEquals(
            listOf(Mastery.untried, Mastery.untried, Mastery.automatic, Mastery.good, Mastery.practice,
                Mastery.practice, Mastery.automatic, Mastery.good, Mastery.learning),
            listOf(null, Fact(), Fact(box = 3, seen = 5), Fact(box = 1, seen = 1), Fact(seen = 2),
                Fact(seen = 3, history = listOf(fast, fast, miss)), Fact(seen = 2, history = listOf(fast, fast)),
                Fact(seen = 2, history = listOf(slow, fast)), Fact(seen = 2, history = listOf(fast, slow)),
            ).map { Learning.mastery(it) },
        )
        val sevens = (2..12).associate { factKey(7, it) to Fact(box = 1, seen = 1) }
        assertEquals(setOf("the 7s"), Learning.masteredGroups(Op.mul, sevens))
        assertEquals(emptySet<String>(), Learning.masteredGroups(Op.mul, sevens + ("7x12" to Fact(seen = 1, history = listOf(miss)))))
    }

    @Test
    fun skillLearnsFromAnswersPerOperation() {
        val item = Item.find(Op.mul, "6x7")!!
        val s = Skill()
        val prior = Learning.pCorrect(s, null, item)
        assertTrue(Learning.pCorrect(s, Fact(seen = 4, right = 4), item) > prior)
        assertTrue(Learning.pCorrect(s, Fact(seen = 2, history = listOf(miss, fast)), item) >
            Learning.pCorrect(s, Fact(seen = 2, history = listOf(fast, miss)), item))
        Learning.update(s, item, fast)
        assertTrue(s.theta > 0 && s.numbers.keys == setOf("6", "7") && s.answers == 1)
        val after = s.theta
        Learning.update(s, item, miss)
        assertTrue(s.theta < after)
        val mem = mapOf("6x7" to Fact(seen = 1, history = listOf(fast)), "42/6" to Fact(seen = 1, history = listOf(miss)))
        assertEquals(listOf(1, 1), listOf(Learning.rebuild(mem, Op.mul).answers, Learning.rebuild(mem, Op.div).answers))
        assertTrue(Learning.rebuild(mem, Op.div).theta < 0)
        // The target moves against the last 12 answers only: 9 right and 3 wrong of them here.
        val recent = mapOf(
            "a" to Fact(history = List(8) { Attempt(true, 1.0, it.toDouble()) }),
            "b" to Fact(history = listOf(Attempt(true, 1.0, 100.0)) + List(3) { Attempt(false, 1.0, 101.0 + it) }),
            "c" to Fact(history = List(8) { Attempt(false, 1.0, -100.0 + it) }),
        )
        assertEquals(0.86, Learning.target(recent), 1e-9)
        assertEquals(Learning.targetSuccess, Learning.target(mapOf("a" to Fact(history = listOf(miss, miss, miss)))), 0.0)
    }

    @Test
    fun clockAdjustsAfterARound() {
        fun sure(clock: Double) = Skill(theta = 3.0, clock = clock)
        val s = sure(8.0)
        assertEquals(7.0, Learning.adjustClock(Op.mul, s, emptyMap(), 9, 10, listOf(2.0, 2.0, 3.0))!!, 0.0)
        assertEquals(7.0, s.clock, 0.0)
        assertEquals(
            listOf(null, null, 9.0, null, null, null),
            listOf(
                Learning.adjustClock(Op.mul, Skill(clock = 8.0), emptyMap(), 10, 10, listOf(2.0)),
                Learning.adjustClock(Op.mul, sure(8.0), emptyMap(), 10, 10, listOf(5.0, 5.0, 6.0)),
                Learning.adjustClock(Op.mul, Skill(clock = 8.0), emptyMap(), 2, 4, listOf(2.0)),
                Learning.adjustClock(Op.mul, Skill(clock = 8.0), emptyMap(), 0, 3, emptyList()),
                Learning.adjustClock(Op.mul, Skill(clock = 12.0), emptyMap(), 0, 4, emptyList()),
                Learning.adjustClock(Op.mul, sure(4.0), emptyMap(), 10, 10, listOf(1.0)),
            ),
        )
    }

    @Test
    fun tipsFitTheQuestion() {
        val random = Random(7)
        for (op in Op.allCases) for (item in Item.all(op)) {
            val q = item.question(random)
            Tips.tip(q)?.let { assertTrue("$q: $it", it.contains("${q.answer}")) }
        }
        fun tip(op: Op, a: Int, b: Int) = Tips.tip(Question(op, a, b, ""))
        assertEquals(Tips.tip(7, 8), Tips.tip(8, 7))
        assertEquals(
            listOf(
                "Times 10? Just put a zero on the end. 7 becomes 70.",
                "Nines trick: take one away from 7 to get 6. Then 6 plus what makes 9? 3. So it's 63.",
                "Nines trick: 10 times 12 is 120, take away one 12, and you get 108.",
                "11 times 12: 10 twelves is 120, plus one more 12 is 132.",
                "Think backwards: 6 times what makes 42? 6 times 7 is 42, so the answer is 7.",
                "Dividing by 10? Just take the zero off the end. 70 becomes 7.",
                "Make the next ten: 17 plus 3 is 20. Then 2 more makes 22.",
                "Add the ones: 2 plus 5 is 7, so 42 plus 5 is 47.",
                "Tens first: 23 plus 10 is 33. Then plus 4 is 37.",
                "Make a ten: take 3 from the 5 to turn 7 into 10. Then 2 more makes 12.",
                "Down to a ten: 34 minus 4 is 30. Then 3 more takes you to 27.",
                "Tens first: 35 minus 10 is 25. Then minus 2 is 23.",
                "Down to ten: 13 minus 3 is 10. Then take 2 more to get 8.",
                "Doubles help: 7 plus 7 is 14, so 14 minus 7 is 7.",
            ),
            listOf(
                tip(Op.mul, 7, 10), tip(Op.mul, 9, 7), tip(Op.mul, 12, 9), tip(Op.mul, 12, 11), tip(Op.div, 42, 6),
                tip(Op.div, 70, 10), tip(Op.add, 17, 5), tip(Op.add, 5, 42), tip(Op.add, 23, 14), tip(Op.add, 7, 5),
                tip(Op.sub, 34, 7), tip(Op.sub, 35, 12), tip(Op.sub, 13, 5), tip(Op.sub, 14, 7),
            ),
        )
        assertNull(Tips.tip(11, 13))
    }

    @Test
    fun cloudMergeRules() {
        val r = RoundResult("P", 100.0, 30, 2, 3)
        val later = RoundResult("P", 200.0, 30, 2, 3)
        val copies = listOf(r.copy(won = true), r.copy(date = 100.0000004), RoundResult("P", 50.0, 99, 31, 31))
        assertEquals(listOf(r, later), CloudSync.merge(listOf(later, r), copies))
        val many = CloudSync.merge(List(2001) { RoundResult("P", it.toDouble(), 1, 1, 1) }, emptyList())
        assertEquals(2000 to 1.0, many.size to many[0].date)

        fun at(t: Double, seen: Int = 2) = Fact(seen = seen, history = listOf(Attempt(true, 1.0, t)))
        val mine = mapOf("P" to mapOf("6x7" to at(10.0), "2x3" to at(1.0, 3), "3x3" to at(10.0), "7x7" to Fact(seen = 1)))
        val theirs = mapOf(
            "P" to mapOf("6x7" to at(20.0), "2x3" to at(30.0), "3x3" to at(5.0), "7x7" to at(1.0, 1), "4x4" to at(1.0)),
            "Q" to mapOf("5x5" to at(1.0)),
        )
        assertEquals(
            mapOf(
                "P" to mapOf("6x7" to at(20.0), "2x3" to at(1.0, 3), "3x3" to at(10.0), "7x7" to at(1.0, 1), "4x4" to at(1.0)),
                "Q" to mapOf("5x5" to at(1.0)),
            ),
            CloudSync.mergeMemory(mine, theirs),
        )
        assertEquals(4, mine.getValue("P").size)

        val skills = CloudSync.mergeSkills(
            mapOf("P" to Skill(theta = 1.0, answers = 5), "Q" to Skill(answers = 3)),
            mapOf("P" to Skill(theta = 2.0, answers = 5), "Q" to Skill(answers = 4), "R" to Skill(answers = 1)),
        )
        assertEquals(listOf(1.0 to 5, 0.0 to 4, 0.0 to 1), listOf("P", "Q", "R").map { skills.getValue(it).theta to skills.getValue(it).answers })

        val a = PlayerConfig("A", "Ann")
        val c = PlayerConfig("C", "Cy", playing = true)
        val players = CloudSync.merge(listOf(a, PlayerConfig("B")), listOf(a.copy(name = "Anna"), c, PlayerConfig("B"), PlayerConfig("D")), setOf("B", "D"))
        assertEquals(listOf(a, c.copy(playing = false)), players)
    }
}
