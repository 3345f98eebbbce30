package model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model of a person's SVM file (Person.svmFiles); the mediator declares it with a primary key.
 */
open class SVMFile : RealmObject() {
    @PrimaryKey
    var id: String? = null
}
