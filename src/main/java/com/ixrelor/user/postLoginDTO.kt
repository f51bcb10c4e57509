/*
 * Gson maps the result, entity and rtnUrl JSON fields onto this login response.
 */
package com.ixrelor.user

import com.google.gson.annotations.SerializedName

data class postLoginDTO(
    @SerializedName("result")
    var result : String? = "",
    @SerializedName("entity")
    var entity : Map<String, Any>,
    @SerializedName("rtnUrl")
    var rtnUrl: String
)
