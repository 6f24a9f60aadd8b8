// Stand-in for the platform's file service: the files (and folders of files) to put in one zip.
package kd.bos.fileservice;

public class BatchDownloadRequest {

    private File[] files;
    private Dir[] dirs;

    public BatchDownloadRequest(String zipName) {
    }

    public File[] getFiles() {
        return files;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public static class File {
        private final String name;
        private String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class Dir {
        private final String name;
        private final Dir[] dirs;
        private final File[] files;

        public Dir(String name, Dir[] dirs, File[] files) {
            this.name = name;
            this.dirs = dirs;
            this.files = files;
        }

        public String getName() {
            return name;
        }

        public Dir[] getDirs() {
            return dirs;
        }

        public File[] getFiles() {
            return files;
        }
    }
}
