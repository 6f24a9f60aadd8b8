// Stand-in for the platform: reads the public parameters of a parameter form.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    Map<String, Object> loadPublicParameterFromCache(String formNumber);
}
