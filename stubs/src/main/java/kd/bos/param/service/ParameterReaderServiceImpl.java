// Stand-in for the platform's parameter service: the public parameters of each parameter form are the rows of
// t_bas_publicparameter; a value is read as JSON (true, 50, ["a"]) and otherwise as the text it is.
package kd.bos.param.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.param.ParameterReader;

public class ParameterReaderServiceImpl implements IParameterReaderService {

    @Override
    public Map<String, Object> loadPublicParameterFromCache(String formNumber) {
        Map<String, Object> params = new HashMap<>();
        ParameterReader.texts(formNumber).forEach((key, text) -> params.put(key, parse(text)));
        return params;
    }

    private static Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
