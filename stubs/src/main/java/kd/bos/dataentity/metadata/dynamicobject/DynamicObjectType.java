// Stand-in for the platform: an entity type with its named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        properties.add(property);
        return property;
    }

    public DynamicProperty addProperty(String propertyName, Class<?> propertyType) {
        return addProperty(new DynamicProperty(propertyName, propertyType));
    }
}
