/*
 * Robolectric tests that launch the app's launcher activity and drive its WebView through the
 * clients it installs. Each test builds a fresh activity with start, which also finds the WebView
 * by walking the decor view tree. Link handling is tested by calling the installed WebViewClient
 * directly. File uploads are tested by calling the WebChromeClient's file chooser, whose callback
 * appends each delivered list, or null, to answers, so later assertions index answers in call
 * order. Results from the chooser, the gallery and the permission request are fed back through the
 * shadow activity.
 */
package com.nordevia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every value handed to the upload callback, in order; a null entry records a cancelled
     * upload.
     */
    private val answers = mutableListOf<List<Uri>?>()

    @Before
    fun fixExternalStorage() {
        // FileProvider keeps its roots across tests, so the external folder must stay the same.
        ShadowEnvironment.setExternalStoragePublicDirectory(File(System.getProperty("java.io.tmpdir"), "nordevia-ext").toPath())
    }

    private fun start(): Pair<MainActivity, WebView> {
        // Resolving the launch intent from the package, instead of naming the activity, also
        // proves that MainActivity is the launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage("com.nordevia")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        return activity to find(activity.window.decorView)!!
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Returns the client's decision: false means the WebView loads the URL itself, and true means
     * the app handled it. The request is shaped as a main-frame tap.
     */
    private fun link(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    private fun chooseFile(web: WebView) =
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { answers += it?.toList() }, null)

    @Test
    fun launcherOpensEntryPageInWebView() {
        val (activity, web) = start()
        assertEquals("https://content.example/entry", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals("Nordevia", activity.getString(R.string.app_name))
    }

    @Test
    fun webLinksStayAndOtherSchemesGoToOtherApps() {
        val (activity, web) = start()
        assertFalse(link(web, "https://content.example/next"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(link(web, "mailto:team@content.example"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("mailto:team@content.example", view.dataString)
        // From here on, starting an activity that no app can handle throws, so the link below must
        // still return true without the failure escaping.
        shadowOf(app).checkActivities(true)
        assertTrue(link(web, "nordevia-unknown:x"))
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        val (activity, web) = start()
        // Two history entries let the first back press go back. After that step the WebView has
        // nowhere left to go, so the second press finishes the activity.
        shadowOf(web).pushEntryToHistory("https://content.example/entry")
        shadowOf(web).pushEntryToHistory("https://content.example/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun chooserOf(activity: Activity): Pair<Intent, Uri> {
        // The upload path must launch a chooser whose main intent picks images and whose only
        // extra intent captures a photo into a FileProvider URI. Both the chooser and that URI are
        // returned so tests can feed results back and compare the photo.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(output.toString().startsWith("content://com.nordevia.fileprovider/"))
        return chooser to output
    }

    @Test
    fun uploadWithCameraAllowedAnswersPickCameraOrCancel() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (activity, web) = start()
        // A null callback is refused with false and adds no entry to answers, as the later size
        // check of 3 confirms.
        assertFalse(shadowOf(web).webChromeClient!!.onShowFileChooser(web, null, null))
        val picked = Uri.parse("content://media/external/images/media/7")

        assertTrue(chooseFile(web))
        shadowOf(activity).receiveResult(chooserOf(activity).first, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)

        chooseFile(web)
        val (chooser, photo) = chooserOf(activity)
        // An OK result with no data means the camera was used, so the answer is the camera
        // intent's output URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers[1])

        chooseFile(web)
        // Cancelling gives a null answer, recorded as the third entry.
        shadowOf(activity).receiveResult(chooserOf(activity).first, Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun uploadAsksForCameraThenOpensChooserOrGallery() {
        // Without a pre-granted camera permission, choosing a file first asks for it. Denial falls
        // back to a plain image pick, and a grant opens the same chooser as above.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            // Each answer needs a fresh activity: Activity keeps one permission request at a time.
            val (activity, web) = start()
            assertTrue(chooseFile(web))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.action)
            // Delivers the answer by hand, using the request code recorded for the permission
            // intent.
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(answer))
            if (answer == PackageManager.PERMISSION_DENIED) {
                val gallery = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_PICK, gallery.action)
                assertEquals("image/*", gallery.type)
                val picked = Uri.parse("content://media/external/images/media/8")
                shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
                assertEquals(listOf(listOf(picked)), answers)
            } else {
                chooserOf(activity)
            }
        }
    }
}
