package org.elvefen.base.exceptions

/**
 * Convert the [errorCode] into an exception.
 *
 * @param errorCode Error code returned by the server.
 * @param errorMessage Error message returned by the server.
 *
 * @throws ServiceUnavailableError Service is not available.
 * @throws BadRequestException Invalid (or incomplete) data is sent in the request.
 * @throws UnauthenticatedException The authentication credentials are invalid.
 * @throws PermissionDeniedException Not enough permissions for the operation.
 * @throws NotFoundException Entity is not found.
 * @throws InternalServerErrorException Internal server error.
 * @throws TooManyRequestsException Too many requests were sent.
 * @throws UnknownErrorException Unknown error.
 * @throws CommentDisabledException Commenting is disabled.
 * @throws LimitExceededException Daily limit exceeded.
 * @throws MinuteLimitExceededException Minute or second limit exceeded.
 */
fun getApiError(errorCode: Int, errorMessage: String?): RuntimeException {
    // Every branch throws, so a call never returns normally. A null errorMessage is replaced by
    // each branch's default text, so a thrown message is never null. The exact codes 400 to 404
    // are tested before the range, which covers 500 through 599.
    when(errorCode) {
        400 -> throw BadRequestException(errorMessage ?: "Bad Request")
        401 -> throw UnauthenticatedException(
            errorMessage ?: "Unauthenticated"
        )
        403 -> throw PermissionDeniedException(
            errorMessage ?: "Permission Denied"
        )
        404 -> throw NotFoundException(errorMessage ?: "Not Found")
        in 500 until 600 -> throw InternalServerErrorException(
            errorMessage ?: "Internal Server Error"
        )
        3 -> throw BadRequestException(
            errorMessage ?: "Bad Request"
        )
        5,
        11,
        1002
        -> throw NotFoundException(errorMessage ?: "Not Found")

        7 -> throw PermissionDeniedException(
            errorMessage ?: "Permission Denied"
        )
        13,
        1000
        -> throw InternalServerErrorException(errorMessage ?: "Internal Server Error")

        16 -> throw UnauthenticatedException(
            errorMessage ?: "Unauthenticated"
        )

        423 -> throw MaximumNumberOfRequestsExceptions(
            errorMessage ?: "Maximum number of requests"
        )

        9 -> {
            // A null message fails the == true test and falls through to TooManyRequestsException.
            // Matching is a case-insensitive substring search: "Profile name" plus any one of the
            // length keywords, one of them Cyrillic.
            if (errorMessage?.contains("Profile name", ignoreCase = true) == true &&
                (errorMessage.contains("at most", ignoreCase = true) ||
                        errorMessage.contains("maximum", ignoreCase = true) ||
                        errorMessage.contains("characters", ignoreCase = true) ||
                        errorMessage.contains("символ", ignoreCase = true))
            ) {
                // errorMessage is smart-cast to non-null here, so no default text is needed.
                throw ProfileNameLengthException(errorMessage)
            } else {
                throw TooManyRequestsException(errorMessage ?: "Too many requests")
            }
        }

        4
        -> throw ServiceUnavailableError(errorMessage ?: "Service unavailable")

        1003 -> throw LimitExceededException(
            errorMessage ?: "Daily Limit Exceeded"
        )

        1004 -> throw MinuteLimitExceededException(
            errorMessage ?: "Minute or second limit exceeded"
        )

        4000 -> throw CommentDisabledException(errorMessage ?: "Comment disabled")
        3003 -> throw UserBlockedBySystemException(errorMessage ?: "User blocked by system")
        3004 -> throw CommentingBlockedException(errorMessage ?: "Commenting Blocked")
        3005 -> throw UserBlockedException(errorMessage ?: "User blocked")
        10 -> throw UpdateProfileLimitException(errorMessage ?: "Update profile limit")
        else -> throw UnknownErrorException(errorMessage ?: "Unknown Error")
    }
}
