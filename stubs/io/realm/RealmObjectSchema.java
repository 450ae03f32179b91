/*
 * Stand-in for io.realm.RealmObjectSchema (realm-java). Reads describe the model class; the
 * migration edits (addField, removeField, renameField, transform) do nothing, since no old file
 * ever has to be migrated here.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public class RealmObjectSchema {

    private final Class<?> clazz;

    RealmObjectSchema(Class<?> clazz) { this.clazz = clazz; }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    /** The primary key field's name, or null when the class has none. */
    public String getPrimaryKey() {
        Field pk = Store.primaryKey(clazz);
        return pk == null ? null : pk.getName();
    }

    public RealmFieldType getFieldType(String fieldName) {
        Class<?> t = Store.field(clazz, fieldName).getType();
        if (t == String.class) return RealmFieldType.STRING;
        if (t == Date.class) return RealmFieldType.DATE;
        if (t == boolean.class || t == Boolean.class) return RealmFieldType.BOOLEAN;
        if (List.class.isAssignableFrom(t)) return RealmFieldType.LIST;
        if (RealmObject.class.isAssignableFrom(t)) return RealmFieldType.OBJECT;
        return RealmFieldType.INTEGER;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) { return this; }
    public RealmObjectSchema removeField(String fieldName) { return this; }
    public RealmObjectSchema renameField(String from, String to) { return this; }
    public RealmObjectSchema transform(Function function) { return this; }
}
