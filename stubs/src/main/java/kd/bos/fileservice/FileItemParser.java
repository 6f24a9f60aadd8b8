// Stand-in for the platform's file service: reads the uploaded file and its form fields (appId, fId, path, type,
// pageId, createNewFileWhenExists) from a multipart request.
package kd.bos.fileservice;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class FileItemParser {

    private FileItemParser() {
    }

    public static FileItem parseHttpRequest(HttpServletRequest request) {
        try {
            Part file = null;
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null && file == null) {
                    file = part;
                }
            }
            if (file == null) {
                throw new KDException(new ErrorCode("bos.fileservice.nofile", "the request holds no file"));
            }
            FileItem item = new FileItem(file.getSubmittedFileName(), field(request, "path"), file.getInputStream());
            item.setAppId(field(request, "appId"));
            item.setFId(field(request, "fId"));
            item.setType(field(request, "type"));
            item.setPageId(field(request, "pageId"));
            item.setCreateNewFileWhenExists(Boolean.parseBoolean(field(request, "createNewFileWhenExists")));
            return item;
        } catch (IOException | ServletException e) {
            throw new KDException(e, new ErrorCode("bos.fileservice.parse", "the upload cannot be read: %s"), e.getMessage());
        }
    }

    /** A form field of the body, else the URL parameter of that name. */
    private static String field(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }
}
