/*
 * Shows one device passed in the fragment arguments: its name, photo, on-board status, battery
 * level, last known position on a map, and an expandable list of associated people. The same
 * device object is edited in place when the user picks or shoots a new photo. The photo is cropped
 * and saved as a JPEG in app storage, and the store is persisted. Status changes arrive through
 * EventBus between onCreate and onDestroy and refresh only the status text. The options menu lets
 * a non-guest delete the device by posting a DeleteDeviceEvent and returning to the main screen.
 */
package it.prilezo.mymi.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.prilezo.mymi.R
import it.prilezo.mymi.components.MapViewInsideScrollView
import app.image.BitmapUtilsKt.cropToSquare
import app.image.BitmapUtilsKt.fixOrientation
import app.image.BitmapUtilsKt.loadBitmap
import app.events.DeleteDeviceEvent
import app.events.DeviceChangeDataEvent
import app.repo.MyMiDevice
import app.repo.UserStore
import app.ui.adapters.PeopleAdapter
import app.ui.helpers.CollapseAnimation
import app.ui.helpers.ExpandAnimation
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max

class DetailsFragment : Fragment() {
    /**
     * Centres the map on the given coordinates at zoom 16 and drops one marker there once the map
     * is ready.
     */
    private class MapLocationCallback(private val lat: Double, private val lng: Double) :
        OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            val latLng = LatLng(lat, lng)
            val cameraPosition = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
            googleMap.moveCamera(cameraPosition)
            val options = MarkerOptions()
            options.position(latLng)
            googleMap.addMarker(options)
        }
    }

    private lateinit var childImageView: ImageView
    private lateinit var mapView: MapView
    private lateinit var onBoardTextView: TextView
    private lateinit var device: MyMiDevice
    private lateinit var progressBarContainer: View
    /**
     * Set by launchCamera before the capture intent starts. It is read back in onActivityResult
     * for request code 2, because the camera writes to this URI rather than returning it in the
     * result intent.
     */
    private var photoUri: Uri? = null

    companion object {
        const val requestCodeNone = 0
    }

    /**
     * Kept on the fragment, not the view, so it outlives view recreation. The when block near the
     * end of onCreateView rebuilds the list's collapsed or expanded state from it.
     */
    private var collapsed = true

    /**
     * Passed as the negative button's handler so that choosing it does nothing beyond dismissing
     * the dialog.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }


    @SuppressLint("DefaultLocale")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_details, container, false)
        setHasOptionsMenu(true)
        // The device argument is required. If it is absent the cast of null to the non-null
        // MyMiDevice fails and the view is never built.
        device = arguments?.get("EXTRA_MYMI_DEVICE") as MyMiDevice

        childImageView = view.findViewById(R.id.childImageView)
        progressBarContainer = view.findViewById(R.id.progressBarContainer)
        onBoardTextView = view.findViewById(R.id.onBoardTextView)

        // In simple view the status text, battery icon and people box are hidden, but they are
        // still filled in below.
        if (arguments?.getBoolean("SIMPLE_VIEW") == true) {
            onBoardTextView.visibility = View.GONE
            view.findViewById<ImageView>(R.id.batteryImageView).visibility = View.GONE
            view.findViewById<TextView>(R.id.associatedPeopleBox).visibility = View.GONE
        }

        mapView = view.findViewById(R.id.mapView)

        // Relax the thread policy while the map view is being created
        val originalMode = StrictMode.getThreadPolicy()
        val tmpMode = StrictMode.ThreadPolicy.Builder(originalMode).permitAll().build()
        StrictMode.setThreadPolicy(tmpMode)
        try {
            mapView.onCreate(savedInstanceState)
        } finally {
            // Restoring in finally puts the original policy back even when the map view's creation
            // throws.
            StrictMode.setThreadPolicy(originalMode)
        }

        view.findViewById<TextView>(R.id.nameTextView).text =
            device.name ?: getString(R.string.your_child)

        (activity as AppCompatActivity).supportActionBar?.title = ""

        // Called on the main thread here; the same method is also run from the photo worker thread
        // in onActivityResult.
        updateChildImage()

        // A disconnected device always shows the not-connected text. Presence decides between on
        // board and not on board only while connected. onDeviceChange repeats this choice.
        val onBoardTextId =
            if (device.babyPresence) {
                if (device.connected) {
                    R.string.on_board
                } else {
                    R.string.mymi_not_connected
                }
            } else {
                if (device.connected) {
                    R.string.not_on_board
                } else {
                    R.string.mymi_not_connected
                }
            }
        view.findViewById<TextView>(R.id.onBoardTextView).text = getString(onBoardTextId)

        // The index is the battery value divided by 20, rounded half to even, and at least 1. A
        // missing value counts as 100. For example, 47 gives 2.35 and icon 2, 50 gives 2.5 and
        // icon 2, 0 gives 1, and 130 gives 6.5 and then 6, which is not in the map, so the
        // fallback below shows icon 5.
        val batteryIndex = max(1f, Math.rint(((device.battery ?: 100) / 20f).toDouble()).toFloat()).toInt()
        val batteryIcons = mapOf(
            1 to R.drawable.ic_battery1,
            2 to R.drawable.ic_battery2,
            3 to R.drawable.ic_battery3,
            4 to R.drawable.ic_battery4,
            5 to R.drawable.ic_battery5
        )
        view.findViewById<ImageView>(R.id.batteryImageView).setImageResource(
            batteryIcons[batteryIndex] ?: R.drawable.ic_battery5
        )

        val lat = device.lat
        val lng = device.lng
        val dateTime = device.dateTime
        // The map and the date line need all three values. If any is null, both the map and its
        // caption are hidden.
        if (lat != null && lng != null && (dateTime != null)) {
            // Weekday, day, month name and year on the first line, then time to the second on the
            // next, in the device's locale.
            val formatter = SimpleDateFormat("EEEE dd MMMM yyyy\nHH:mm:ss", Locale.getDefault())

            // A null locality hides the city label. A locality that is blank after trimming still
            // shows, as empty text.
            val locality = device.locality?.trim()
            if (locality == null) {
                view.findViewById<TextView>(R.id.cityName).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.cityName).text = locality
            }
            view.findViewById<TextView>(R.id.dateTime).text = formatter.format(Date(dateTime)).trim()
            mapView.getMapAsync(
                MapLocationCallback(lat, lng)
            )
        } else {
            view.findViewById<MapViewInsideScrollView>(R.id.mapView).visibility = View.GONE
            view.findViewById<TextView>(R.id.lastLocationText).visibility = View.GONE
        }

        val adapter = PeopleAdapter(requireContext(), device)
        // A null argument stands for the entry that adds a new person and opens the name screen.
        // Any other value is an invite, which opens the QR code screen with both the device and
        // the invite.
        adapter.onPersonClick = {
            val fragmentId: Int
            val bundle: Bundle?
            if (it == null) {
                fragmentId = R.id.addPersonNameFragment
                bundle = bundleOf(
                    "EXTRA_MYMI_DEVICE" to device
                )
            } else {
                fragmentId = R.id.generateQRCodeFragment
                bundle = bundleOf(
                    "EXTRA_MYMI_DEVICE" to device,
                    "EXTRA_INVITE" to it
                )
            }
            findNavController().navigate(fragmentId, bundle)
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.expandableBoxRecyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )
        recyclerView.addItemDecoration(dividerItemDecoration)

        view.findViewById<TextView>(R.id.associatedPeopleBox).setOnClickListener {
            if (collapsed) {
                (it as TextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_expand_less_white_24dp,
                    0
                )
                // While collapsed the list has height 0, so it is measured at the parent's exact
                // width with unbounded height to learn the full height to expand to.
                recyclerView.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        (recyclerView.parent as View).width,
                        View.MeasureSpec.EXACTLY
                    ), View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                )
                val targetHeight = recyclerView.measuredHeight
                recyclerView.visibility = View.VISIBLE
                val mAnimation: Animation = ExpandAnimation(recyclerView, targetHeight)
                // Duration in milliseconds equals the height in dp, so taller lists animate
                // longer. For example, 480 px at density 3 gives 160 ms.
                mAnimation.duration =
                    (targetHeight / recyclerView.context.resources.displayMetrics.density).toLong()
                recyclerView.startAnimation(mAnimation)
            } else {
                (it as TextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_expand_more_white_24dp,
                    0
                )
                // Uses the height from the last measure pass, which is the list's current expanded
                // height.
                val initialHeight = recyclerView.measuredHeight
                val mAnimation: Animation = CollapseAnimation(recyclerView, initialHeight)
                mAnimation.duration =
                    (initialHeight / recyclerView.context.resources.displayMetrics.density).toLong()
                recyclerView.startAnimation(mAnimation)
            }
            collapsed = !collapsed
        }
        when {
            // The list starts collapsed, at height 0 and GONE, and the next tap expands it.
            collapsed -> {
                view.findViewById<RecyclerView>(R.id.expandableBoxRecyclerView).layoutParams.height = 0
                view.findViewById<RecyclerView>(R.id.expandableBoxRecyclerView).visibility = View.GONE
                view.findViewById<TextView>(R.id.associatedPeopleBox).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_expand_more_white_24dp,
                    0
                )
            }
            else -> {
                view.findViewById<RecyclerView>(R.id.expandableBoxRecyclerView).layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                view.findViewById<RecyclerView>(R.id.expandableBoxRecyclerView).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.associatedPeopleBox).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_expand_less_white_24dp,
                    0
                )
            }
        }

        // Item 0 of the choice array opens the content picker with request code 1, and item 1 goes
        // to the camera. Any other index does nothing.
        view.findViewById<FloatingActionButton>(R.id.addPhotoFAB).setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            builder.setTitle(builder.context.getText(R.string.choose_photo))
            val items = builder.context.resources.getTextArray(R.array.choose_photo_array)
            val listener = DialogInterface.OnClickListener { _, which ->
                if (which == 0) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    startActivityForResult(intent, 1)
                } else if (which == 1) {
                    launchCamera()
                }
            }
            builder.setItems(items, listener)
            builder.show()
        }

        return view
    }

    private fun launchCamera() {
        // Without the camera permission this only asks for it with request code 1.
        // onRequestPermissionsResult calls back here once it is granted.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                1
            )
        } else {
            // The capture target is a temporary file in the default temp directory, shared with
            // the camera app through the FileProvider authority named in the string resources.
            val photo: File = File.createTempFile("tmp", null, null)
            photoUri = FileProvider.getUriForFile(
                requireContext(),
                getString(R.string.file_provider),
                photo
            )
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(takePictureIntent, 2)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a grant for request code 1, the camera request, relaunches the camera. A denial or
        // an empty result is ignored.
        if ((requestCode == 1) &&
            grantResults.isNotEmpty() &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        ) {
            launchCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /**
     * Unregisters the EventBus subscription made in onCreate. The map is destroyed only if
     * onCreateView got as far as assigning it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::mapView.isInitialized) {
            mapView.onDestroy()
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.deleteMyMi -> {
                // A device that is both connected and reporting presence cannot be deleted; the
                // user only sees a warning.
                if (device.babyPresence && device.connected) {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle(getString(R.string.warning))
                    builder.setMessage(getString(R.string.cant_delete_while_on_board, device.name))
                    builder.show()
                } else {


                    // The device's address must be non-null here. Deletion acts on the instance
                    // held by UserStore for that address, not on the argument copy.
                    val realDevice = UserStore.findDeviceByAddress(device.address!!)
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle(getString(R.string.delete))
                    builder.setMessage(getString(R.string.do_you_want_to_delete_this_mymy_questionmark))

                    // The delete event is posted only if the store holds a device with this
                    // address. Either way, the back stack is popped to the main fragment, which
                    // stays on it.
                    builder.setPositiveButton(R.string.yes) { _, _ ->
                        realDevice?.let {
                            EventBus.getDefault().post(
                                DeleteDeviceEvent(it)
                            )
                        }
                        findNavController().popBackStack(R.id.mainFragment, false)
                    }
                    builder.setNegativeButton(R.string.no, NoOpClickListener)
                    builder.show()
                }
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        if (::mapView.isInitialized) {
            mapView.onResume()
        }
    }

    /**
     * Delivered on the main thread. It reads the device from the event, not the fragment's field,
     * and updates only the status text, not the battery, map or photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceChange(event: DeviceChangeDataEvent) {
        val device = event.myMiDevice

        val onBoardTextId =
            if (device.babyPresence) {
                if (device.connected) {
                    R.string.on_board
                } else {
                    R.string.mymi_not_connected
                }
            } else {
                if (device.connected) {
                    R.string.not_on_board
                } else {
                    R.string.mymi_not_connected
                }
            }

        onBoardTextView.setText(onBoardTextId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        // Cancelled or failed results leave everything unchanged and the overlay hidden.
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 is the picker, which returns the URI in the intent. Code 2 is the
            // camera, which wrote to photoUri. Any other code yields null, which makes the worker
            // below throw and end in the error toast.
            val selectedImage: Uri? =
                when (requestCode) {
                    1 -> imageReturnedIntent!!.data
                    2 -> photoUri
                    else -> null
                }

            // The overlay stays up until updateChildImage hides it on success or the catch block
            // hides it on failure.
            progressBarContainer.visibility = View.VISIBLE

            // Decoding, cropping and writing run off the main thread. updateChildImage and the
            // catch block post their view changes back with runOnUiThread.
            AsyncTask.execute {
                try {
                    val originalBitmap =
                        loadBitmap(
                            selectedImage!!,
                            requireContext()
                        )
                    val croppedBitmap = cropToSquare(originalBitmap)
                    // The file name is the UUID's 32 hex digits without dashes, so each saved
                    // photo gets a fresh name.
                    val filename = UUID.randomUUID().toString().replace("-", "")
                    val file = File(requireContext().filesDir, filename)
                    val outputStream = BufferedOutputStream(FileOutputStream(file))
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream)
                    outputStream.close()
                    // The camera's temporary file is not needed once its copy is saved.
                    if (requestCode == 2) requireContext().contentResolver.delete(selectedImage, null, null)
                    // The previous photo is deleted through the content resolver before the new
                    // URI replaces it, so only one saved photo is kept per device.
                    if (device.imageURI != null) {
                        requireContext().contentResolver!!.delete(
                            Uri.parse(device.imageURI!!),
                            null,
                            null
                        )
                    }
                    device.imageURI = FileProvider.getUriForFile(
                        requireContext(),
                        getString(R.string.file_provider),
                        file
                    ).toString()
                    // Persists the new image URI. This works because device is edited in place,
                    // and whether that reaches the stored copy depends on UserStore.
                    UserStore.save()
                    updateChildImage()
                } catch (e: Exception) {
                    // The overlay goes and the user is told; the stored photo stays as it was.
                    activity?.runOnUiThread {
                        progressBarContainer.visibility = View.GONE
                        Toast.makeText(activity, R.string.photo_not_saved, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Guests get no options menu, so they cannot reach the delete action.
        if (!device.guest) {
            inflater.inflate(R.menu.details_fragment_menu, menu)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * Starts from the female icon when sex is 'f' and the male icon otherwise, then swaps in the
     * saved photo if one is set. A FileNotFoundException leaves the default icon. The corner
     * radius is half the larger side, so a square photo becomes a circle: 600 by 600 gives radius
     * 300.
     */
    private fun updateChildImage() {
        val imageResourceId = if (device.sex == 'f') {
            R.drawable.ic_female_white
        } else {
            R.drawable.ic_male_white
        }
        var bitmap = resources.getDrawable(imageResourceId, null).toBitmap()
        if (device.imageURI != null) {
            try {
                bitmap = loadBitmap(
                    Uri.parse(device.imageURI!!),
                    requireContext()
                )
                bitmap = fixOrientation(
                    requireContext(),
                    bitmap,
                    Uri.parse(device.imageURI!!)
                )
            } catch (e: FileNotFoundException) {
            }
        }
        activity?.runOnUiThread {
            childImageView.setImageDrawable(
                RoundedBitmapDrawableFactory.create(resources, bitmap).apply {
                    cornerRadius = (max(bitmap.width, bitmap.height)) / 2f
                })
            progressBarContainer.visibility = View.GONE
        }
    }
}
