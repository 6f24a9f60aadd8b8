// Stand-in for the platform's metadata service: a form's configuration from FormMetadataCache, as JSON.
package kd.bos.service.metadata;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormMetadataCache;

public class MetadataServiceImpl implements MetadataService {

    @Override
    public String loadFormConfig(String formId) {
        try {
            return SerializationUtils.toJsonString(FormMetadataCache.getFormConfig(formId));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
