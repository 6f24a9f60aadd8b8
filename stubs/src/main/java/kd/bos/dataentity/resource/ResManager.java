// Stand-in for the platform's resource manager: answers the Chinese source text, formatted with the arguments.
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    public static String getLanguage() {
        return RequestContext.get().getLang().getLocale();
    }
}
