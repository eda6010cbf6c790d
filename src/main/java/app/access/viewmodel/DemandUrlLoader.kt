/*
 * Builds the demand link from the indexing_link string resource and the demand id, then publishes
 * both together as the model's email request.
 */
package app.access.viewmodel

import android.net.Uri
import app.access.model.RequestViaEmail
import org.dorbezo.acid.R
import org.lansaria.Api

class DemandUrlLoader(
    private val model: RequestAccessViewModel,
    private val demandId: String
) {
    fun load() {
        val linkParam = model.context.getString(R.string.indexing_link)
        val url: Uri = Api.prepareDemandUrl(model.context, linkParam, demandId)
        model.emailRequest.value = RequestViaEmail(demandId, url)
    }
}
