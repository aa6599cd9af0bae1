/*
 * Runs device-management actions end to end, through the dispatcher that Koin provides, and reads
 * each outcome from the dispatcher's results flow. @Before makes binds to the EMA component reach
 * the local EMA object and starts collecting results on an IO scope; @After cancels that scope.
 * run dispatches an action with a unique id and polls the collected results for that id. Root
 * commands are checked through the command log kept by Shell, and model detection is checked
 * through ShadowBuild.
 */
package com.evbetia.player.app.devicemanagement

import android.os.Build
import com.evbetia.player.app.devicemanagement.data.BuildDeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcherWithResults
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DispatchedActionResult
import com.evbetia.stubs.amazon.EmaDeviceManagementStandIn
import com.jaredrummler.ktsh.Shell
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

/** A management action runs through the dispatcher, the view model, the helper and the use case of the device model. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {

    private val ema = EmaDeviceManagementStandIn()
    /**
     * Copy-on-write because the collector adds results on an IO thread while run reads them on the
     * test thread.
     */
    private val results = CopyOnWriteArrayList<DispatchedActionResult>()
    private lateinit var dispatcher: DeviceCommandDispatcherWithResults
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun collectResults() {
        // Robolectric hands ema to any bindService call for that component, so the app's binding
        // reaches this object and its mute and reboot state can be asserted.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(EmaDeviceManagementStandIn.COMPONENT, ema)
        // The cast fails unless Koin provides the variant that exposes results.
        dispatcher = KoinJavaComponent.get<DeviceCommandDispatcher>(DeviceCommandDispatcher::class.java) as DeviceCommandDispatcherWithResults
        // UNDISPATCHED runs collect on this thread up to its first suspension, so the subscription
        // exists before any test dispatches. A result emitted earlier could otherwise be missed if
        // the flow does not replay.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { dispatcher.results.collect { results.add(it) } }
    }

    @After
    fun stop() {
        // Cancelling the scope's Job ends the collection, so it does not keep running into the
        // next test.
        scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
    }

    @Test
    fun amazonActionsRunThroughTheEmaService() {
        // Granted only here. failuresAreReportedByKind omits the grant and expects
        // PermissionDenied for the same action.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT")
        assertEquals(DeviceActionResult.Success(Unit), run(DeviceModel.AMAZON, DeviceAction.MUTE_DEVICE, "A1"))
        assertTrue("the EMA service toggled mute", ema.muted)
        // A second mute also succeeds, and ema.muted stays true instead of being toggled back.
        assertEquals("already muted: no second toggle", DeviceActionResult.Success(Unit), run(DeviceModel.AMAZON, DeviceAction.MUTE_DEVICE, "A2"))
        assertTrue(ema.muted)
        assertEquals(DeviceActionResult.Success(7), run(DeviceModel.AMAZON, DeviceAction.GET_VOLUME_LEVEL, "A3"))
        // The result is not checked. Only the reboot count on the EMA object is checked.
        run(DeviceModel.AMAZON, DeviceAction.RESTART_DEVICE, "A4")
        assertEquals(1, ema.reboots)
    }

    @Test
    fun minixAndGeniatechRunRootCommands() {
        // Shell.commands accumulates every root command. Clearing it first leaves only this test's
        // commands in the list.
        Shell.commands.clear()
        assertEquals("no active admin: the root reboot", DeviceActionResult.Success(Unit), run(DeviceModel.MINIX, DeviceAction.RESTART_DEVICE, "M1"))
        assertEquals(DeviceActionResult.Success(Unit), run(DeviceModel.GENIATECH, DeviceAction.RESTART_DEVICE, "G1"))
        // One reboot command per model, in dispatch order.
        assertEquals(listOf("reboot", "reboot"), Shell.commands)
    }

    @Test
    fun failuresAreReportedByKind() {
        assertEquals("no EMA permission", DeviceActionResult.Error(DeviceActionError.PermissionDenied),
            run(DeviceModel.AMAZON, DeviceAction.MUTE_DEVICE, "B1"))
        // The permission failure happens before the EMA object is touched, so mute stays off.
        assertEquals(false, ema.muted)
        assertEquals(DeviceActionResult.Error(DeviceActionError.NotSupported), run(DeviceModel.SONY, DeviceAction.RESTART_DEVICE, "B2"))
        assertEquals(DeviceActionResult.Error(DeviceActionError.NotSupported), run(DeviceModel.TCL, DeviceAction.CLEAR_APP_CACHE, "B3"))
        Shell.commands.clear()
        val capture = run(DeviceModel.MINIX, DeviceAction.GET_SCREEN_CAPTURE, "B4")
        // The cast throws if the result is not an Error. The message includes the actual result
        // for diagnosis.
        assertTrue("the root screencap left no file: $capture", (capture as DeviceActionResult.Error).cause is DeviceActionError.System)
        // single() throws unless exactly one command ran. The pattern requires a quoted PNG path
        // ending in Screenshots/capture_ plus digits.
        assertTrue(Shell.commands.single().matches(Regex("screencap -p \".*/Screenshots/capture_\\d+\\.png\"")))
    }

    @Test
    fun theDeviceModelFollowsTheBuild() {
        val provider = BuildDeviceModelProvider()
        // Sets all three Build fields before each call, so the provider reads them at call time
        // and no value leaks from the previous case.
        fun model(manufacturer: String, brand: String, model: String): DeviceModel? {
            ShadowBuild.setManufacturer(manufacturer)
            ShadowBuild.setBrand(brand)
            ShadowBuild.setModel(model)
            return provider.deviceModel()
        }
        assertEquals(DeviceModel.AMAZON, model("Amazon", "Amazon", "AFTMM"))
        // The model value alone is enough for this match, whatever the manufacturer and brand are.
        assertEquals(DeviceModel.AMAZON, model("unknown", "generic", "AFTKA"))
        assertEquals(DeviceModel.MINIX, model("rockchip", "MINIX", "NEO U9"))
        assertEquals(DeviceModel.GENIATECH, model("Geniatech", "Droidlogic", "x"))
        assertEquals(DeviceModel.TCL, model("TCL", "TCL", "65P"))
        // A brand match for the first model wins over the manufacturer that selects a different
        // model in the case above. The lower-case brand still matches.
        assertEquals("the first rule wins", DeviceModel.AMAZON, model("rockchip", "amazon", "x"))
        assertNull(model("Google", "google", "Pixel"))
        // ShadowBuild changes the real Build.MODEL, so it keeps the last value set.
        assertEquals("Pixel", Build.MODEL)
    }

    /**
     * Uses the action name as the raw action. Polls for at most 10 s, idling the main looper every
     * 20 ms, until a result carries this id. If none arrives, result is null and the rawAction
     * assertion fails.
     */
    private fun run(model: DeviceModel, action: DeviceAction, id: String): DeviceActionResult? {
        dispatcher.dispatch(model, action, id, action.name)
        val end = System.currentTimeMillis() + 10000
        while (results.none { it.pendingActionId == id } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val result = results.firstOrNull { it.pendingActionId == id }
        assertEquals(action.name, result?.rawAction)
        return result?.result
    }
}
