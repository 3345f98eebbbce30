/*
 * Defines a Realm-persisted holder of three strings reached only through the letter-named
 * accessors of io.realm.h_2. For each of a, b and c, the no-argument form reads a field and the
 * same letter with a String argument writes that field. The constructor injects Realm context when
 * the instance is a proxy.
 */
package model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class PersonDetail extends RealmObject implements io.realm.h_2 {

    /* Realm */

    private String name;
    private String source;
    private String description;

    public PersonDetail() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String a() {
        return name;
    }

    @Override
    public String b() {
        return source;
    }

    @Override
    public String c() {
        return description;
    }

    @Override
    public void a(String value) {
        name = value;
    }

    @Override
    public void b(String value) {
        source = value;
    }

    @Override
    public void c(String value) {
        description = value;
    }
}
