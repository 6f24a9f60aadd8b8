// Stand-in for the outside image file server (System property image.fileserver): GET <prefix>/<path> answers the
// image store's file as it lies there (a file stored encoded stays encoded), or 404.
package kd.bos.fileservice.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;

public class ImageFileServer extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The image store itself, not the attachment centre's decorator the factory may answer. */
    private static final LocalFileService IMAGES = new LocalFileService("image");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        Path file;
        try {
            file = IMAGES.storedFile(path);
        } catch (KDException e) {
            file = null;
        }
        if (file == null || !Files.isRegularFile(file)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no file " + path);
            return;
        }
        String type = getServletContext().getMimeType(file.getFileName().toString());
        resp.setContentType(type == null ? "application/octet-stream" : type);
        resp.setContentLengthLong(Files.size(file));
        Files.copy(file, resp.getOutputStream());
    }
}
