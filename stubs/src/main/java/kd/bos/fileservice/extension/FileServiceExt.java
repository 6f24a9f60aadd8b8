// Stand-in for the platform's file service: the extension a file service calls around its storage (path mapping,
// checks and stream coding); see FileServiceExtFactory.
package kd.bos.fileservice.extension;

import java.io.InputStream;

public interface FileServiceExt {

    /** The stored path of a path or an id that save answered. */
    String getRealPath(String pathOrId);

    /** Checks an uploaded file; answers the stream to store. */
    InputStream checkFile(InputStream in, String fileName);

    /** After a file is stored under path: what the upload answers (the path or an id of it). */
    String save(String path);

    InputStream encode(String path, InputStream in);

    InputStream decode(String path, InputStream in);
}
