/*
 * Stands in for the site's WordPress "vakilino/v1" billing API (hosts shop.example and payments.example, with www.):
 * GET /subscription, GET /plans, POST /checkout/session/create, POST /payment/create, GET /payment/status/{order};
 * and for the Supabase PostgREST table `subscriptions` (read-only for clients). It answers UNPAID: plans are listed,
 * no subscription is ever active, an order is pending (or failed) and only its creator (the JWT user) may ask about
 * it. Also the checkout pages on vakilinoo.ir (/subscribe/?checkout_code= or ?token=, /subscribe/pay), the gateway's
 * StartPay page (payment.zarinpal.com / zpc.zarinpal.com), which always returns with Status=NOK, and the payment
 * callback, which marks the order failed. Only test code may make a user paid, by putting a row into `subscriptions` (SupabaseStandIn.insertRow).
 */
package com.example.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object WordpressBillingStandIn : StandIn {
    private val HOSTS = setOf("shop.example", "www.shop.example", "payments.example", "www.payments.example")
    private const val API = "/wp-json/vakilino/v1"
    private val SITE_HOSTS = setOf("vakilinoo.ir", "www.vakilinoo.ir")
    private val GATEWAY_HOSTS = setOf("payment.zarinpal.com", "zpc.zarinpal.com")

    class Plan(val id: String, val title: String, val months: Int, val price: Long)

    val PLANS = listOf(
        Plan("1month", "اشتراک یک ماهه", 1, 149_000),
        Plan("3month", "اشتراک سه ماهه", 3, 399_000),
        Plan("6month", "اشتراک شش ماهه", 6, 749_000),
        Plan("12month", "اشتراک یک ساله", 12, 1_390_000),
    )

    /** An order; its status stays "pending" until the gateway reports a failure ("failed"). It is never paid. */
    class Order(val id: String, val userId: String, val plan: Plan, val wcOrderId: Long, @Volatile var status: String = "pending")

    val orders = ConcurrentHashMap<String, Order>()
    /** checkout code -> (user id, plan id or null) */
    val checkoutCodes = ConcurrentHashMap<String, Pair<String, String?>>()
    /** gateway authority -> order id */
    private val authorities = ConcurrentHashMap<String, String>()
    private val wcIds = AtomicLong(1000)
    private val random = SecureRandom()

    override fun reset() {
        orders.clear(); checkoutCodes.clear(); authorities.clear()
    }

    override fun register(server: StandInServer) {
        SupabaseStandIn.table("subscriptions", ownerColumn = "user_id", clientWritable = false)
        server.route("GET", "$API/subscription", HOSTS, ::subscription)
        server.route("GET", "$API/plans", HOSTS) { call ->
            call.respond(200, buildJsonObject {
                put("success", true)
                put("plans", JsonArray(PLANS.map { p ->
                    buildJsonObject { put("id", p.id); put("title", p.title); put("duration_months", p.months); put("price", p.price); put("active", true) }
                }))
            })
        }
        server.route("POST", "$API/checkout/session/create", HOSTS, ::checkoutSession)
        server.route("POST", "$API/payment/create", HOSTS, ::paymentCreate)
        server.route("GET", "$API/payment/status", HOSTS, ::paymentStatus)
        server.route("GET", "/subscribe", SITE_HOSTS, ::subscribePage)
        server.route("GET", "/pg/StartPay", GATEWAY_HOSTS) { call ->
            val orderId = authorities[call.path.substringAfterLast('/')] ?: return@route call.respond(404, "<p>تراکنش یافت نشد</p>", "text/html")
            redirect(call, "https://vakilinoo.ir$API/payment/callback?order_id=$orderId&Status=NOK")
        }
        server.route("GET", "$API/payment/callback", HOSTS + SITE_HOSTS) { call ->
            val order = orders[call.query["order_id"]] ?: return@route fail(call, 404, "سفارش یافت نشد")
            // The gateway stand-in never confirms a payment, so every return marks the order failed.
            order.status = "failed"
            redirect(call, "vakilino://payment-result?order_id=${order.id}&status=failed")
        }
    }

    private fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")

    private fun fail(call: Call, status: Int, message: String) = call.respond(status, buildJsonObject {
        put("success", false); put("error", message)
    })

    /** The JWT user (Bearer header or ?token=); answers 401 and gives null without one. */
    private fun user(call: Call): SupabaseStandIn.User? =
        SupabaseStandIn.userOf(call) ?: null.also { fail(call, 401, "ورود به حساب کاربری لازم است.") }

    private fun subscription(call: Call) {
        val user = user(call) ?: return
        if (call.query["user_id"].let { it != null && it != user.id }) return fail(call, 403, "دسترسی به اشتراک کاربر دیگر مجاز نیست.")
        call.respond(200, buildJsonObject {
            put("success", true); put("user_id", user.id); put("active", false); put("status", "inactive"); put("remaining_days", 0)
        })
    }

    private fun checkoutSession(call: Call) {
        val user = user(call) ?: return
        val body = call.jsonObject()
        val askedUser = (body["user_id"] as? JsonPrimitive)?.contentOrNull
        if (askedUser != null && askedUser != user.id) return fail(call, 403, "شناسه کاربر با نشست مطابقت ندارد.")
        val planId = (body["plan_id"] as? JsonPrimitive)?.contentOrNull
        if (planId != null && PLANS.none { it.id == planId }) return fail(call, 400, "پلن نامعتبر است.")
        val code = token(32)
        checkoutCodes[code] = user.id to planId
        call.respond(200, buildJsonObject {
            put("success", true); put("checkout_code", code)
            put("checkout_url", "https://${call.host}/subscribe/?checkout_code=$code"); put("expires_in", 120)
        })
    }

    private fun paymentCreate(call: Call) {
        val user = user(call) ?: return
        val plan = PLANS.firstOrNull { it.id == (call.jsonObject()["plan_id"] as? JsonPrimitive)?.contentOrNull }
            ?: return fail(call, 400, "پلن نامعتبر است.")
        val order = Order("VK" + token(16), user.id, plan, wcIds.incrementAndGet())
        orders[order.id] = order
        val authority = "A" + (1..35).map { random.nextInt(10) }.joinToString("")
        authorities[authority] = order.id
        call.respond(200, buildJsonObject {
            put("success", true); put("order_id", order.id); put("authority", authority); put("wc_order_id", order.wcOrderId)
            put("payment_url", "https://payment.zarinpal.com/pg/StartPay/$authority")
        })
    }

    private fun paymentStatus(call: Call) {
        val user = user(call) ?: return
        val order = orders[call.path.substringAfter("$API/payment/status/", "")]
        if (order == null || order.userId != user.id) return fail(call, 404, "سفارش یافت نشد یا دسترسی مجاز نیست")
        call.respond(200, buildJsonObject {
            put("success", true); put("order_id", order.id); put("payment_status", order.status); put("plan_id", order.plan.id)
            put("plan_title", order.plan.title); put("amount", order.plan.price); put("wc_order_id", order.wcOrderId)
            put("subscription_active", false)
        })
    }

    private fun redirect(call: Call, location: String) {
        call.exchange.responseHeaders.set("Location", location)
        call.respond(302)
    }

    /** /subscribe/: the plans for the code's (or token's) user; /subscribe/pay: creates the order, tells the app, goes to the gateway. */
    private fun subscribePage(call: Call) {
        val userId = call.query["checkout_code"]?.let { checkoutCodes[it]?.first } ?: SupabaseStandIn.userOf(call)?.id
            ?: return call.respond(401, "<p>نشست خرید نامعتبر است</p>", "text/html")
        val auth = call.query.filterKeys { it == "checkout_code" || it == "token" }.entries.joinToString("&") {
            "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
        }
        if (!call.path.trimEnd('/').endsWith("/pay")) {
            return call.respond(200, PLANS.joinToString("", "<html><body>", "</body></html>") {
                "<p><a href=\"/subscribe/pay?$auth&plan=${it.id}\">${it.title} - ${it.price} تومان</a></p>"
            }, "text/html")
        }
        val plan = PLANS.firstOrNull { it.id == call.query["plan"] } ?: return call.respond(400, "<p>پلن نامعتبر است</p>", "text/html")
        val order = Order("VK" + token(16), userId, plan, wcIds.incrementAndGet())
        orders[order.id] = order
        val authority = "A" + (1..35).map { random.nextInt(10) }.joinToString("")
        authorities[authority] = order.id
        call.respond(200, "<html><body><script>if(window.VakilinoAndroidBridge)VakilinoAndroidBridge.onOrderCreated('${order.id}','${plan.id}');" +
            "location.href='https://payment.zarinpal.com/pg/StartPay/$authority';</script></body></html>", "text/html")
    }
}
