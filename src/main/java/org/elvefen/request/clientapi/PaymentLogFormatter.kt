/*
 * Turns payment, gift and premium-purchase API messages and request URLs into single-line log text
 * that shows only allow-listed fields. Identifiers pass through a keyed HMAC in reference, so
 * equal inputs give equal tags for one key. Secrets and free text are shown only as present or
 * absent. Machine-style codes and decimal amounts appear verbatim only if a length cap and a
 * character pattern both pass. body picks a layout by runtime type, and every nested layout ends
 * in fields, which renders nulls as <absent>.
 */
package org.elvefen.request.clientapi

import clientapi.gifts.v1.ConfirmPurchaseIntentRequest
import clientapi.gifts.v1.ConfirmPurchaseIntentResponse
import clientapi.gifts.v1.CreatePurchaseIntentRequest
import clientapi.gifts.v1.CreatePurchaseIntentResponse
import clientapi.gifts.v1.GetPurchaseIntentResponse
import clientapi.gifts.v1.PurchaseContext
import clientapi.gifts.v1.PurchaseIntent
import clientapi.payments.v1.BeginPremiumPurchaseRequest
import clientapi.payments.v1.BeginPremiumPurchaseResponse
import clientapi.payments.v1.ConfirmPaymentRequest
import clientapi.payments.v1.ConfirmPremiumPurchaseRequest
import clientapi.payments.v1.CreatePaymentRequest
import clientapi.payments.v1.GetPremiumPurchaseStatusRequest
import clientapi.payments.v1.PaymentResult
import clientapi.payments.v1.PremiumPurchaseResult
import clientapi.payments.v1.ResendPaymentOtpRequest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.HttpUrl

/**
 * Renders payment messages for logging. It emits only explicitly selected fields and replaces
 * errors, tokens, proofs, and arbitrary user text with lengths, enums, or HMAC-derived references.
 */
internal class PaymentLogFormatter(referenceKey: ByteArray) {
    /**
     * Copies the caller's array before wrapping it, so later writes to that array don't change
     * this formatter's key.
     */
    private val key = SecretKeySpec(referenceKey.copyOf(), "HmacSHA256")

    /**
     * Null and empty input both give <absent> without hashing, so they can't be told apart in the
     * output.
     */
    fun reference(value: String?): String {
        if (value.isNullOrEmpty()) return "<absent>"
        // Builds a new Mac on each call instead of sharing one, because a Mac instance keeps state
        // between update and doFinal and is not thread-safe.
        val mac = Mac.getInstance("HmacSHA256").apply { init(key) }
        val digest = mac.doFinal(value.toByteArray(Charsets.UTF_8))
        // Keeps the first 8 of the 32 digest bytes, which gives 16 hex characters. The mask stops
        // a negative byte from being sign-extended: byte -1 becomes "ff" rather than "ffffffff".
        val compact = digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return "<ref:$compact>"
    }

    /**
     * Keeps only known public version/resource names, pseudonymizes other path components, renders
     * order and transaction ids in the query as references and redacts all other query parameters.
     */
    fun route(url: HttpUrl, references: Boolean = true): String {
        // For /api/v2/gifts/purchase-intents/abc/confirm the output is
        // /api/v2/gifts/purchase-intents/<ref:…>/confirm.
        val path = url.pathSegments.mapIndexed { index, segment ->
            when {
                // Under the gifts purchase-intents prefix, the fifth segment is always obscured,
                // even if it matches an allow-listed word.
                url.pathSegments.take(4) == listOf("api", "v2", "gifts", "purchase-intents") && index == 4 -> route(references, segment)
                // Segments outside ROUTE_SEGMENTS are turned into a reference or <redacted>. The
                // empty string is allow-listed, so the "" segment from a trailing slash stays as
                // it is.
                segment !in ROUTE_SEGMENTS -> route(references, segment)
                else -> segment
            }
        }.joinToString("/", prefix = "/")
        // queryParameterNames holds each name only once, and queryParameter returns only the first
        // value. For ?order_id=x&a=1&b=2 the result is order_id=<ref:…>&<query:redacted>, because
        // distinct merges the repeated placeholders.
        val query = url.queryParameterNames.map { name ->
            when (name) {
                "order_id", "transaction_id" -> "$name=${route(references, url.queryParameter(name).orEmpty())}"
                else -> "<query:redacted>"
            }
        }.distinct().joinToString("&")
        // Adds "?" only when at least one query parameter was rendered.
        return path + query.takeIf { it.isNotEmpty() }?.let { "?$it" }.orEmpty()
    }

