/*
 * Lists the user's own devices followed by their associated devices, rebuilt from UserStore on
 * each onResume. Taps on a device open the details screen, edits open the add-child screen, and a
 * floating button opens the add-method chooser. While the view exists the fragment is subscribed
 * to EventBus, and each DeviceChangeDataEvent replaces the matching device in the adapter's list
 * and redraws it. The empty-state view is shown whenever the adapter has no items.
 */
package it.prilezo.mymi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.prilezo.mymi.R
import app.ui.adapters.DeviceAdapter
import app.events.DeviceChangeDataEvent
import app.repo.UserStore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainFragment : Fragment() {
    private lateinit var noDevicesTextView: View
    private lateinit var adapter: DeviceAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_main, container, false)

        view.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            findNavController().navigate(R.id.chooseAddMethodFragment)
        }

        noDevicesTextView = view.findViewById<LinearLayout>(R.id.noDevices)

        adapter =  DeviceAdapter(requireContext())
        // SIMPLE_VIEW carries the device's guest flag, so the details screen receives it alongside
        // the device.
        adapter.onDeviceClick = { dev ->
            val bundle = bundleOf("EXTRA_MYMI_DEVICE" to dev, "SIMPLE_VIEW" to dev.guest)
            findNavController().navigate(R.id.detailsFragment, bundle)
        }
        // Editing passes only the device address, not the device object.
        adapter.onDeviceEdit = { dev ->
            val bundle = bundleOf("EXTRA_DEVICE_ADDRESS" to dev.address)
            findNavController().navigate(R.id.addChildFragment, bundle)
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.adapter = adapter

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // Change label
        (activity as AppCompatActivity?)?.supportActionBar?.title = ""

        // navigation Bar
        activity?.window?.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)

        // Register to event
        EventBus.getDefault().register(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView; EventBus rejects registering the same
        // subscriber twice, so a recreated view would throw without this.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // A fresh list each time, so devices removed from UserStore since the last resume
        // disappear; 2 owned and 1 associated device give 3 rows, owned ones first.
        adapter.devices = ArrayList()
        adapter.devices.addAll(UserStore.user.devices)
        adapter.devices.addAll(UserStore.user.associated_devices)

        adapter.notifyDataSetChanged()

        noDevicesTextView.visibility = if (adapter.itemCount != 0) View.GONE else View.VISIBLE
    }

    @Subscribe
    fun onDeviceChange(event: DeviceChangeDataEvent) {
        val dev = event.myMiDevice
        // indexOf relies on the device's equals; an unknown device gives -1 and skips the
        // replacement, but the list is still redrawn.
        val index = adapter.devices.indexOf(dev)
        if (index < adapter.devices.size && index >= 0)
            adapter.devices[index] = dev
        // EventBus's default delivery runs on the posting thread, which may not be the UI thread,
        // so the adapter refresh is posted to it.
        activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
        }

        noDevicesTextView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
