/*
 * Shows saved custom API settings as a list, with an add button and per-row edit and delete.
 * onCreate builds the view model through a factory that wraps the app's preference store in a
 * CustomApiSettingsRepository. onCreateView then uses that view model to seed the adapter. Add and
 * edit go to the host activity, which must implement ApiSettingsCallback. Delete asks for
 * confirmation and then calls the view model, whose LiveData update triggers a full adapter
 * refresh.
 */
package com.evbetia.player.app.settings.api.list

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ApiSettingsCallback
import com.evbetia.player.app.store.IPropertyStore

class CustomApiSettingListFragment : Fragment() {
    private lateinit var viewModel: CustomSettingsListViewModel

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.api_settings_list_fragment, container, false)
        val addButton: Button = view.findViewById(R.id.add_button)
        // The cast throws ClassCastException if the host activity does not implement
        // ApiSettingsCallback.
        addButton.setOnClickListener {
            (activity as ApiSettingsCallback).onAddClicked()
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.apiListRecyclerView)

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The !! needs a non-null LiveData value, which the view model supplies from the
        // repository when it is constructed.
        recyclerView.adapter = CustomApiSettingsListAdapter(
            viewModel.settingsList.value!!.settingsList,
            { position -> (activity as ApiSettingsCallback).onModifyClicked(position) },
            { position -> showConfirmDeletDialog(position) }
        )
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed, even
        // if the fragment lives on.
        viewModel.settingsList.observe(viewLifecycleOwner) {
            recyclerView.adapter?.notifyDataSetChanged()
        }


        return view
    }

    private fun showConfirmDeletDialog(position: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle("Are you sure?")
            .setPositiveButton("Yes") { _: DialogInterface, _: Int ->
                viewModel.delete(position)
            }
            .setNegativeButton("No", null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val apiSettingsRepository = AppContext.getInstance().envConf.preferences
        val factory = ApiSettingsViewModelFactory(apiSettingsRepository)
        // Runs in onCreate, before onCreateView reads the lateinit viewModel. The provider is
        // scoped to this fragment, so it reuses the same instance across configuration changes and
        // calls the factory only on first creation.
        viewModel = ViewModelProvider(this, factory).get(CustomSettingsListViewModel::class.java)
    }

    class ApiSettingsViewModelFactory(val propertyStore: IPropertyStore) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and a CustomSettingsListViewModel is always built, so the
         * unchecked cast is only correct when that class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomSettingsListViewModel(CustomApiSettingsRepository(propertyStore)) as T
        }

    }

    companion object {

        fun newInstance(): CustomApiSettingListFragment {
            return CustomApiSettingListFragment()
        }
    }
}
