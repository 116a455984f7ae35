/*
 * Records a unit id together with the SHA-256 of its source text, serialized under a fixed
 * SerialName.
 */
package app.mutation

import java.security.MessageDigest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.UnitSource")
data class UnitSource(
    val unitId: String,
    val sourceSha: String
) {
    companion object {
        fun fromSource(unitId: String, source: String): UnitSource = UnitSource(unitId, sha256Hex(source))

        fun sha256Hex(s: String): String {
            // toByteArray encodes UTF-8, and the 32-byte digest becomes 64 lowercase hex
            // characters.
            val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
