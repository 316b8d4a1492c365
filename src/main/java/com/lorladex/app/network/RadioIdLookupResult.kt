/*
 * Outcomes of verifyOperator: call sign matched, ID found under another call sign, no records, or
 * all endpoints failed.
 */
package com.lorladex.app.network

sealed class RadioIdLookupResult {
    data class Verified(val record: RadioIdRecord) : RadioIdLookupResult()
    data class CallsignMismatch(val record: RadioIdRecord) : RadioIdLookupResult()
    data class NotFound(val dmrId: Int) : RadioIdLookupResult()
    data class NetworkError(val message: String) : RadioIdLookupResult()
}
