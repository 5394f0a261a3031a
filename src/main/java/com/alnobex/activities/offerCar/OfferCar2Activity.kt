/*
 * Second step of a car offer form: it fills the manufacturer year, kilometer reading and
 * registration number into the OfferCarModel passed in the intent, checks them, and forwards the
 * model and the edit flag to OfferCar3Activity. In edit mode the fields are first filled from the
 * model. When that next step returns RESULT_OK, this screen finishes with RESULT_OK too, so the
 * result travels back through the steps.
 */
package com.alnobex.activities.offerCar

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.MySpinnerAdapter
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants
import kotlinx.android.synthetic.main.activity_offer_car_second.*
import java.util.ArrayList
import java.util.Calendar

class OfferCar2Activity : BaseActivity() {

    lateinit var adapter: MySpinnerAdapter

    var offerCarModel: OfferCarModel? = null
    var isEdit: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_car_second)
        isEdit = intent.getBooleanExtra("isEdit", false)


        // The spinner gets a placeholder at position 0, then one entry per year from 2000 through
        // the current year inclusive.
        val list = ArrayList<String>()
        list.add("Select Model")
        for (year in 2000..Calendar.getInstance().get(Calendar.YEAR)){
            list.add(year.toString())
        }

        adapter =
            MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, list)
        mYear.adapter = adapter

        // onCreate keeps running after onBackPressed, so offerCarModel stays null; validation then
        // writes nothing and fails at the year check.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            offerCarModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
        } else {
            onBackPressed()
        }


        // This runs after the adapter is attached because setData looks up the saved year's
        // position in that adapter.
        if (isEdit) {
            setData()
        }

        mTitle.text = resources.getString(R.string.offer_car)
        onClick()
    }

    private fun onClick() {
        next_btn.setOnClickListener {
            if (validation()) {

                // Request code 100 is the one onActivityResult checks for.
                startActivityForResult(
                    Intent(
                        this,
                        OfferCar3Activity::class.java
                    ).putExtra(Constants.NOTIFI_MODEL, offerCarModel)
                        .putExtra("isEdit" ,isEdit), 100
                )

            }
        }


        mBack.setOnClickListener {
            onBackPressed()

        }

        // Returning false lets the spinner still handle the touch and open normally after the
        // keyboard is hidden.
        mYear.setOnTouchListener { v: View?, event: MotionEvent? ->
            hideKeyboard(this);
            false
        }
    }

    private fun validation(): Boolean {


        // The inputs are written into the model before any check, so the model holds them even
        // when validation fails.
        offerCarModel?.kilometerReading = mKilometer.text.toString().trim()
        offerCarModel?.manufacturerYear = mYear.getSelectedItem().toString().trim()
        offerCarModel?.registrationNumber = mRegNo.getText().toString().trim()

        // The placeholder is 12 characters long and passes the length check, so the next branch
        // rejects it by its exact text.
        if (TextUtils.isEmpty(offerCarModel?.manufacturerYear) || offerCarModel?.manufacturerYear!!.length < 4) {
            val string = getString(R.string.fill_manufacturer_year)
            toast(string)
            return false
        } else if (offerCarModel?.manufacturerYear == "Select Model") {
            val string = getString(R.string.fill_manufacturer_year)
            toast(string)
            return false
        } else if (TextUtils.isEmpty(offerCarModel?.kilometerReading)) {
            mKilometer.error = getString(R.string.fill_killometer_reading)
            return false

        } else if (TextUtils.isEmpty(offerCarModel?.registrationNumber)) {
            mRegNo.error = getString(R.string.fill_registration_number)
            return false

        } else if (!Regex("^[a-zA-Z0-9 ]+\$").matches(offerCarModel?.registrationNumber.toString())
        ) {
            mRegNo.error = getString(R.string.fill_registration_number2)
            return false
        }


        return true
    }

    // A finished edit is passed back down the steps to the details screen.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 100) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun setData() {

        // Each field is restored only when the model has a value for it, so missing values leave
        // the inputs as they are.
        if (offerCarModel != null && offerCarModel?.manufacturerYear != null) {
            mYear.setSelection(adapter.getPosition(offerCarModel?.manufacturerYear))

        }

        if (offerCarModel != null && offerCarModel?.kilometerReading != null) {
            mKilometer.setText(offerCarModel?.kilometerReading)
        }


        if (offerCarModel != null && offerCarModel?.registrationNumber != null) {
            mRegNo.setText(offerCarModel?.registrationNumber)
        }

    }

}
