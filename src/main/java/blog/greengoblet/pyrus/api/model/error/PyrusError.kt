package blog.greengoblet.pyrus.api.model.error

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * An error answered by the Pyrus API, equal to the [PyrusErrors] constant of its code
 *
 * @property code The error code in upper case, as [PyrusErrors] names it
 */
@JsonAdapter(PyrusError.Deserializer::class)
data class PyrusError(val code: String) : Exception(code) {

    /**
     * Reads the error body of the Pyrus API, such as `{"error": "...", "error_code": "invalid_credentials"}`
     */
    class Deserializer : JsonDeserializer<PyrusError> {
        /**
         * uppercase turns "invalid_credentials" into "INVALID_CREDENTIALS". A body without
         * error_code fails here with a NullPointerException. Equality compares only code.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PyrusError =
            PyrusError(json.asJsonObject.get("error_code").asString.uppercase())
    }
}
