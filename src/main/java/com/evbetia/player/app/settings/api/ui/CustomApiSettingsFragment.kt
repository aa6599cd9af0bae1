/*
 * A screen creates or edits one custom API setting. onAttach reads an optional index from the
 * arguments, and onCreate gets the view model through the nested factory. onCreateView then loads
 * the existing model at that index or a new one, fills the fields and wires the save, cancel and
 * test buttons. Save copies the field text into the model the view model holds and persists it.
 * Test sends the URL with the model's headers through Retrofit and shows the outcome. The hosting
 * activity must implement ApiSettingsCallback, because cancel and save cast it.
 */
package com.evbetia.player.app.settings.api.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.evbetia.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ApiSettingsCallback
import com.evbetia.player.app.settings.api.list.KeyValueView
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.retrofit.Retrofit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomApiSettingsFragment : Fragment() {

    private lateinit var viewModel: CustomApiSettingsViewModel
    /**
     * This is set in onAttach only when the arguments carry NAME_KEY; null means a new setting
     * will be added instead of updating one.
     */
    private var modificationIndex: Int? = null

    private lateinit var nameEditText: EditText
    private lateinit var urlEditText: EditText
    private lateinit var bodyEditText: EditText
    private lateinit var refreshIntervalEditText: EditText
    private lateinit var propertyKeyEditText: EditText
    private lateinit var sendEventCheckBox: CheckBox
    private lateinit var eventNameEditText: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.api_settings_fragment, container, false)
        // This needs viewModel from onCreate and modificationIndex from onAttach, both of which
        // run before onCreateView.
        viewModel.selectModifiedOrCreate(modificationIndex)
        val currentValue = viewModel.currentModelCustom
        initViews(view)
        setupRequestMethodSpinner(view, inflater)
        // The header list given here belongs to the same model that test() and save later read.
        val keyValueView = KeyValueView(
            view,
            R.id.headersRecyclerView,
            R.id.headerKeyEditText,
            R.id.headerValueEditText,
            R.id.addHeaderButton,
            currentValue.headers
        )
        setEditValues(currentValue)
        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            // currentValue is the object viewModel.currentModelCustom referred to when the view
            // was built, so the fields written in saveSettings are the ones viewModel.save()
            // persists.
            saveSettings(currentValue)
        }
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            (activity as ApiSettingsCallback).onCancelClicked()
        }
        view.findViewById<Button>(R.id.test_button).setOnClickListener {
            test(view.findViewById(R.id.test_result) as TextView)
        }
        return view
    }

    /**
     * The request method comes from the model, where the spinner stores it, while the URL and body
     * are read straight from the text fields, so edits can be tested before they are saved.
     */
    private fun test(testResultView: TextView?) {
        val apiInterface = Retrofit.apiInterface
        val url = urlEditText.text.toString()
        val gson = Gson()
        val requestType = viewModel.currentModelCustom.requestType
        // If the body text is not valid JSON, a POST shows the parse error and sends nothing; any
        // other method falls back to an empty JsonObject, which the GET branch never sends.
        val body = try {
            gson.fromJson(bodyEditText.text.toString(), Any::class.java)
        } catch (e: JsonSyntaxException) {
            if (requestType == "POST") {
                testResultView?.text = e.toString()
                return
            }
            JsonObject()
        }
        // One callback handles both methods; the success text joins the status code, message,
        // parsed body and raw response, while a failure shows the throwable.
        val callback1 = object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                testResultView?.text = "${response.code()} : ${response.message()} \n ${response.body()} \n ${response.raw()}"
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                testResultView?.text = t.toString()
            }
        }
        // A request type other than GET or POST sends nothing and leaves the result view
        // unchanged.
        if (requestType == "GET") {
            val call: Call<JsonObject> =
                apiInterface.genericGetRequest(url, viewModel.currentModelCustom.headers.toMap())
            call.enqueue(callback1)
        } else if (requestType == "POST") {
            val call: Call<JsonObject> = apiInterface.genericPostRequest(
                url,
                body,
                viewModel.currentModelCustom.headers.toMap()
            )
            call.enqueue(callback1)
        }
    }

    /**
     * The request type and headers are not read here because they already live in the model; a
     * refresh interval that does not parse as an Int, such as "abc" or "", keeps the previous
     * value, so 60 stays 60.
     */
    private fun saveSettings(currentValue: CustomApiSettingModel) {
        currentValue.name = nameEditText.text.toString()
        currentValue.url = urlEditText.text.toString()
        currentValue.body = bodyEditText.text.toString()
        currentValue.refreshInterval =
            refreshIntervalEditText.text.toString().toIntOrNull() ?: currentValue.refreshInterval
        currentValue.propertyKey = propertyKeyEditText.text.toString()
        currentValue.eventName = eventNameEditText.text.toString()
        currentValue.sendEventOnResponse = sendEventCheckBox.isChecked
        // The model is persisted first, then the activity is told, by casting it to
        // ApiSettingsCallback.
        viewModel.save()
        (activity as ApiSettingsCallback).onSaveClicked()
    }

    private fun setEditValues(currentValue: CustomApiSettingModel) {
        nameEditText.setText(currentValue.name)
        urlEditText.setText(currentValue.url)
        bodyEditText.setText(currentValue.body)
        // The interval is shown as text and parsed back with toIntOrNull() in saveSettings.
        refreshIntervalEditText.setText(currentValue.refreshInterval.toString())
        propertyKeyEditText.setText(currentValue.propertyKey)
        sendEventCheckBox.isChecked = currentValue.sendEventOnResponse
        eventNameEditText.setText(currentValue.eventName)
    }

    private fun initViews(view: View) {
        nameEditText = view.findViewById(R.id.name)
        urlEditText = view.findViewById(R.id.url)
        bodyEditText = view.findViewById(R.id.requestBodyEditText)
        refreshIntervalEditText = view.findViewById(R.id.refreshIntervalEditText)
        propertyKeyEditText = view.findViewById(R.id.propertyKey)
        sendEventCheckBox = view.findViewById(R.id.sendEventCheckBox)
        eventNameEditText = view.findViewById(R.id.eventNameEditText)
    }

    private fun setupRequestMethodSpinner(view: View, inflater: LayoutInflater) {
        val requestTypeSpinner: Spinner = view.findViewById(R.id.requestTypeSpinner)
        val adapter = ArrayAdapter.createFromResource(
            inflater.context,
            R.array.requestTypesArray,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requestTypeSpinner.adapter = adapter
        requestTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                viewModel.currentModelCustom.requestType =
                    parent?.getItemAtPosition(position) as String?
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Position 1 is taken to be POST and every other type maps to position 0; the selection
        // fires onItemSelected, which writes the chosen array string back into the model, so a
        // stored type other than POST becomes the first array item.
        if (viewModel.currentModelCustom.requestType == "POST") {
            requestTypeSpinner.setSelection(1)
        } else {
            requestTypeSpinner.setSelection(0)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // containsKey guards getInt, because getInt returns 0 for a missing key, which would
            // wrongly open setting 0 for editing.
            if (it.containsKey(NAME_KEY)) {
                modificationIndex = it.getInt(NAME_KEY)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The property store from the app's environment configuration reaches the repository
        // through the factory.
        val propertyStore = AppContext.getInstance().envConf.preferences
        viewModel = ViewModelProvider(
            this,
            ApiSettingsViewModelFactory(propertyStore)
        )
            .get(CustomApiSettingsViewModel::class.java)
    }

    companion object {
        private const val NAME_KEY = "API_SETTING_NAME"

        fun newInstance() = CustomApiSettingsFragment()

        /**
         * newInstance() opens a blank form, while this overload stores the position that onAttach
         * reads back as modificationIndex.
         */
        fun newInstance(position: Int) = CustomApiSettingsFragment().apply {
            arguments = Bundle().apply {
                putInt(NAME_KEY, position)
            }
        }
    }

    class ApiSettingsViewModelFactory(
        val propertyStore: IPropertyStore
    ) : ViewModelProvider.Factory {

        /**
         * modelClass is ignored and a CustomApiSettingsViewModel is always built, so the unchecked
         * cast is only correct when that class is requested, as onCreate does.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomApiSettingsViewModel(CustomApiSettingsRepository(propertyStore)) as T
        }
    }
}
