/*
 * Hosts a full-screen WebView inside Compose that loads a fixed entry page, keeps cookies, and
 * answers the page's file inputs with a gallery pick or a camera photo. When the page asks for a
 * file, the chrome client stores the page's callback and any pending photo Uri in remembered
 * state. It then checks the camera permission and either opens a chooser at once or requests the
 * permission first. The activity result returns through handleFileResult, which hands the picked
 * or captured Uri to the stored callback, and then both holders are cleared. Back presses step
 * through the WebView history before the activity finishes.
 */
package com.nordevia

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.nordevia.ui.theme.NordeviaTheme
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            NordeviaTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
                    val context = LocalContext.current
                    // Only one pending file request is held at a time; a new request overwrites
                    // the stored callback.
                    val cbHolder = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
                    val imgHolder = remember { mutableStateOf<Uri?>(null) }

                    val fileLauncher = rememberLauncherForActivityResult(
                        contract = ActivityResultContracts.StartActivityForResult()
                    ) { res ->
                        handleFileResult(res, imgHolder.value, cbHolder.value)
                        // Both holders are cleared after delivery, so a later result cannot reach
                        // a stale callback or reuse an old photo Uri.
                        cbHolder.value = null
                        imgHolder.value = null
                    }

                    val permLauncher = rememberLauncherForActivityResult(
                        contract = ActivityResultContracts.RequestPermission()
                    ) { granted ->
                        if (granted) {
                            // Once permission is granted, the chooser with the camera option opens
                            // now, and its output Uri replaces the null stored earlier so that a
                            // capture can be reported.
                            imgHolder.value = executeMediaIntent(context, fileLauncher)
                        } else {
                            // On denial the gallery, which needs no permission, still opens; its
                            // result, or null on cancel, answers the page's file input.
                            fileLauncher.launch(Intent(Intent.ACTION_PICK).apply { type = "image/*" })
                        }
                    }

                    // Remembered so that recomposition reuses the same WebView, including its
                    // history and settings, instead of building a new one.
                    val webView = remember { WebView(context) }

                    // Back goes to the previous page while history remains, and only ends the
                    // activity when there is none.
                    BackHandler(enabled = true) {
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            finish()
                        }
                    }

                    AndroidView(
                        factory = {
                            webView.apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )

                                CookieManager.getInstance().setAcceptCookie(true)
                                // Third-party cookie acceptance is set per WebView, which is why
                                // this call takes the instance.
                                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                                
                                settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    useWideViewPort = true
                                    javaScriptCanOpenWindowsAutomatically = true
                                }

                                webViewClient = object : WebViewClient() {
                                    override fun shouldOverrideUrlLoading(
                                        view: WebView,
                                        request: WebResourceRequest
                                    ): Boolean {
                                        val url = request.url.toString()
                                        // The prefix also matches https, so both load inside the
                                        // WebView; for example "mailto:a" falls through to the
                                        // intent below.
                                        if (url.startsWith("http")) {
                                            return false
                                        }
                                        // Non-web schemes are handed to other apps
                                        runCatching {
                                            // runCatching swallows the failure when no app handles
                                            // the scheme; true is returned either way, so the
                                            // WebView never tries to load it.
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                        }
                                        return true
                                    }

                                    override fun onPageFinished(view: WebView, url: String) {
                                        super.onPageFinished(view, url)
                                        // Writes cookies to persistent storage after each page
                                        // load, so they survive the process ending.
                                        CookieManager.getInstance().flush()
                                    }
                                }

                                // The lambda records the callback and Uri and returns
                                // fileLauncher, so the chrome client can launch without owning the
                                // launcher itself.
                                webChromeClient = createChromeClient(context, permLauncher) { cbVal, uriVal ->
                                    cbHolder.value = cbVal
                                    imgHolder.value = uriVal
                                    fileLauncher
                                }

                                webView.loadUrl("https://content.example/entry")
                            }
                        },
                        modifier = Modifier
                            .padding(padding)
                            .fillMaxSize()
                    )
                }
            }
        }
    }

    private fun createChromeClient(
        ctx: Context,
        permLauncher: ManagedActivityResultLauncher<String, Boolean>,
        holdRequest: (ValueCallback<Array<Uri>>, Uri?) -> ManagedActivityResultLauncher<Intent, ActivityResult>
    ): WebChromeClient {
        return object : WebChromeClient() {
            override fun onShowFileChooser(
                wv: WebView?,
                cb: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // With no callback there is nothing to answer, so the request is declined.
                if (cb == null) return false
                val isAllowed = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED

                if (isAllowed) {
                    // The first call stores the callback with a null Uri and yields the launcher.
                    // The chooser then launches, and the second call stores the camera output Uri
                    // next to the same callback.
                    holdRequest(cb, null).let { launcher ->
                        executeMediaIntent(ctx, launcher).also { uri ->
                            holdRequest(cb, uri)
                        }
                    }
                } else {
                    // Keep the callback until the permission result arrives
                    holdRequest(cb, null)
                    permLauncher.launch(Manifest.permission.CAMERA)
                }
                // True tells the WebView the request is handled and its callback will be invoked
                // later, from the activity result.
                return true
            }
        }
    }

    /**
     * The picker's data Uri wins over the photo Uri. For example, RESULT_OK with data null and
     * photoUri set gives arrayOf(photoUri), and any other result code gives null.
     */
    private fun handleFileResult(result: ActivityResult, photoUri: Uri?, callback: ValueCallback<Array<Uri>>?) {
        var results: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val pickerUri = result.data?.data
            if (pickerUri != null) {
                results = arrayOf(pickerUri)
            } else if (photoUri != null) {
                results = arrayOf(photoUri)
            }
        }
        // Null is delivered on cancel or an empty result, so the page's input is still answered
        // rather than left waiting.
        callback?.onReceiveValue(results)
    }

    private fun executeMediaIntent(ctx: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>): Uri {
        // The temp file starts empty in the app's external pictures directory and is the camera's
        // write target; the timestamp prefix keeps names distinct across calls.
        val tmpFile = File.createTempFile(
            "img_${System.currentTimeMillis()}",
            ".jpg",
            ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        // The content Uri comes from a FileProvider whose authority is the package name plus
        // ".fileprovider".
        val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", tmpFile)

        val pickIntent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
        
        val camIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The write grant lets the camera app write into the provider Uri.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(pickIntent, "Source").apply {
            // The chooser lists gallery apps for the pick intent and adds the camera intent as an
            // extra initial option.
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camIntent))
        }
        launcher.launch(chooser)
        // The Uri is returned even though the user may pick from the gallery; handleFileResult
        // only falls back to it when the result carries no data Uri.
        return uri
    }
}
