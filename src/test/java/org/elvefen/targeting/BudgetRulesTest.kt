package org.elvefen.targeting

import org.elvefen.targeting.view.components.Config
import org.junit.Assert.assertEquals
import org.junit.Test

/** The reach shown for a budget: views at a CPM of 5 times the server's coefficient, from 75% to all of them. */
class BudgetRulesTest {
  @Test
  fun reachFollowsTheBudgetAndTheCoefficient() {
    assertEquals("12499 - 16666", Config.calculate(100, 1.2f))
    assertEquals("15000 - 20000", Config.calculate(80, 0.8f))
  }
}
