// Stand-in for the platform: the property of a picture field (its value is the picture's URL).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.mservice.svc.picture.IPictureProp;

public class PictureProp extends DynamicProperty implements IPictureProp {

    public PictureProp(String name) {
        super(name, String.class);
    }
}
