// Stand-in for Realm's io.realm.RealmConfiguration (Realm's native core runs on Android devices only).
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.RealmProxyMediator;

import java.lang.reflect.Constructor;

/** Which Realm (by name) to open, at which schema version, with which migration and which module's classes. */
public class RealmConfiguration {
    /**
     * Every value is fixed when Builder.build runs. The mediator is found once, by reflection,
     * from the simple name of the one module given, or from DefaultRealmModule when none is given.
     */
    private final String realmFileName;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final RealmProxyMediator schemaMediator;
    private final boolean allowWritesOnUiThread;
    private final boolean allowQueriesOnUiThread;

    private RealmConfiguration(Builder builder) {
        realmFileName = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        schemaMediator = mediatorOf(builder.module == null ? "DefaultRealmModule" : builder.module.getClass().getSimpleName());
        allowWritesOnUiThread = builder.allowWritesOnUiThread;
        allowQueriesOnUiThread = builder.allowQueriesOnUiThread;
    }

    /** As Realm does: the module's classes are served by the generated class io.realm.&lt;Module&gt;Mediator. */
    private static RealmProxyMediator mediatorOf(String moduleSimpleName) {
        String name = "io.realm." + moduleSimpleName + "Mediator";
        try {
            Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmProxyMediator) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            // This stub throws IllegalStateException on both failures, where Realm throws
            // RealmException.
            throw new IllegalStateException("Could not find " + name, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public RealmProxyMediator getSchemaMediator() {
        return schemaMediator;
    }

    public boolean isAllowWritesOnUiThread() {
        return allowWritesOnUiThread;
    }

    public boolean isAllowQueriesOnUiThread() {
        return allowQueriesOnUiThread;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private Object module;
        private boolean allowWritesOnUiThread;
        private boolean allowQueriesOnUiThread = true;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Realm.init has not run");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("no Realm name given");
            }
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("a negative schema version: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("no migration given");
            }
            this.migration = migration;
            return this;
        }

        /**
         * Takes a single module, unlike Realm's modules(Object, Object...), which also accepts
         * further modules, so the mediator is always that one module's.
         */
        public Builder modules(Object baseModule) {
            if (baseModule == null || !baseModule.getClass().isAnnotationPresent(RealmModule.class)) {
                throw new IllegalArgumentException(baseModule + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            module = baseModule;
            return this;
        }

        /** Compaction of a Realm before its first open: the in-memory stores here hold no free space to reclaim. */
        public Builder compactOnLaunch() {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            this.allowQueriesOnUiThread = allowQueriesOnUiThread;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
