/*
 * Shows the camera screen for QR scanning and wires its two buttons to a shared KeyViewModel.
 * onViewCreated sets the action button to cancel, subscribes to scannerState, paints the hint gray
 * and starts the camera preview on the layout's SurfaceView. Detection events then switch the hint
 * and action button between a green scan setup and a gray cancel setup. The open-file button
 * checks READ_EXTERNAL_STORAGE, opens an image picker with request code 1, and onActivityResult
 * hands the picked image to ReadImageStreamAction.
 */
package app.dialog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.animation.callbacks.launchInViewModel
import app.barcode.CameraReadyState
import app.barcode.DetectionsEvent
import app.barcode.ScanStateBase
import app.invite.actions.KeyViewModel
import app.invite.actions.ReadImageStreamAction
import app.invite.actions.ScanResultHandler
import app.invite.actions.StartCameraPreview
import app.permission.PermissionState
import app.permission.requirements.PermissionRequirements
import kotlinx.coroutines.launch
import org.dorbezo.acid.R
import org.dorbezo.acid.core.requester.HelperActivity
import org.dorbezo.acid.main_screen.view.UProxView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScanFragment: Fragment() {
    /**
     * Scoped to the host activity by Koin's sharedViewModel, so the activity and its fragments get
     * the same instance.
     */
    private val viewModel: KeyViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called again on each detection change to swap the label, colors and click action. The color
     * argument is a color resource id.
     */
    private fun setupActionButton(text: Int, color: Int, backgroundRes: Int = android.R.color.transparent, onClick: (View)->Unit) {
        val actionButton = requireView().findViewById<UProxView>(R.id.qr_code_action)
        // Zero is never a valid resource id, so it is treated as no label instead of being looked
        // up.
        if (text == 0) {
            actionButton.setText("")
        } else {
            actionButton.setText(requireContext().getText(text))
        }
        requireView().findViewById<UProxView>(R.id.qr_code_action).setStrokeColor(color)
        // setStrokeColor gets the resource id as is, whereas setTextColor gets the resolved color
        // value.
        requireView().findViewById<UProxView>(R.id.qr_code_action).setTextColor(
            ContextCompat.getColor(
                requireContext(), color))
        requireView().findViewById<UProxView>(R.id.qr_code_action).setBackground(backgroundRes)
        requireView().findViewById<UProxView>(R.id.qr_code_action).setOnClickListener(onClick)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<UProxView>(R.id.qr_code_open_file).setStrokeColor(R.color.bluetooth_blue)
        setupActionButton(R.string.top_title_cancel, R.color.white) {
            viewModel.resetScanner()
        }
        requireView().findViewById<UProxView>(R.id.qr_code_open_file).setOnClickListener {
            // A coroutine is needed because the permission check suspends until a decision
            // arrives.
            lifecycleScope.launch {
                val requirements = PermissionRequirements(requireContext(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                val context = requireContext()
                // Missing permission is requested through HelperActivity, which resumes the continuation
                val granted = suspendCoroutine<Boolean> { cont ->
                    if (requirements.isGranted()) {
                        cont.resume(true)
                    } else {
                        PermissionState.pendingResult = cont
                        PermissionState.source = requirements
                        context.startActivity(Intent(context, HelperActivity::class.java))
                    }
                }
                // If the permission is refused, nothing happens, and the button can be pressed
                // again.
                if (granted) {
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_PICK
                    // Request code 1 is the value onActivityResult matches to read the chosen
                    // image.
                    startActivityForResult(Intent.createChooser(
                        intent, getString(R.string.title_select_qr)), 1)
                }
            }
        }

        // A found detection turns the hint green, and the button then hands the result to
        // ScanResultHandler. Otherwise the hint turns gray and the button resets the scanner.
        // CameraReadyState and the host's states leave the UI as it is.
        fun handleStateUpdate(state: ScanStateBase) {
            when (state) {
                is CameraReadyState -> {}
                is DetectionsEvent -> {
                    // Each event reconfigures the same button, so the latest event decides its
                    // label and action.
                    if (state.found) {
                        requireView().findViewById<View>(R.id.qr_code_hint).setBackgroundResource(R.drawable.green_qr)
                        setupActionButton(R.string.top_title_scan, R.color.green) {
                            viewModel.launchInViewModel { ScanResultHandler(viewModel).execute() }
                        }
                    } else {
                        requireView().findViewById<View>(R.id.qr_code_hint).setBackgroundResource(R.drawable.gray_qr)
                        setupActionButton(R.string.top_title_cancel, R.color.white) {
                            viewModel.resetScanner()
                        }
                    }
                }
                else -> {}
            }
        }

        // Observing with viewLifecycleOwner ties the subscription to the view, so the requireView
        // calls in handleStateUpdate run only while the view exists.
        viewModel.scannerState.observe(viewLifecycleOwner, ::handleStateUpdate)
        // The hint starts gray until a DetectionsEvent with found set arrives.
        requireView().findViewById<View>(R.id.qr_code_hint).setBackgroundResource(R.drawable.gray_qr)
        // requireView() runs inside the launched block, so the view must still exist when that
        // block starts.
        viewModel.launchInViewModel { StartCameraPreview(viewModel, requireView().findViewById<SurfaceView>(R.id.camera_view).holder).execute() }
    }

    /**
     * Other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            // Image picked for QR code reading
            1 -> {
                // A cancelled picker, or a result without a Uri, is skipped.
                if (data?.data != null && resultCode == Activity.RESULT_OK) {
                    // The null check above is what makes the non-null assertion on data.data hold.
                    viewModel.launchInViewModel { ReadImageStreamAction(viewModel, data.data!!).execute() }
                }
            }
        }
    }

    companion object {
        val TAG: String = ScanFragment::class.java.simpleName
    }
}
