/*
 * Walks the ComplaintViewModel from Koin through a user report in the order the sheet uses it. It
 * loads the categories, picks one that has subcategories, loads that category's complaint list,
 * loads the first complaint's detail and then sends. It then checks the report the stub recorded
 * for the signed-in user. Each step waits before the next one reads the view model's LiveData.
 */
package org.elvefen.report

import backend.stub.blocks
import org.elvefen.report.viewmodel.ComplaintViewModel
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Area O: a report made through the complaint sheet's view model reaches the server with its reason. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * The view model fills its LiveData in the background. The 300 ms sleep and the settle let that
   * work land before the next step reads value!!, which would otherwise be null.
   */
  private fun step(action: () -> Unit) { action(); Thread.sleep(300); settle() }

  @Test
  fun O1_reporting_a_user_with_a_chosen_reason_reaches_the_server() {
    val me = signIn("Me")
    val target = AppOnStub.user("Troll")
    val vm = GlobalContext.get().get<ComplaintViewModel>()
    // The view model's type and userId are set before the first load, since the later calls use
    // them.
    vm.type = 3 // a user, as ProfileFragment's menu opens the sheet
    vm.userId = target.id
    step { vm.loadComplaintCategories() }
    // A category with subs is needed because the expected categoryId is its first sub's id.
    val category = vm.complaintCategories.value!!.first { it.subs.isNotEmpty() }
    step { vm.getComplaintListByCategoryId(category.id) }
    step { vm.loadComplaintDetail(vm.complaintsList.value!!.first().id) }
    var sent = false
    step { vm.complaint { sent = true } }
    assertTrue(sent)
    val report = stub.blocks.reports.single { it.by == me.id }
    // The stub stores targetId as a string, so the user id is compared as text.
    assertEquals(listOf("user", target.id.toString(), category.subs.first().id), listOf(report.kind, report.targetId, report.categoryId))
  }
}
