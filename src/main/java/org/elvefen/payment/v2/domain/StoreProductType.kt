/*
 * Distinguishes store products sold as recurring subscriptions from one-time purchases.
 */
package org.elvefen.payment.v2.domain

enum class StoreProductType { SUBSCRIPTION, ONE_TIME }