    /**
     * With references off, the output keeps the route's shape but drops the tags that could link
     * two log lines to one value.
     */
    private fun route(references: Boolean, value: String): String = if (references) reference(value) else "<redacted>"

    /**
     * The first matching type branch wins. Null and any unlisted type reach else, which writes a
     * fixed marker and exposes nothing. Nested proof and context blocks are already-formatted
     * strings placed inside the outer fields call.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun body(value: Any?): String = when (value) {
        is CreatePaymentRequest -> fields(
            "CreatePaymentRequest",
            "product_type" to machine(value.product_type),
            "product_id" to machine(value.product_id),
            "provider" to value.provider.name,
            "source" to machine(value.source),
            "idempotency_key" to reference(value.idempotency_key),
        )
        is ConfirmPaymentRequest -> fields(
            "ConfirmPaymentRequest",
            "tmcell" to value.tmcell?.let { fields("proof", "transaction_id" to reference(it.transaction_id), "otp_code" to secret(it.otp_code)) },
            "google_play" to value.google_play?.let { fields("proof", "order_id" to reference(it.order_id), "purchase_token" to secret(it.purchase_token)) },
            "app_store" to value.app_store?.let { fields("proof", "order_id" to reference(it.order_id), "transaction_id" to reference(it.transaction_id)) },
        )
        is ResendPaymentOtpRequest -> fields("ResendPaymentOtpRequest", "transaction_id" to reference(value.transaction_id), "idempotency_key" to reference(value.idempotency_key))
        is PaymentResult -> fields(
            "PaymentResult",
            "result" to value.result.name,
            "product_type" to machine(value.product_type),
            "product_id" to machine(value.product_id),
            "order_id" to reference(value.order_id),
            "transaction_id" to reference(value.transaction_id),
            "amount" to value.amount?.let { money(it.value_, it.currency) },
            "expires_at_unix" to value.expires_at_unix,
            "otp_max_attempts" to value.otp_max_attempts,
            "otp_attempts_left" to value.otp_attempts_left,
            "otp_resends_left" to value.otp_resends_left,
            "retry_after_seconds" to value.retry_after_seconds,
            "detail" to secret(value.detail),
            "google_play" to value.google_play?.let { google(it.product_id, it.obfuscated_account_id, it.obfuscated_profile_id, it.base_plan_id) },
            "app_store" to value.app_store?.let { apple(it.product_id, it.app_account_token) },
        )
        is CreatePurchaseIntentRequest -> fields(
            "CreatePurchaseIntentRequest",
            "product_type" to value.product_type.name,
            "product_id" to machine(value.product_id),
            "receiver_user_id" to reference(value.receiver_user_id.toString()),
            "receiver_id_sign" to sign(value.receiver_user_id),
            "congratulation_message" to secret(value.congratulation_message),
            "message_length" to value.congratulation_message.length,
            "sender_visibility" to value.sender_visibility.name,
            "gift_style_id" to machine(value.gift_style_id),
            "tmcell" to (value.tmcell != null),
            "google_play" to (value.google_play != null),
            "app_store" to (value.app_store != null),
            "source" to machine(value.source),
            "idempotency_key" to reference(value.idempotency_key),
        )
        is ConfirmPurchaseIntentRequest -> fields(
            "ConfirmPurchaseIntentRequest",
            "tmcell" to value.tmcell?.let { fields("proof", "otp_code" to secret(it.otp_code)) },
            "google_play" to value.google_play?.let { fields("proof", "purchase_token" to secret(it.purchase_token)) },
            "app_store" to value.app_store?.let { fields("proof", "transaction_id" to reference(it.transaction_id)) },
        )
        is CreatePurchaseIntentResponse -> fields("CreatePurchaseIntentResponse", "intent" to intent(value.intent), "purchase_context" to context(value.purchase_context), "error" to value.error?.code?.name)
        is ConfirmPurchaseIntentResponse -> fields("ConfirmPurchaseIntentResponse", "intent" to intent(value.intent), "error" to value.error?.code?.name, "otp_attempts_left" to value.otp_attempts_left)
        is GetPurchaseIntentResponse -> fields("GetPurchaseIntentResponse", "intent" to intent(value.intent), "purchase_context" to context(value.purchase_context), "error" to value.error?.code?.name)
        is BeginPremiumPurchaseRequest -> fields("BeginPremiumPurchaseRequest", "phone_e164" to secret(value.phone_e164), "provider" to value.provider.name, "idempotency_key" to reference(value.idempotency_key))
        is BeginPremiumPurchaseResponse -> fields("BeginPremiumPurchaseResponse", "status" to value.status.name, "purchase_id" to reference(value.purchase_id), "provider" to value.provider.name, "product_id" to machine(value.product_id), "base_plan_id" to machine(value.base_plan_id), "confirmation_deadline_unix" to value.confirmation_deadline_unix, "app_account_token" to secret(value.app_account_token), "obfuscated_external_account_id" to reference(value.obfuscated_external_account_id))
        is ConfirmPremiumPurchaseRequest -> fields("ConfirmPremiumPurchaseRequest", "purchase_id" to reference(value.purchase_id), "idempotency_key" to reference(value.idempotency_key), "google_play" to value.google_play?.let { fields("proof", "purchase_token" to secret(it.purchase_token)) }, "app_store" to value.app_store?.let { fields("proof", "transaction_id" to reference(it.transaction_id)) })
        is GetPremiumPurchaseStatusRequest -> fields("GetPremiumPurchaseStatusRequest", "purchase_id" to reference(value.purchase_id))
        is PremiumPurchaseResult -> fields("PremiumPurchaseResult", "status" to value.status.name, "purchase_id" to reference(value.purchase_id), "lifecycle_state" to machine(value.lifecycle_state), "effective_expires_at_unix" to value.effective_expires_at_unix, "auto_renewing" to value.auto_renewing, "acknowledgement_pending" to value.acknowledgement_pending)
        is ClientApiResult.Error -> fields("ApiError", "code" to value.code.name, "request_id" to reference(value.requestId), "trace_id" to reference(value.traceId), "detail" to secret(value.detail), "field_violations" to value.fieldViolations.take(MAX_VIOLATIONS).map { fields("violation", "field" to machine(it.field), "rule" to machine(it.rule)) }, "rate_limit" to value.rateLimit?.let { fields("limit", "scope" to machine(it.scope), "limit" to it.limit, "reset_at" to it.resetAtEpochSeconds, "retry_after_seconds" to it.retryAfterSeconds) })
        else -> "<unsupported message; body redacted>"
    }

    /**
     * A missing intent returns null, which the enclosing fields call shows as <absent>. The
     * receiver id keeps only a reference and its sign, and the message keeps only its presence and
     * length.
     */
    private fun intent(value: PurchaseIntent?): String? = value?.let {
        fields("intent", "id" to reference(it.id), "status" to it.status.name, "product_type" to it.product_type.name, "product_id" to machine(it.product_id), "receiver_user_id" to reference(it.receiver_user_id.toString()), "receiver_id_sign" to sign(it.receiver_user_id), "congratulation_message" to secret(it.congratulation_message), "message_length" to it.congratulation_message.length, "sender_visibility" to it.sender_visibility.name, "gift_style_id" to machine(it.gift_style_id), "created_at_unix" to it.created_at_unix, "updated_at_unix" to it.updated_at_unix, "paid_at_unix" to it.paid_at_unix, "fulfilled_at_unix" to it.fulfilled_at_unix)
    }

