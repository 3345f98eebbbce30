// Stand-in for the accessor interface Realm's annotation processor generates for model.PersonDetail
// (the first commit names it io.realm.h_2; its members are exactly those the model implements).
package io.realm;

public interface h_2 {
    String a();
    String b();
    String c();
    void a(String value);
    void b(String value);
    void c(String value);
}
