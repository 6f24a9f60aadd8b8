// Stand-in for the platform's metadata service.
package kd.bos.service.metadata;

public interface MetadataService {

    /** The form's configuration as JSON text; empty when there is no such form. */
    String loadFormConfig(String formId);
}