    /**
     * Each payment method is a nullable sub-block, so the line shows which methods the context
     * carries. The Google Play block is built without a base plan, so base_plan_id always shows
     * <absent> here.
     */
    private fun context(value: PurchaseContext?): String? = value?.let {
        fields(
            "context",
            "tmcell" to it.tmcell?.let { tmcell -> fields("tmcell", "transaction_id" to reference(tmcell.transaction_id), "amount" to tmcell.amount?.let { amount -> money(amount.value_, amount.currency) }, "expires_at_unix" to tmcell.expires_at_unix, "otp_max_attempts" to tmcell.otp_max_attempts) },
            "google_play" to it.google_play?.let { google(it.product_id, it.obfuscated_account_id, it.obfuscated_profile_id) },
            "app_store" to it.app_store?.let { apple(it.product_id, it.app_account_token) },
        )
    }

    /**
     * When the base plan is omitted it defaults to "", which machine renders as <absent>.
     */
    private fun google(product: String, account: String, profile: String, basePlan: String = "") =
        fields("google_play", "product_id" to machine(product), "base_plan_id" to machine(basePlan), "obfuscated_account_id" to reference(account), "obfuscated_profile_id" to reference(profile))

    /**
     * The app account token is reduced to present or absent, and only the product id can be shown
     * verbatim.
     */
    private fun apple(product: String, token: String) =
        fields("app_store", "product_id" to machine(product), "app_account_token" to secret(token))

