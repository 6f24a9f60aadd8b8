// Stand-in for the platform's file service: the extension of each file service, a class named by the setting
// fileservice.ext.<name> of host.properties (none when unset).
package kd.bos.fileservice.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.host.HostSettings;

public final class FileServiceExtFactory {

    private static final Map<String, FileServiceExt> EXTS = new ConcurrentHashMap<>();

    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return getFileServiceExt("attachment");
    }

    public static FileServiceExt getFileServiceExt(String name) {
        String impl = HostSettings.get("fileservice.ext." + name);
        if (impl == null || impl.trim().isEmpty()) {
            return null;
        }
        return EXTS.computeIfAbsent(impl, TypesContainer::createInstance);
    }
}
