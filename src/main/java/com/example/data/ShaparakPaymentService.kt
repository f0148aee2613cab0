/*
 * Provides card-payment helpers for an Android app. It has a process-wide singleton from
 * getInstance and stateless companion utilities that turn Persian or Arabic digits into ASCII
 * digits, map a card's first six digits to issuing-bank info, and check a 16-digit number with the
 * Luhn sum. Each card input goes through normalizeDigits and a digit filter before any length or
 * prefix check, so spaces, dashes and non-Latin digits are accepted. Instance methods make a
 * four-digit captcha and a six-digit one-time code, validate card fields in processCardPayment
 * (which fails even well-formed input), and open the external browser checkout.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The private constructor forces callers through getInstance, so one instance is shared per
 * process.
 */
class ShaparakPaymentService private constructor(private val context: Context) {

    /**
     * A connect or read that stalls longer than 15 seconds fails instead of hanging.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "ShaparakPaymentService"
        // Volatile makes a write to INSTANCE from one thread visible to others, which the unlocked
        // first read in getInstance relies on.
        @Volatile
        private var INSTANCE: ShaparakPaymentService? = null

        fun getInstance(context: Context): ShaparakPaymentService {
            // The first read skips locking once the instance exists; the second check inside
            // synchronized stops two threads that both saw null from building two instances.
            return INSTANCE ?: synchronized(this) {
                // Keeping the application context means the singleton never holds on to a
                // short-lived Activity passed in by a caller.
                INSTANCE ?: ShaparakPaymentService(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * Normalizes any Persian/Arabic numeric characters to standard English digits
         */
        fun normalizeDigits(input: String): String {
            // Each character maps to exactly one character, so length is kept; for example '۵'
            // (code 1781) becomes 1781 - 1728 = 53, which is '5', and '٣' (1635) becomes 1635 -
            // 1584 = 51, which is '3'.
            return input.map { char ->
                when (char.code) {
                    in 1776..1785 -> (char.code - 1728).toChar() // Persian digits ۰۱۲۳۴۵۶۷۸۹
                    in 1632..1641 -> (char.code - 1584).toChar() // Arabic digits ٠١٢٣٤٥٦٧٨٩
                    else -> char
                }
            }.joinToString("")
        }

        /**
         * Identifies card issuing bank information based on the first 6 digits.
         */
        fun identifyBank(bin: String): BankCardInfo? {
            // Dashes and spaces are dropped, so "6219-86…" cleans to "621986…".
            val cleanBin = normalizeDigits(bin).filter { it.isDigit() }
            // Fewer than six digits, including empty input, cannot form a prefix and yields null;
            // a prefix not listed below also yields null.
            if (cleanBin.length < 6) return null
            // Only the first six digits decide the match; any digits after them are ignored.
            val prefix = cleanBin.take(6)
            return when (prefix) {
                "627353", "585983" -> BankCardInfo("بانک تجارت", 0xFF1565C0, "تجارت")
                "627648" -> BankCardInfo("بانک توسعه صادرات", 0xFF1A237E, "توسعه صادرات")
                "603770", "639217" -> BankCardInfo("بانک کشاورزی", 0xFF33691E, "کشاورزی")
                "603769", "903769" -> BankCardInfo("بانک صادرات ایران", 0xFF1A237E, "صادرات")
                "606373" -> BankCardInfo("بانک قرض‌الحسنه مهر ایران", 0xFF1B5E20, "مهر ایران")
                "589210", "505801", "639599", "636949", "627381", "639370" -> BankCardInfo("بانک سپه", 0xFFE65100, "سپه")
                "585947", "505809" -> BankCardInfo("بانک خاورمیانه", 0xFF3E2723, "خاورمیانه")
                "639607" -> BankCardInfo("بانک سرمایه", 0xFF1565C0, "سرمایه")
                "622106", "639194", "627884" -> BankCardInfo("بانک پارسیان", 0xFFAD1457, "پارسیان")
                "502229", "639347" -> BankCardInfo("بانک پاسارگاد (ویپاد)", 0xFFD4AF37, "پاسارگاد")
                "636214" -> BankCardInfo("بانک آینده", 0xFF6A1B9A, "آینده")
                "505785" -> BankCardInfo("بانک ایران زمین", 0xFF37474F, "ایران زمین")
                "170019", "603799" -> BankCardInfo("بانک ملی ایران", 0xFF0D47A1, "ملی")
                "621986", "837053" -> BankCardInfo("بانک سامان (بلوبانک)", 0xFF00838F, "سامان")
                "505416" -> BankCardInfo("بانک گردشگری", 0xFF4E342E, "گردشگری")
                "636795" -> BankCardInfo("بانک مرکزی", 0xFF37474F, "مرکزی")
                "606256" -> BankCardInfo("موسسه اعتباری ملل", 0xFF1565C0, "ملل")
                "504172" -> BankCardInfo("بانک قرض‌الحسنه رسالت", 0xFF2E7D32, "رسالت")
                "502806", "504706" -> BankCardInfo("بانک شهر", 0xFFC2185B, "شهر")
                "502908" -> BankCardInfo("بانک توسعه تعاون", 0xFF00695C, "توسعه تعاون")
                "502910", "627488" -> BankCardInfo("بانک کارآفرین", 0xFF004D40, "کارآفرین")
                "502938" -> BankCardInfo("بانک دی", 0xFF00897B, "دی")
                "507677" -> BankCardInfo("موسسه اعتباری نور", 0xFF00838F, "نور")
                "589463" -> BankCardInfo("بانک رفاه کارگران", 0xFF283593, "رفاه")
                "610433", "991975" -> BankCardInfo("بانک ملت", 0xFFB71C1C, "ملت")
                "627412" -> BankCardInfo("بانک اقتصاد نوین", 0xFF4527A0, "اقتصاد نوین")
                "627760" -> BankCardInfo("پست بانک ایران", 0xFF2E7D32, "پست بانک")
                "627961" -> BankCardInfo("بانک صنعت و معدن", 0xFF004D40, "صنعت و معدن")
                "628023" -> BankCardInfo("بانک مسکن", 0xFFE65100, "مسکن")
                "639346" -> BankCardInfo("بانک سینا", 0xFF1565C0, "سینا")
                else -> null
            }
        }

