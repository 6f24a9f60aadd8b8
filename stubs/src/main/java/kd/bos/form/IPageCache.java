// Stand-in for the platform: the strings a form keeps between its requests.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
