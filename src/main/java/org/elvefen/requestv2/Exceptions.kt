package org.elvefen.requestv2

/** The request did not reach the server or its answer was lost; trying again may help. */
class NetworkException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The server answered with an error that has no more specific exception. */
class ServerException(message: String?) : Exception(message)

/** The one-time code entered for a payment is wrong. */
class IncorrectOtpCodeException(message: String?) : Exception(message)

/** The carrier account has not enough balance for the payment. */
class InsufficientBalanceException(message: String?) : Exception(message)

/** The account already has the subscription being bought. */
class SubscriptionAlreadyExistsException(message: String?) : Exception(message)