        /**
         * Standard Luhn algorithm validation
         */
        fun validateCardLuhn(cardNumber: String): Boolean {
            // The check works on normalized digits, so a number typed in Persian digits or with
            // separators passes the same way as plain ASCII.
            val clean = normalizeDigits(cardNumber).filter { it.isDigit() }
            // Any length other than 16 fails at once, before any summing.
            if (clean.length != 16) return false

            var sum = 0
            // Walking from the rightmost digit, every second digit is doubled, starting with the
            // one just left of the check digit.
            var isEven = false
            for (i in clean.length - 1 downTo 0) {
                var digit = clean[i].digitToInt()
                if (isEven) {
                    digit *= 2
                    if (digit > 9) {
                        // A doubled digit above 9 is replaced by its digit sum; for example 7
                        // doubles to 14, and 14 % 10 + 1 = 5.
                        digit = (digit % 10) + 1
                    }
                }
                sum += digit
                isEven = !isEven
            }
            // For "4111111111111111" the fifteen 1s give 7 doubled to 14 plus 8 undoubled, and the
            // 4 doubles to 8, for 30, which is divisible by 10, so it is valid.
            return sum % 10 == 0
        }
    }

    /**
     * Generates a random four-digit CAPTCHA code string
     */
    fun generateCaptcha(): String {
        // nextInt(9000) gives 0..8999; adding 1000 gives 1000..9999, so the result always has four
        // digits.
        val captcha = (Random.nextInt(9000) + 1000).toString()
        return captcha
    }

    /**
     * Simulates a request for the bank's dynamic second password (Pin2).
     */
    fun requestDynamicOtp(cardNumber: String): String {
        // Only the last four characters of the raw input are logged; a shorter string is logged
        // whole.
        Log.d(TAG, "Dynamic OTP requested for card ending with ${cardNumber.takeLast(4)}")
        // nextInt(900000) + 100000 gives 100000..999999, so the code always has six digits.
        return (SecureRandom().nextInt(900000) + 100000).toString()
    }

    /**
     * Validates the entered card details. Direct in-app card payment is disabled,
     * so a valid input is still rejected in favor of the ZarinPal web checkout.
     */
    suspend fun processCardPayment(
        cardNumber: String,
        cvv2: String,
        expMonth: String,
        expYear: String,
        dynamicPin: String,
        plan: SubscriptionPlanDto,
        userId: String
    ): PaymentTransactionResult = withContext(Dispatchers.IO) {
        // 1. Normalize inputs to plain digits
        val cleanCardNumber = normalizeDigits(cardNumber).filter { it.isDigit() }
        val cleanCvv2 = normalizeDigits(cvv2).filter { it.isDigit() }
        val cleanMonth = normalizeDigits(expMonth).filter { it.isDigit() }
        val cleanYear = normalizeDigits(expYear).filter { it.isDigit() }
        val cleanDynamicPin = normalizeDigits(dynamicPin).filter { it.isDigit() }

        // Checks run in order and the first failure is returned, so a 15-digit card reports the
        // card-number error even when the other fields are also bad.
        if (cleanCardNumber.length != 16) {
            return@withContext PaymentTransactionResult(
                success = false,
                errorMessage = "شماره کارت باید ۱۶ رقم کامل باشد"
            )
        }
        if (cleanCvv2.length < 3) {
            return@withContext PaymentTransactionResult(
                success = false,
                errorMessage = "کد CVV2 نامعتبر است (حداقل ۳ رقم)"
            )
        }
        // Month and year must each be exactly two digits after cleaning, so "5" for May is
        // rejected and must be typed "05".
        if (cleanMonth.length != 2 || cleanYear.length != 2) {
            return@withContext PaymentTransactionResult(
                success = false,
                errorMessage = "تاریخ انقضای کارت (ماه و سال) باید دورقمی باشد"
            )
        }
        if (cleanDynamicPin.length < 4) {
            return@withContext PaymentTransactionResult(
                success = false,
                errorMessage = "رمز دوم پویا باید حداقل ۴ رقم باشد"
            )
        }

        // 2. Direct card payments are blocked in favor of the official ZarinPal checkout.
        Log.w(TAG, "Direct client-side card payment simulation blocked; directing user to official verified ZarinPal checkout.")

        // Reached only when every field passes, and still returns success = false so the caller
        // shows the message steering the user to web checkout.
        return@withContext PaymentTransactionResult(
            success = false,
            errorMessage = "پرداخت مستقیم درون‌برنامه‌ای غیرفعال است. لطفاً از طریق درگاه رسمی زرین‌پال (وب‌سایت نمونه) اقدام نمایید."
        )
    }

    /**
     * Opens the ZarinPal web payment checkout in an external browser
     */
    fun openWebPaymentGateway(context: Context, amountToman: Long, planTitle: String): Boolean {
        return try {
            // Placeholder authority for the ZarinPal checkout
            val mockedAuthority = "A00000000000000000000000000000000000"
            val webUrl = "https://payment.zarinpal.com/pg/StartPay/$mockedAuthority"
            
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
            // Without NEW_TASK, starting an activity from a non-Activity context such as the
            // application context throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open web payment gateway", e)
            false
        }
    }
}
