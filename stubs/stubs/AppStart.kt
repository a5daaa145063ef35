/*
 * The start: runs the app as Android would, under Robolectric (its host here). It launches the
 * launcher activity that the manifest names, grants the location permission when asked, lets two
 * ECG device stand-ins advertise (the second one twice) and prints the rows that the device list
 * then shows. Run: mvn -B test -Dtest=AppStart
 */
package stubs

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()

        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val devices = listOf(EcgDeviceStandIn("C4:7D:01:00:00:01", "ECG monitor 1", 1), EcgDeviceStandIn("C4:7D:01:00:00:02", "ECG monitor 2", 3))
        devices.forEach { it.advertise() }
        devices[1].advertise()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        println("Device list:")
        for (i in 0 until list.childCount) {
            println("  " + (list.getChildAt(i) as TextView).text)
        }
    }
}
