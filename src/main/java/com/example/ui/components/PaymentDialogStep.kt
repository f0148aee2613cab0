/*
 * Models each stage a payment dialog can show as a sealed set of cases, so a when over the step
 * can be exhaustive. Five of the seven cases carry the orderId, and some give default message
 * text.
 */
package com.example.ui.components

sealed interface PaymentDialogStep {
    object ConfirmPlan : PaymentDialogStep
    data class RequestingGateway(
        val message: String = "در حال ایجاد درخواست پرداخت و اتصال به زرین‌پال..."
    ) : PaymentDialogStep
    data class WaitingForGateway(
        val orderId: String,
        val paymentUrl: String
    ) : PaymentDialogStep
    /**
     * attempt starts at 1 and maxAttempts at 4, but nothing here keeps attempt within maxAttempts.
     */
    data class VerifyingWithServer(
        val orderId: String,
        val attempt: Int = 1,
        val maxAttempts: Int = 4
    ) : PaymentDialogStep
    data class Success(
        val orderId: String,
        val refId: String?,
        val planTitle: String,
        val endDate: String?,
        val wcOrderId: Long? = null
    ) : PaymentDialogStep
    data class Pending(
        val orderId: String,
        val message: String = "تراکنش هنوز در انتظار تایید بانکی است."
    ) : PaymentDialogStep
    data class Failed(
        val orderId: String,
        val errorMessage: String = "پرداخت انجام نشد"
    ) : PaymentDialogStep
}
