/*
 * Upgrades the Realm schema step by step from the stored version. Each version block runs only
 * when the running counter is at or below its number, and then it advances the counter. An old
 * database therefore passes through every later step in order.
 */
package br.com.brarovio.lib

import android.util.Log
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema

class DatabaseMigration: RealmMigration {

    /**
     * Every DatabaseMigration equals every other one, and hashCode returns the class's hash, so
     * equal instances share one hash.
     */
    override fun equals(other: Any?): Boolean {
        return other is DatabaseMigration
    }

    override fun hashCode(): Int {
        return DatabaseMigration::class.java.hashCode()
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // The steps run up to version 5 whatever newVersion is; newVersion is only logged.
        Log.d("GRYFOLIB", "migration $newVersion")

        val schema: RealmSchema = realm.schema
        // DynamicRealm exposes an editable schema
        var oldVersionTemp = oldVersion

        // Versions 0 and 1 change nothing and only move the counter on, so a version-0 database
        // still reaches the PersonAudit step.
        if (oldVersionTemp <= 0) {
            oldVersionTemp++
        }

        if (oldVersionTemp <= 1) {
            oldVersionTemp++
        }

        if (oldVersionTemp <= 2) {
            //create a schema for PersonAudit

            Log.d("GRYFOLIB", "migration 2 called")
            if (!schema.contains("PersonAudit")) {
                schema.create("PersonAudit")
                    .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("externalId", String::class.java)
                    .addRealmListField("auditImages", String::class.java)
                    .addField("lastRecognized", Long::class.javaPrimitiveType!!)
            }

            oldVersionTemp++
        }

        if (oldVersionTemp <= 3) {
            // The !! throws if the Embedding class is absent from the schema; the Person steps
            // below do the same.
            val embeddingSchema = schema.get("Embedding")!!
            embeddingSchema.addField("externalId", String::class.java)

            oldVersionTemp++
        }

        if (oldVersionTemp <= 4) {
            val personSchema = schema.get("Person")!!
            personSchema.addField("lastTemporaryRegister", Long::class.javaPrimitiveType!!)

            oldVersionTemp++
        }

        if (oldVersionTemp <= 5) {
            val personSchema = schema.get("Person")!!
            personSchema.addField("lastSynced", Long::class.javaPrimitiveType!!)

            oldVersionTemp++
        }
    }
}
