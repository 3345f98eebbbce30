/*
 * Realm library schema module that takes in every model class it has.
 */
package br.com.brarovio.lib.modules

import io.realm.annotations.RealmModule

@RealmModule(library = true, allClasses = true)
class BrarovioRealmModule
