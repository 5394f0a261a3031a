/*
 * Collects result callbacks for user-related screens as open methods with empty bodies, so a
 * subclass overrides only the ones it handles and silently ignores the rest. Callbacks are grouped
 * by payload: success messages, single models, lists and URLs. The class is abstract and leaves
 * BaseView's three methods unimplemented, so every concrete subclass must still provide
 * loading-bar, error and token-expiry handling.
 */
package com.alnobex.views

import com.alnobex.models.BankModel
import com.alnobex.models.BookRideModel
import com.alnobex.models.CallLogModel
import com.alnobex.models.CarModel
import com.alnobex.models.CountryModel
import com.alnobex.models.FireUser
import com.alnobex.models.NotificationModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.models.TransactionModel
import com.alnobex.models.UserModel

import java.util.ArrayList

abstract class IUserView : BaseView {

        open fun onSuccess(model: Any) {}
        open fun onSuccess(model: Any, message: String) {}
        open fun onSuccess(message: String) {}
        open fun onSuccess(message: String, userModel: UserModel) {}
        /**
         * This is a separate overload from BaseView's onError(reason); because its default body is
         * empty, errors reported with a reason code do nothing unless a subclass overrides it.
         */
        open fun onError(message: String, reasonCode: String) {}

        open fun onUserModel(mUser: UserModel) {}
        open fun onUserModel(mUser: UserModel, message: String) {}

        open fun onCarModel(mCarModel: CarModel?) {}
        open fun onBankModel(mBankModel: BankModel) {}

        open fun onCountryList(list: ArrayList<CountryModel>) {}
        /**
         * next_page_url is nullable, so overrides must handle a missing next-page link.
         */
        open fun onCallLogList(list: ArrayList<CallLogModel>, next_page_url: String?) {}
        open fun onTransactionList(list: ArrayList<TransactionModel>) {}
        open fun onBookRideList(list: ArrayList<BookRideModel>) {}
        open fun onBookCarList(list: ArrayList<OfferCarModel>) {}
        open fun onNotificationList(list: ArrayList<NotificationModel>) {}
        open fun onUserList(list: ArrayList<FireUser>) {}

        open fun onOfferCarList(list: ArrayList<OfferCarModel>, message: String) {}
        open fun onOfferRideList(list: ArrayList<OfferRideModel>) {}
        open fun onRideSearchList(list: ArrayList<OfferRideModel>) {}

        open fun onForgot(message: String) {}
        open fun onUploadUrl(url: String, fileName: String?) {}
        open fun onPaymentUrl(message: String, proceed: String) {}
        open fun onNextUrl(url: String) {}

        open fun onPageDetails(model: PageDetailModel) {}

}
