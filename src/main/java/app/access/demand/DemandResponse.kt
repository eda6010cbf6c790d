package app.access.demand

import org.lansaria.Api

/**
 * Outcome of a key demand (over Bluetooth or the internet).
 */
sealed class DemandResponse(val result: Api.RequestKeyResult)

/** A key was issued: keyPrefix names its kind ("P", "E", "N"), keyHex is its mobile id. */
class DemandSuccess(
    result: Api.RequestKeyResult,
    val keyPrefix: String,
    val keyHex: String
) : DemandResponse(result)

class DemandFailure(result: Api.RequestKeyResult) : DemandResponse(result)
