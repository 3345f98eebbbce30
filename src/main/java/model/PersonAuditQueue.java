/*
 * Defines a Realm-persisted record of a person queued for audit, keyed by id and carrying
 * recognition data and a list of audit images. The readable setters forward to short letter-named
 * overrides of io.realm.d_2 that read and write the fields. toJson and toString read through those
 * overridable accessors rather than the fields, so any subclass that overrides them supplies the
 * values.
 */
package model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonAuditQueue extends RealmObject implements io.realm.d_2{

    @PrimaryKey
    private String id;

    private String externalId;
    private Double recognizeDistance;
    private long lastRecognized;
    private String camera;
    private String companyId;
    private boolean active;
    private Boolean fake;

    private RealmList auditImages;

    public PersonAuditQueue() {
        // Only a RealmObjectProxy subclass gets its context injected; a plain instance created
        // with new skips this.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }


    /* Public Methods */

    public final String getId() {
        return a();
    }

    /**
     * Keys mix snake_case with camelCase ("lastRecognized"), and the active flag is not written.
     * For the object-typed values, org.json drops the key when the value is null rather than
     * writing JSON null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();


        jsonObject.put("external_id", b());
        jsonObject.put("lastRecognized", c());
        jsonObject.put("id", a());
        jsonObject.put("camera", h());
        jsonObject.put("company_id", d());
        jsonObject.put("is_fake", f());
        jsonObject.put("recognize_distance", g());

        jsonObject.put("audit_images", new JSONArray(i()));

        return jsonObject;
    }

    @Override
    public String toString() {
        // Only id, externalId, lastRecognized and the image list appear here.
        return "PersonAuditQueue(id=" + a() + ", externalId=" + b() + ", lastRecognized=" + c() + ", auditImages=" + i() + ")";
    }

    /**
     * Setters map to accessors by overload, not by matching letters: camera is written by
     * d(String) but read by h(), and companyId is written by c(String) but read by d().
     */
    public final void setCamera(String value) {
        d(value);
    }

    public final void setCompanyId(String value) {
        c(value);
    }

    public final void setExternalId(String value) {
        b(value);
    }

    public final void setId(String value) {
        a(value);
    }

    public final void setAuditImages(RealmList realmList) {
        a(realmList);
    }

    /**
     * Four setters call an overload named a that differs only by parameter type (long, boolean,
     * Boolean, Double), so changing a setter's parameter type silently redirects it to a different
     * field.
     */
    public final void setLastRecognized(long value) {
        a(value);
    }

    public final void setActive(boolean value) {
        a(value);
    }

    public final void setFake(Boolean value) {
        a(value);
    }

    public final void setRecognizeDistance(Double value) {
        a(value);
    }

    @Override
    public String a() {
        return id;
    }

    @Override
    public void a(String value) {
        this.id = value;
    }

    @Override
    public String b() {
        return externalId;
    }

    @Override
    public void b(String value) {
        this.externalId = value;
    }

    /**
     * c() returns lastRecognized while c(String) writes companyId, so a shared letter does not
     * mean a shared field.
     */
    @Override
    public long c() {
        return lastRecognized;
    }

    @Override
    public void a(long value) {
        this.lastRecognized = value;
    }

    @Override
    public RealmList i() {
        return auditImages;
    }

    @Override
    public void a(RealmList realmList)
    {
        this.auditImages = realmList;
    }

    @Override
    public String h() {
        return camera;
    }

    @Override
    public void d(String value) {
        this.camera = value;
    }

    @Override
    public String d() {
        return companyId;
    }

    @Override
    public void c(String value) {
        this.companyId = value;
    }

    @Override
    public boolean e() {
        return active;
    }

    @Override
    public void a(boolean value) {
        this.active = value;
    }

    @Override
    public Boolean f() {
        return fake;
    }

    @Override
    public void a(Boolean value) {
        this.fake = value;
    }

    @Override
    public Double g() {
        return recognizeDistance;
    }

    @Override
    public void a(Double value) {
        this.recognizeDistance = value;
    }
}
