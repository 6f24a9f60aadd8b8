// Stand-in for the platform's file service: one file to upload, with the form fields sent along with it.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileItem {

    private final String fileName;
    private String path;
    private final InputStream inputStream;
    private String appId;
    private String fId;
    private String type;
    private String pageId;
    private boolean createNewFileWhenExists;
    private File[] tempFiles;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = in;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFId() {
        return fId;
    }

    public void setFId(String fId) {
        this.fId = fId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    /** Files deleted when the item is closed. */
    public void setTempFiles(File[] tempFiles) {
        this.tempFiles = tempFiles;
    }

    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            // already closed or gone: nothing left to release
        }
        if (tempFiles != null) {
            for (File f : tempFiles) {
                f.delete();
            }
        }
    }
}
