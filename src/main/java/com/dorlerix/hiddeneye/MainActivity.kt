/*
 * Runs a multi-step first-launch setup and, after it, a grid of captured intruder photos loaded
 * from Realm. onStart shows or hides the setup overlay using the INTRO_COMPLETED preference and
 * attaches a new, empty adapter. onResume then syncs the protection switch, re-wires the listeners
 * and fills that adapter from the database. onStart must run before onResume for this to work.
 * Setup moves through step 1, then step 2 (device admin) or straight to step 4 when protection is
 * already on, then step 4 (permissions) and step 5. Device-admin results arrive in
 * onActivityResult, and permission results re-run initListners to refresh the checkboxes.
 */
package com.dorlerix.hiddeneye

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorlerix.applock.adapter.intruders.IntruderAdapter
import com.dorlerix.hiddeneye.entities.CapturedImageHistory
import com.dorlerix.hiddeneye.receivers.AdvanceAppReceiver
import com.dorlerix.hiddeneye.utils.SharedPrefs
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial

import io.realm.Realm
import io.realm.RealmResults

class MainActivity : AppCompatActivity() {

    /**
     * Created in onStart. It must exist before showIntrudersList runs in onResume, because
     * notifyRecyclerList uses it.
     */
    private lateinit var mIntruderAdapter: IntruderAdapter
    private var mIntrudersList: RealmResults<CapturedImageHistory>? = null
    /**
     * Used for both the camera and the storage permission requests. onRequestPermissionsResult
     * does not tell them apart.
     */
    private val REQUEST_CODE_CAMERA = 21
    /**
     * Matched in onActivityResult to move setup from the admin step to the permissions step.
     */
    private val ADMIN_PERMISSION_RESULT_CODE = 31
    private lateinit var devicePolicyManager: DevicePolicyManager
    /**
     * Opened lazily on the first showIntrudersList call and closed in onDestroy. The isInitialized
     * guard covers an activity destroyed before any resume.
     */
    private lateinit var mRealm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.mtb)
        toolbar.title="This is toolbar."
        setSupportActionBar(toolbar)
    }

    override fun onResume() {
        super.onResume()
        val swEnableHiddenEye = findViewById<SwitchMaterial>(R.id.swEnableHiddenEye)
        // The switch shows the UNINSTALL_PROTECTION preference, defaulting to false, not a live
        // query of DevicePolicyManager.
        swEnableHiddenEye.isChecked = SharedPrefs.getBooleanPreference(this,SharedPrefs.UNINSTALL_PROTECTION,false);
        // Listeners and checkbox states are rebuilt on every resume, so permissions granted
        // elsewhere in the meantime show up here.
        initListners()
        showIntrudersList()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::mRealm.isInitialized) mRealm.close()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home_option_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId==R.id.uninstall_action_menu){
                onUninstallClicked()
            }
            if (item.itemId==R.id.privacy_policy_action_menu){
                onPrivacyPolicyClicked()
            }
            if (item.itemId==R.id.review_action_menu){
                onReviewClicked()
            }
        }
        // Any matched item has already been handled, but the return value is still whatever the
        // superclass returns.
        return super.onOptionsItemSelected(item)
    }

    private fun onPrivacyPolicyClicked() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://developer.example/privacy")
                )
            )
        } catch (e: Exception) {
            // A failure to open the viewer is only logged, and the screen stays as it was.
            e.printStackTrace()
        }
    }

    private fun onReviewClicked() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        }catch (e: ActivityNotFoundException){
            // Used when no app handles the market: scheme, so the store page opens in a browser
            // instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    private fun onUninstallClicked() {
        // Device admin is dropped first, because Android refuses to uninstall a package while its
        // admin component is active. ACTION_DELETE with a package: URI then opens the system
        // uninstall prompt.
        enableDisableAdmin(false)
        val uninstallIntent =
            Intent(Intent.ACTION_DELETE)
        uninstallIntent.data =
            Uri.parse("package:" + packageName)
        startActivity(uninstallIntent)
    }

    private fun initListners() {

        val swEnableHiddenEye = findViewById<SwitchMaterial>(R.id.swEnableHiddenEye)
        // The switch has already toggled when this runs. Checked opens a confirmation dialog whose
        // only button activates admin, and unchecked removes admin at once without asking.
        swEnableHiddenEye.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setTitle(getString(R.string.device_admin_permission))
                builder.setMessage(getString(R.string.admin_message))
                builder.setPositiveButton("Activate") { _: DialogInterface, _: Int ->
                    enableDisableAdmin(true)
                }
                val dialog = builder.create()
                // Only the Activate button or the back key closes the dialog, not a tap outside
                // it.
                dialog.setCanceledOnTouchOutside(false)
                dialog.window!!.setBackgroundDrawableResource(R.color.colorPrimaryDark)
                val swEnableHiddenEye = findViewById<SwitchMaterial>(R.id.swEnableHiddenEye)
                if (swEnableHiddenEye.isChecked) {
                    dialog.show()
                } else {
                    enableDisableAdmin(false)
                }
            }
        })
        // A granted permission leaves its checkbox checked and disabled. Otherwise it is unchecked
        // and left enabled so tapping it can start the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ){
            findViewById<MaterialCheckBox>(R.id.cbCameraInitial).isChecked = true
            findViewById<MaterialCheckBox>(R.id.cbCameraInitial).isEnabled = false
        }else{
            findViewById<MaterialCheckBox>(R.id.cbCameraInitial).isChecked = false
        }

        // The storage box counts as granted only when both read and write are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ){
            findViewById<MaterialCheckBox>(R.id.cbStorageInitial).isChecked = true
            findViewById<MaterialCheckBox>(R.id.cbStorageInitial).isEnabled = false
        }else{
            findViewById<MaterialCheckBox>(R.id.cbStorageInitial).isChecked = false
        }
        findViewById<MaterialCheckBox>(R.id.cbCameraInitial).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The listener only asks for the permission. The checkbox's real state is reset by
                // initListners once the result arrives.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CODE_CAMERA
                    )
                }
            }
        })
        findViewById<MaterialCheckBox>(R.id.cbStorageInitial).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Both storage permissions are requested together, under the camera request
                    // code.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_CODE_CAMERA
                    )
                }
            }
        })
        // The Next button on step 4 appears only when both boxes are checked and step 4 is
        // visible. Nothing here hides it again.
        if (findViewById<MaterialCheckBox>(R.id.cbCameraInitial).isChecked &&
            findViewById<MaterialCheckBox>(R.id.cbStorageInitial).isChecked){
           if ( findViewById<ConstraintLayout>(R.id.layout4Welcome).visibility == View.VISIBLE)
               findViewById<ExtendedFloatingActionButton>(R.id.fabNextLay4Initial).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_terms_of_use).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                onPrivacyPolicyClicked()
            }
        })
    }

    /**
     * true opens the system add-admin screen for AdvanceAppReceiver with an explanation, unless
     * admin is already active. In that case nothing happens and onActivityResult is not called.
     * false removes admin directly.
     */
    fun enableDisableAdmin(setAdmin: Boolean)
    {
        val adminComponent = ComponentName(this, AdvanceAppReceiver::class.java)
        if (setAdmin) {
            devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (!devicePolicyManager.isAdminActive(adminComponent)) {
                startActivityForResult(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.admin_message)),
                    ADMIN_PERMISSION_RESULT_CODE)
            }
        } else {
            val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            devicePolicyManager.removeActiveAdmin(adminComponent)
        }
    }

    /**
     * Layout click handler that activates device admin.
     */
    fun onAdminActivate(view: View) {
        enableDisableAdmin(true)
    }

    /**
     * Layout click handler that removes device admin.
     */
    fun onAdminDeActivate(view: View) {
        enableDisableAdmin(false)
    }

    /**
     * When protection is already enabled, the admin step is skipped and step 4 is shown.
     * initListners is then re-run because the Next button check depends on step 4 being visible.
     */
    fun onFabNextClickLay1Initial(view: View) {
        findViewById<ConstraintLayout>(R.id.layout1Welcome).visibility = View.GONE
        if (SharedPrefs.getBooleanPreference(this,SharedPrefs.UNINSTALL_PROTECTION,false)){
            findViewById<ConstraintLayout>(R.id.layout4Welcome).visibility = View.VISIBLE;
            initListners()
        }else{
            findViewById<ConstraintLayout>(R.id.layout2Welcome).visibility = View.VISIBLE;
        }

    }

    /**
     * Moves setup from the permissions step to the final step.
     */
    fun onLay4ContinueClick(view: View) {
        findViewById<ConstraintLayout>(R.id.layout5Welcome).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.layout4Welcome).visibility = View.GONE
    }

    /**
     * Ends setup. INTRO_COMPLETED is stored so later onStart calls leave the overlay hidden, and
     * the app bar is shown again.
     */
    fun onLay5ContinueClick(view: View) {
        findViewById<View>(R.id.layout_initial_setup).visibility = View.GONE
        SharedPrefs.setBooleanPreference(this, SharedPrefs.INTRO_COMPLETED, true)
        findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        // This only makes the overlay visible. When setup is complete, the overlay keeps the
        // visibility given by the layout.
        if (!SharedPrefs.getBooleanPreference(this@MainActivity, SharedPrefs.INTRO_COMPLETED, false)) {
                findViewById<View>(R.id.layout_initial_setup).visibility = View.VISIBLE
                findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
            }
        // A new adapter with a null list is built on every start. It shows zero items until
        // showIntrudersList fills it, and is laid out in a two-column grid.
        mIntruderAdapter = IntruderAdapter(null,this)

        val recyclerView: RecyclerView = findViewById(R.id.rvIntrudersList)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = mIntruderAdapter
    }


    private fun showIntrudersList() {
        if (!::mRealm.isInitialized) mRealm = Realm.getDefaultInstance();
        // Fetches all records of the class inside a transaction. executeTransaction runs the block
        // on the calling thread, so the view updates inside it happen on the UI thread.
        mRealm.executeTransaction(object : Realm.Transaction{
            override fun execute(realm: Realm) {
                val result: RealmResults<CapturedImageHistory> =
                    realm.where(CapturedImageHistory::class.java).findAll();
                Log.d("23323", result.size.toString())

                // The title text changes only when at least one record exists. Otherwise the
                // layout's own text stays.
                if (result.size > 0) {
                    findViewById<TextView>(R.id.tvIntruderListTitle).text =  getString(R.string.intruders_history)
                }
                notifyRecyclerList(result);
            }
        })

    }

    private fun notifyRecyclerList(result: RealmResults<CapturedImageHistory>?) {
        // A null or empty result leaves the adapter untouched, so it keeps the list it already
        // had, empty after a fresh onStart.
        if (result==null){
            return
        }else if (result.size>0) {
            this.mIntrudersList = result
            mIntruderAdapter.updateIntrudersList(result)
        }
    }


    fun onTryAntiTheftClick(view: View) {
        // lockNow works only while this app is an active device admin with the force-lock policy,
        // and the system throws SecurityException otherwise.
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        devicePolicyManager.lockNow()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful admin activation moves setup from step 2 to step 4. A cancelled one
        // leaves step 2 showing.
        if(resultCode == Activity.RESULT_OK && requestCode == ADMIN_PERMISSION_RESULT_CODE) {
            findViewById<ConstraintLayout>(R.id.layout2Welcome).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layout4Welcome).visibility = View.VISIBLE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Runs for any request code and any outcome, refreshing both checkboxes and the Next
        // button from the current grant state.
        initListners()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
