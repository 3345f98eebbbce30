// Stand-in for the accessor interface Realm's annotation processor generates for model.PersonAuditQueue
// (the first commit names it io.realm.d_2; its members are exactly those the model implements).
package io.realm;

public interface d_2 {
    String a();
    void a(String value);
    String b();
    void b(String value);
    long c();
    void a(long value);
    RealmList i();
    void a(RealmList realmList);
    String h();
    void d(String value);
    String d();
    void c(String value);
    boolean e();
    void a(boolean value);
    Boolean f();
    void a(Boolean value);
    Double g();
    void a(Double value);
}
