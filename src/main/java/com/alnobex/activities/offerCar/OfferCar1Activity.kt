/*
 * Collects the first page of a car offer: name, manufacturer, daily rent, and fuel, body and
 * gearbox choices from spinners. validation copies these inputs into one OfferCarModel and checks
 * them, and the model is then passed to OfferCar2Activity with request code 100. In edit mode an
 * existing model arrives as an intent extra under Constants.NOTIFI_MODEL, and setData fills the
 * form from it. When the next step returns RESULT_OK for request 100, this screen also returns
 * RESULT_OK and closes, so the result travels back down the chain.
 */
package com.alnobex.activities.offerCar

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.adapter.MySpinnerAdapter
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import kotlinx.android.synthetic.main.activity_offer_car.*

class OfferCar1Activity : BaseActivity() {

    // The one model filled by validation and handed to the next step; in edit mode it is replaced
    // by the model from the intent.
    var offerCarMdel: OfferCarModel = OfferCarModel()
    // Read from the "isEdit" extra and passed unchanged to the next step.
    var isEdit:Boolean=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_car)
        (findViewById<TextViewRobotoMedium>(R.id.mTitle)).text = resources.getString(R.string.offer_car)

        // This attaches the spinner adapters, so it must run before setData, whose setSelection
        // calls need filled adapters.
        onClick()

        isEdit = intent.getBooleanExtra("isEdit",false)

        if (isEdit) {

            // Expects the extra to be an OfferCarModel; if the extra is missing, the non-null cast
            // throws.
            offerCarMdel = intent.getParcelableExtra<Parcelable>(Constants.NOTIFI_MODEL) as OfferCarModel
            setData()

        }
    }

    private fun onClick() {

        val currency = MyApplication.mAppInstance.prefManager.currencySymbol
        // If no currency symbol is stored, the hint keeps its default text with "$".
        currency?.let {
            mRentPerDay.hint = getString(R.string.hint_price).replace("$", it);
        }

        // Each spinner gets its own adapter built from a string array resource; the fuel spinner
        // uses arr_car_type.
        var arrayAdapter = MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.arr_car_type).toList())
        mFuelType.adapter = arrayAdapter


        arrayAdapter = MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.arr_body_type).toList())
        mBodyType.adapter = arrayAdapter

        arrayAdapter = MySpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.arr_gearbox_type).toList())
        mGearBoxType.adapter = arrayAdapter


        mBack.setOnClickListener { onBackPressed() }

        next_btn.setOnClickListener {

            if (validation()) {
                // validation has already written the inputs into offerCarMdel, so the model sent
                // is complete; 100 is the code onActivityResult checks for.
                startActivityForResult(Intent(this, OfferCar2Activity::class.java).putExtra(Constants.NOTIFI_MODEL, offerCarMdel).putExtra("isEdit", isEdit), 100)
            }
        }

        mFuelType.setOnTouchListener { v, event ->
            hideKeyboard(this)
            // Returning false lets the spinner still handle the touch and open its dropdown after
            // the keyboard is hidden.
            return@setOnTouchListener false
        }

        mBodyType.setOnTouchListener { v, event ->
            hideKeyboard(this)
            return@setOnTouchListener false
        }

        mGearBoxType.setOnTouchListener { v, event ->
            hideKeyboard(this)
            return@setOnTouchListener false
        }


    }

    // The model is written before any check, so it may be partly updated when this returns false.
    // Checks run in order and stop at the first failure, so only one error or toast shows at a
    // time.
    private fun validation(): Boolean {
        offerCarMdel.name = mManufactureModel.text.toString().trim()
        offerCarMdel.manufacturer = mManufacture.text.toString().trim()

        try {
            // Blank or non-numeric text throws NumberFormatException and is reported as a rent
            // error.
            offerCarMdel.rentPerDay = mRentPerDay.text.toString().trim().toDouble()
        } catch (ex: Exception) {
            mRentPerDay.error = getString(R.string.fill_car_rent_per_day)
            return false
        }

        // A rent below 0.1 is rejected: "0.05" fails and "0.1" passes.
        if (0.1 > offerCarMdel.rentPerDay!!) {
            mRentPerDay.error = getString(R.string.fill_car_rent_per_day)
            return false
        } else if (TextUtils.isEmpty(offerCarMdel.rentPerDay.toString())) {
            mRentPerDay.error = getString(R.string.fill_car_rent_per_day)
            return false
        } else if (TextUtils.isEmpty(offerCarMdel.manufacturer) || !(offerCarMdel.manufacturer.toString().matches(Regex("^[a-zA-Z0-9 ]+$")))) {
            mManufacture.error = getString(R.string.fill_manufacturer)
            return false
        } else if (TextUtils.isEmpty(offerCarMdel.name)) {
            mManufactureModel.error = getString(R.string.fill_name_of_car)
            return false
        } else if (!(offerCarMdel.name.toString().matches(Regex("^[a-zA-Z0-9 ]+$")))) {
            mManufactureModel.error = getString(R.string.only_text_and_digit_allowed)
            return false
        }


        // A spinner whose selected text equals its placeholder string counts as no choice.
        if(this.mFuelType.selectedItem.toString() == getString(R.string.fuel_type)){
            toast(getString(R.string.fill_car_type))
            return false
        }else if(this.mBodyType.selectedItem.toString() == getString(R.string.body_type)){
            toast(getString(R.string.fill_body_type))
            return false
        }else if(this.mGearBoxType.selectedItem.toString() == getString(R.string.gearbox_type)){
            toast(getString(R.string.fill_gearbox_type))
            return false
        }


        // Fuel is stored as a code: "Petrol" becomes "1", "Diesel" becomes "2", and any other
        // entry becomes "3". Body and gearbox are stored as their displayed text.
        when(this.mFuelType.selectedItem.toString()){
            "Petrol"->{
                offerCarMdel.type = "1"
            }

            "Diesel"->{
                offerCarMdel.type = "2"
            }

            else->{
                offerCarMdel.type = "3"
            }
        }

        offerCarMdel.body_type = this.mBodyType.selectedItem.toString()
        offerCarMdel.gear_type = this.mGearBoxType.selectedItem.toString()



        return true
    }





    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled next step leaves this screen open with the entered data intact.
        if (resultCode == RESULT_OK) {

            when (requestCode) {
                100 -> {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    // Operation 0 decrements and 1 increments the count parsed from mPassengersCount. Decrementing
    // needs a value from 2 to MAX_SEATS, so the count never drops below 1. At MAX_SEATS - 1, an
    // increment reaches MAX_SEATS and greys the plus button.
    private fun setValue(operation: Int) {
        var value = mPassengersCount.text.toString().toInt()
        if (operation == 0) {
            if (value in 2..Constants.MAX_SEATS) {
                value -= 1
                mPassengersCount.text = value.toString()
            }
        } else if (operation == 1) {
            if (value in 0..Constants.MAX_SEATS - 1) {
                value += 1
                mPassengersCount.text = value.toString()
            } else {
                toast("Max Value")
            }
        }

        if (value.toString() == Constants.MAX_SEATS.toString()) {
            mPlus.setColorFilter(ContextCompat.getColor(this, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            mPlus.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        // Minus is greyed at 0 or MIN_SEATS, and plus is greyed at MAX_SEATS.
        if (value.toString() == "0" || value.toString() == Constants.MIN_SEATS.toString()) {
            mMinus.setColorFilter(ContextCompat.getColor(this, R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            mMinus.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)
        }


    }


    private fun setData() {

        // Fields that are null in the model are left as they are in the form.
        if (offerCarMdel?.rentPerDay != null) {
            mRentPerDay.setText(decimalFormat.format(offerCarMdel?.rentPerDay!!.toDouble()))
        }

        if (offerCarMdel?.name != null) {
            mManufactureModel.setText(offerCarMdel?.name.toString())
        }

        if (offerCarMdel?.type != null) {
            // The numeric value of the type string is used directly as the spinner position.
            mFuelType.setSelection(offerCarMdel?.type.toString().toInt())
        }

        if (offerCarMdel?.body_type != null) {
            // Body and gearbox positions are found by the stored text in the resource array;
            // indexOf gives -1 if the text is not in it.
            mBodyType.setSelection(resources.getStringArray(R.array.arr_body_type).toList().indexOf(offerCarMdel?.body_type))
        }

        if (offerCarMdel?.gear_type != null) {
            mGearBoxType.setSelection(resources.getStringArray(R.array.arr_gearbox_type).toList().indexOf(offerCarMdel?.gear_type))
        }




        if (offerCarMdel?.manufacturer != null) {
            mManufacture.setText(offerCarMdel?.manufacturer)
        }

    }
}
