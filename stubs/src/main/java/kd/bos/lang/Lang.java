// Stand-in for the platform: the languages a request can run in; name() is the locale id of the _l tables.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public String getLocale() {
        return name().replace('_', '-');
    }
}