    /**
     * The value must be at most MAX_DECIMAL characters of plain digits with an optional fraction.
     * "12.50" passes. "-3", "1e5", "1,000" and "" all become <invalid>.
     */
    private fun money(rawValue: String, currency: String): String {
        val value = rawValue.takeIf { it.length <= MAX_DECIMAL && DECIMAL.matches(it) }
        return fields("amount", "value" to value.orEmpty().ifEmpty { "<invalid>" }, "currency" to machine(currency))
    }

    /**
     * Shows only whether the field was set, never its length or content.
     */
    private fun secret(value: String): String = if (value.isEmpty()) "<absent>" else "<redacted>"
    /**
     * A code is shown only if it is non-empty, at most MAX_MACHINE characters, and all of its
     * characters match MACHINE. "tm-cell_1.2" passes, while "hello world" (space) or a
     * 101-character string gives <redacted>.
     */
    private fun machine(rawValue: String): String = when {
        rawValue.isEmpty() -> "<absent>"
        rawValue.length > MAX_MACHINE || !MACHINE.matches(rawValue) -> "<redacted>"
        else -> rawValue
    }
    /**
     * Logs only the sign of a receiver id, so a zero or negative id can be spotted without
     * revealing the number.
     */
    private fun sign(value: Long): String = when {
        value < 0 -> "negative"
        value > 0 -> "positive"
        else -> "zero"
    }
    /**
     * Renders name{k=v, k=v} with joinToString's default ", " separator, with null values as
     * <absent>. For example, fields("limit", "scope" to "x", "limit" to null) gives limit{scope=x,
     * limit=<absent>}.
     */
    private fun fields(name: String, vararg values: Pair<String, Any?>): String =
        values.joinToString(prefix = "$name{", postfix = "}") { (key, value) -> "$key=${value ?: "<absent>"}" }

    /**
     * These allow-lists and caps are shared by route, machine, money and the violations list in
     * body.
     */
    private companion object {
        /**
         * A segment is matched only as a whole word, so "payments" is kept but "payments2" is
         * obscured.
         */
        val ROUTE_SEGMENTS = setOf("api", "v2", "payments", "gifts", "purchase-intents", "create", "confirm", "status", "otp", "resend", "premium", "begin", "")
        const val MAX_MACHINE = 100
        const val MAX_DECIMAL = 40
        /**
         * Longer violation lists are cut to their first ten entries, and the rest are dropped
         * without any marker.
         */
        const val MAX_VIOLATIONS = 10
        /**
         * Anchored by matches, so every character must be a letter, digit, underscore, dot or
         * hyphen.
         */
        val MACHINE = Regex("[A-Za-z0-9_.-]+")
        /**
         * Has no sign, exponent, grouping separator or leading dot, so ".5" is rejected.
         */
        val DECIMAL = Regex("[0-9]+(?:\\.[0-9]+)?")
    }
}
