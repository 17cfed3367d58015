/*
 * Drives MainActivity under Robolectric through first-run setup, the admin switch, the permission
 * checkboxes, the intruder photo grid and the options-menu links, checking what is visible and
 * which intents start. Each launch() gives a fresh activity, but preferences, shadow permissions,
 * the shadow device-policy state and the Realm store carry across launches within one test. Values
 * written before a launch therefore decide which setup step appears. The AdvanceAppReceiver
 * callbacks are called directly to flip the UNINSTALL_PROTECTION preference, and helpers click by
 * visible label, then idle the main looper so posted work finishes before the assertions run.
 */
package com.dorlerix.hiddeneye

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorlerix.hiddeneye.entities.CapturedImageHistory
import com.dorlerix.hiddeneye.receivers.AdvanceAppReceiver
import com.dorlerix.hiddeneye.utils.SharedPrefs
import io.realm.Realm
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Names the receiver component that the add-admin request must carry and that the shadow
     * policy marks active or inactive.
     */
    private val admin = ComponentName(app, AdvanceAppReceiver::class.java)
    private val policy = app.getSystemService(DevicePolicyManager::class.java)

    /**
     * setup() runs create, start, postCreate, resume and visible, so views are laid out and the
     * preferences are read before the test looks at them.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Reads only the view's own visibility flag, not whether its parents are visible.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.click(label: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches any view containing the label, so the next line keeps only
        // exact matches that are on screen. If a hidden setup page holds the same text, that copy
        // is skipped, and first throws if nothing matches.
        window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.first { it.isShown && (it as TextView).text == label }.performClick()
        // Runs work the click posted to the main thread, such as dialogs or page changes, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.answerPermissions(vararg granted: String) {
        // The grant comes first so later permission checks by the activity see these as granted.
        shadowOf(app).grantPermissions(*granted)
        // Calls the result handler directly with request code 21, and the assertions that follow
        // depend on the activity acting on that code.
        onRequestPermissionsResult(21, granted, IntArray(granted.size) { PERMISSION_GRANTED })
    }

    /**
     * nextStartedActivity pops the oldest recorded start, so two calls in a row return two
     * different intents.
     */
    private fun Activity.startedView() = shadowOf(this).nextStartedActivity.let { it.action to it.data.toString() }

    @Test
    fun startsWithToolbarAsActionBarAndOptionsMenu() {
        val activity = launch().get()
        assertTrue(activity.application is HiddenApp)
        assertEquals("This is toolbar.", activity.supportActionBar!!.title)
        // Three entries, matching the uninstall, privacy and review items clicked in later tests.
        assertEquals(3, activity.findViewById<Toolbar>(R.id.mtb).menu.size())
    }

    @Test
    fun setupShowsUntilIntroCompletedThenListAtOnce() {
        val first = launch().get()
        assertTrue(first.shown(R.id.layout_initial_setup) && first.shown(R.id.layout1Welcome))
        assertFalse(first.shown(R.id.app_bar))
        // The flag stays in preferences, so the next launch in this test skips setup and shows the
        // list.
        SharedPrefs.setBooleanPreference(app, SharedPrefs.INTRO_COMPLETED, true)
        val next = launch().get()
        assertFalse(next.shown(R.id.layout_initial_setup))
        assertTrue(next.shown(R.id.app_bar))
    }

    @Test
    fun introNextGoesToAdminStepOrToPermissionsWhenProtected() {
        val activity = launch().get()
        activity.click("Next")
        assertTrue(activity.shown(R.id.layout2Welcome) && !activity.shown(R.id.layout1Welcome))
        // With UNINSTALL_PROTECTION true, Next jumps from step 1 straight to step 4, passing over
        // the admin step.
        AdvanceAppReceiver().onEnabled(app, Intent())
        val protected = launch().get()
        protected.click("Next")
        assertTrue(protected.shown(R.id.layout4Welcome) && !protected.shown(R.id.layout2Welcome))
    }

    /**
     * Pops the pending start-for-result so the caller can feed a result back for the same request.
     */
    private fun assertAsksForAdmin(activity: Activity) = shadowOf(activity).nextStartedActivityForResult.also {
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, it.intent.action)
        assertEquals(admin, it.intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals(activity.getString(R.string.admin_message),
            it.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
    }

    @Test
    fun activatingAdminAsksAndroidThenMovesToPermissions() {
        val byButton = launch().get()
        byButton.click("Next")
        byButton.click("Activate")
        // Delivering RESULT_OK for the same intent lets the activity treat admin as granted and
        // move on to permissions.
        shadowOf(byButton).receiveResult(assertAsksForAdmin(byButton).intent, Activity.RESULT_OK, null)
        assertTrue(byButton.shown(R.id.layout4Welcome) && !byButton.shown(R.id.layout2Welcome))

        val bySwitch = launch().get()
        bySwitch.findViewById<View>(R.id.swEnableHiddenEye).performClick()
        // Turning the switch on first shows a confirmation dialog, and only its positive button
        // leads to the same admin request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertAsksForAdmin(bySwitch)
    }

    @Test
    fun switchFollowsAdminStateAndTurningOffRemovesAdmin() {
        val controller = launch()
        val switch = controller.get().findViewById<CompoundButton>(R.id.swEnableHiddenEye)
        AdvanceAppReceiver().onEnabled(app, Intent())
        // The switch changes only after a pause and resume, so the test relies on the activity
        // reading UNINSTALL_PROTECTION again on resume.
        controller.pause().resume()
        assertTrue(switch.isChecked)
        shadowOf(policy).setActiveAdmin(admin)
        // The admin is active here, so clicking the checked switch must remove it from the policy.
        switch.performClick()
        assertFalse(policy.isAdminActive(admin))
        // The test calls onDisabled itself to set the preference false, as the receiver callback
        // would.
        AdvanceAppReceiver().onDisabled(app, Intent())
        controller.pause().resume()
        assertFalse(switch.isChecked)

        shadowOf(policy).setActiveAdmin(admin)
        // The button removes the admin the same way the switch does.
        controller.get().click("Deactivate admin")
        assertFalse(policy.isAdminActive(admin))
    }

    @Test
    fun permissionBoxesAskAndLockWhenGranted() {
        AdvanceAppReceiver().onEnabled(app, Intent())
        val activity = launch().get()
        activity.click("Next")
        val camera = activity.findViewById<CompoundButton>(R.id.cbCameraInitial)
        val storage = activity.findViewById<CompoundButton>(R.id.cbStorageInitial)
        camera.performClick()
        // Clicking the camera box requests CAMERA alone.
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.answerPermissions(CAMERA)
        assertTrue(camera.isChecked && !camera.isEnabled)
        // Answering the camera request leaves the storage box unchecked and enabled, and the next
        // button stays hidden until both boxes lock.
        assertTrue(!storage.isChecked && storage.isEnabled)
        assertFalse(activity.shown(R.id.fabNextLay4Initial))
        // READ is granted in advance, yet the request below still names both storage permissions.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        storage.performClick()
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.answerPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        assertTrue(storage.isChecked && !storage.isEnabled)
        assertTrue(activity.shown(R.id.fabNextLay4Initial))
    }

    @Test
    fun finishingIntroClosesSetupForGood() {
        AdvanceAppReceiver().onEnabled(app, Intent())
        // With protection on and every permission already granted, step 4's next button moves on
        // without a permission prompt.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = launch().get()
        activity.click("Next")
        activity.findViewById<View>(R.id.fabNextLay4Initial).performClick()
        assertTrue(activity.shown(R.id.layout5Welcome) && !activity.shown(R.id.layout4Welcome))
        activity.click("Finish")
        assertFalse(activity.shown(R.id.layout_initial_setup))
        assertTrue(activity.shown(R.id.app_bar))
        // A fresh launch confirms that Finish saved INTRO_COMPLETED.
        assertFalse(launch().get().shown(R.id.layout_initial_setup))
    }

    @Test
    fun historyShowsEveryStoredPhotoInTwoColumns() {
        // A real 4×4 PNG that decodes, while the second record points at a path that does not
        // exist, so only row 0 gets a drawable.
        val photo = File.createTempFile("intruder", ".png").apply {
            val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val times = listOf(Date(1000), Date(2000))
        // getDefaultInstance throws unless Realm.init ran during app startup for this test. The
        // records go in before launch so the activity's first query sees them, in insertion order.
        val realm = Realm.getDefaultInstance()
        realm.copyToRealm(CapturedImageHistory(photo.path, "a", times[0]))
        realm.copyToRealm(CapturedImageHistory("/missing.png", "b", times[1]))
        val activity = launch().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvIntrudersList)
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(activity.getString(R.string.intruders_history),
            activity.findViewById<TextView>(R.id.tvIntruderListTitle).text)
        assertEquals(2, list.childCount)
        for (i in 0..1) {
            val row = list.getChildAt(i)
            // The expected text uses Date.toString, so it matches only while the test and the
            // activity use the same default time zone.
            assertEquals("At ${times[i]}", row.findViewById<TextView>(R.id.time_intruder_row).text)
            assertEquals(i == 0, row.findViewById<ImageView>(R.id.ivIntruderPhotorow).drawable != null)
        }
    }

    @Test
    fun noHistoryKeepsTitleAndEmptyGrid() {
        val activity = launch().get()
        assertEquals(activity.getString(R.string.no_intruders),
            activity.findViewById<TextView>(R.id.tvIntruderListTitle).text)
        // An empty store still creates an adapter, reporting zero items with the no_intruders
        // title.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rvIntrudersList).adapter!!.itemCount)
    }

    @Test
    fun uninstallRemovesAdminAndAsksToDeletePackage() {
        shadowOf(policy).setActiveAdmin(admin)
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.uninstall_action_menu)
        assertFalse(policy.isAdminActive(admin))
        // The admin is removed before the delete request for this package starts.
        assertEquals(Intent.ACTION_DELETE to "package:com.dorlerix.hiddeneye", activity.startedView())
    }

    @Test
    fun privacyPolicyAndTermsOpenPrivacyPage() {
        val activity = launch().get()
        val privacy = Intent.ACTION_VIEW to "https://developer.example/privacy"
        shadowOf(activity).clickMenuItem(R.id.privacy_policy_action_menu)
        assertEquals(privacy, activity.startedView())
        activity.findViewById<View>(R.id.tv_terms_of_use).performClick()
        // Each start is popped separately, so this checks the terms link's own start, not the
        // menu's.
        assertEquals(privacy, activity.startedView())
    }

    @Test
    fun reviewOpensStoreOrWebPage() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.review_action_menu)
        // Robolectric does not check whether a target exists by default, so the market link starts
        // as is.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.dorlerix.hiddeneye", activity.startedView())
        val web = "https://play.google.com/store/apps/details?id=com.dorlerix.hiddeneye"
        // With checking on, only the web intent has a resolver, so the second click is expected to
        // start the web page instead of the market link.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        shadowOf(activity).clickMenuItem(R.id.review_action_menu)
        assertEquals(Intent.ACTION_VIEW to web, activity.startedView())
    }

    @Test
    fun tryAntiTheftLocksDevice() {
        launch().get().click("Try anti-theft")
        // Reads the shadow keyguard state, which the click is expected to lock.
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }
}
