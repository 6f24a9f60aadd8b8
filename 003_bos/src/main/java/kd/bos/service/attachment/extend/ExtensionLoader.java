package kd.bos.service.attachment.extend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

/**
 * Creates the customer's extension of the file actions: the class named by the file security parameter
 * (bos_filesecurityparam) field, else by the System property, else the default.
 */
public class ExtensionLoader {

	private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

	private ExtensionLoader() {
	}

	/**
	 * Each call reads the parameter again, so a changed class name takes effect on the next call.
	 * Instances are kept per class name, so one instance of a class is shared by all callers.
	 */
	public static <T> T load(String paramField, String propertyKey, Class<? extends T> defaultClass) {
		IParameterReaderService reader = ServiceSvcFactory.getService(IParameterReaderService.class);
		Object className = reader.loadPublicParameterFromCache("bos_filesecurityparam").get(paramField);
		if (className == null || StringUtils.isBlank(className.toString())) {
			className = System.getProperty(propertyKey, defaultClass.getName());
		}
		// The named class must implement the requested type; otherwise the caller gets a
		// ClassCastException.
		return (T) INSTANCES.computeIfAbsent(className.toString().trim(), name -> {
			try {
				// The class needs an accessible no-argument constructor.
				return Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create the file extension " + name, e);
			}
		});
	}
}
