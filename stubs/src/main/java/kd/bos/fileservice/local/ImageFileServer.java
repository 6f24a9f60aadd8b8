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
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.service.attachment.AttachFileService;

public class ImageFileServer extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        // the image store itself, also when the factory answers the attachment centre's decorator of it
        FileService images = FileServiceFactory.getImageFileService();
        if (images instanceof AttachFileService) {
            images = ((AttachFileService) images).getTargetService();
        }
        Path file;
        try {
            file = ((LocalFileService) images).storedFile(path);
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
