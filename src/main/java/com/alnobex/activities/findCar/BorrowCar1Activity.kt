package com.alnobex.activities.findCar

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.ButtonViewRobotoBold
import com.alnobex.customView.CheckboxViewRobotoMedium
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.SearchCarModel
import com.alnobex.utility.Constants
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import java.util.Arrays

class BorrowCar1Activity : BaseActivity() {

    val searchCarModel: SearchCarModel = SearchCarModel()
    private lateinit var autocompleteFragment: AutocompleteSupportFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_borrow_a_car)

        val mTitle = findViewById<TextViewRobotoMedium>(R.id.mTitle)
        mTitle.text = resources.getString(R.string.borrow_car)

        onClick()

        setSearch()
    }

    private fun onClick() {
        val mCheckboxWithDriver: CheckboxViewRobotoMedium =
            findViewById(R.id.mCheckboxWithDriver)
        // Both boxes start checked. The listeners are attached further down, so these two
        // assignments fire no callback and leave is_driver untouched.
        mCheckboxWithDriver.isChecked = true
        val mCheckboxWithoutDriver: CheckboxViewRobotoMedium =
            findViewById(R.id.mCheckboxWithoutDriver)
        mCheckboxWithoutDriver.isChecked = true

        val backButton: ImageView = findViewById(R.id.mBack)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val findCarButton: ButtonViewRobotoBold = findViewById(R.id.mFindCar)

        findCarButton.setOnClickListener {

            // Blocks the search until a place has been picked. City is only set by
            // onPlaceSelected, and a blank name counts as missing.
            if (searchCarModel.city == null || TextUtils.isEmpty(searchCarModel.city.toString().trim())) {
                toast(getString(R.string.select_city))
                return@setOnClickListener
            }

            if (!mCheckboxWithDriver.isChecked && !mCheckboxWithoutDriver.isChecked) {
                toast(getString(R.string.fill_driving_mode))
                return@setOnClickListener
            }

            // Both boxes checked means no driver preference, so is_driver is cleared to null.
            if (mCheckboxWithDriver.isChecked && mCheckboxWithoutDriver.isChecked) {
                searchCarModel.is_driver = null
            }

            startActivity(
                Intent(this, BorrowCar2Activity::class.java)
                    .putExtra(Constants.NOTIFI_MODEL, searchCarModel)
            )
        }

        // Whenever exactly one box is checked, is_driver ends up matching it: "1" for with driver,
        // "2" for without. That state can only be reached by unchecking one box from both-checked
        // or checking one from neither-checked, and each listener writes the matching value in
        // those steps.
        mCheckboxWithDriver.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                searchCarModel.is_driver = "1"
            } else {
                searchCarModel.is_driver = "2"
            }
        }


        mCheckboxWithoutDriver.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                searchCarModel.is_driver = "2"
            } else {
                searchCarModel.is_driver = "1"
            }
        }


    }


    private fun setSearch() {
        // Initialize the AutocompleteSupportFragment.
        autocompleteFragment = supportFragmentManager
            .findFragmentById(R.id.autocomplete_fragment) as AutocompleteSupportFragment

        // Restrict predictions to cities.
        autocompleteFragment.setTypeFilter(TypeFilter.CITIES)

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(
            Arrays.asList(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )
        )

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(object :
            PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                searchCarModel.city = place.name
                // If latLng is null, the safe call yields null and toString() stores the text
                // "null" in both coordinates.
                searchCarModel.latitude = place.latLng?.latitude.toString()
                searchCarModel.longitude = place.latLng?.longitude.toString()
            }


            // Errors are ignored. The previous city, or none, stays in the model, and the city
            // check above still applies.
            override fun onError(status: Status) {
            }
        })
    }

}
