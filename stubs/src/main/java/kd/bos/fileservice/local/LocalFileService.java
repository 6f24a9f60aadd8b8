// Stand-in for the platform's file service: the files are kept in the folder filestore.dir/<name>, a path being
// relative to it; at first use the sample files on the classpath under filestore/<name>/ are copied in where missing.
// Its extension (FileServiceExtFactory) checks and maps what is stored. The preview answers the file
// itself for what needs no conversion (pdf, text with its charset, images) and the error status for the rest.
package kd.bos.fileservice.local;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.host.HostSettings;

public class LocalFileService implements FileService {

    private final String name;

    public LocalFileService(String name) {
        this.name = name;
    }

    private volatile boolean seeded;

    private Path root() {
        Path root = Paths.get(HostSettings.fileStoreDir(), name).toAbsolutePath().normalize();
        if (!seeded) {
            seed(root);
        }
        return root;
    }

    private synchronized void seed(Path root) {
        if (seeded) {
            return;
        }
        try {
            Enumeration<URL> dirs = LocalFileService.class.getClassLoader().getResources("filestore/" + name);
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if (!"file".equals(dir.getProtocol())) {
                    continue;
                }
                Path from = Paths.get(dir.toURI());
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        Path to = root.resolve(from.relativize(f).toString());
                        if (!Files.exists(to)) {
                            Files.createDirectories(to.getParent());
                            Files.copy(f, to);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("the sample files of " + name + " cannot be copied", e);
        }
        seeded = true;
    }

    /** The stored file of a path as it lies in the folder (the file server reads it so). */
    Path storedFile(String path) {
        return file(path);
    }

    private String realPath(String path) {
        FileServiceExt ext = getFileServiceExt();
        String real = ext == null ? path : ext.getRealPath(path);
        return real == null ? path : real;
    }

    private Path file(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new KDException(new ErrorCode("Invalid Path!", "the path is empty"));
        }
        Path root = root();
        Path file = root.resolve(path.replace('\\', '/').replaceAll("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new KDException(new ErrorCode("Invalid Path!", "the path leaves the file store: " + path));
        }
        return file;
    }

    private InputStream open(String path) {
        String real = realPath(path);
        Path file = file(real);
        if (!Files.isRegularFile(file)) {
            throw new KDException(new ErrorCode("File NotFound", "the file does not exist: " + path));
        }
        try {
            InputStream in = Files.newInputStream(file);
            FileServiceExt ext = getFileServiceExt();
            return ext == null ? in : ext.decode(real, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getFileServiceExt(name);
    }

    @Override
    public String upload(FileItem item) {
        String path = item.getPath();
        Path file = file(path);
        if (item.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            for (int i = 1; Files.exists(file); i++) {
                path = path.substring(0, dot) + "(" + i + ")" + path.substring(dot);
                file = file(path);
            }
        }
        FileServiceExt ext = getFileServiceExt();
        InputStream in = item.getInputStream();
        try {
            if (ext != null) {
                in = ext.encode(path, ext.checkFile(in, item.getFileName()));
            }
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ext == null ? path : ext.save(path);
    }

    @Override
    public List<String> upload(FileItem[] items) {
        List<String> paths = new ArrayList<>(items.length);
        for (FileItem item : items) {
            paths.add(upload(item));
        }
        return paths;
    }

    /** Stores an image scaled down until its bytes fit the capacity (KB); other files as they are. */
    @Override
    public String compressPicUpload(FileItem item, long capacityKb) {
        try {
            long capacity = capacityKb * 1024;
            byte[] data = item.getInputStream().readAllBytes();
            String ext = item.getPath().substring(item.getPath().lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
            BufferedImage image = capacity > 0 && data.length > capacity ? ImageIO.read(new ByteArrayInputStream(data)) : null;
            for (double f = Math.sqrt((double) capacity / data.length); image != null && data.length > capacity && f > 0.05; f *= 0.8) {
                int w = Math.max(1, (int) (image.getWidth() * f));
                int h = Math.max(1, (int) (image.getHeight() * f));
                BufferedImage scaled = new BufferedImage(w, h, "png".equals(ext) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                scaled.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!ImageIO.write(scaled, ext, out)) {
                    break;
                }
                data = out.toByteArray();
            }
            FileItem copy = new FileItem(item.getFileName(), item.getPath(), new ByteArrayInputStream(data));
            copy.setCreateNewFileWhenExists(item.isCreateNewFileWhenExists());
            return upload(copy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = open(path)) {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String path, HttpServletResponse response, String userAgent) {
        try {
            download(path, response.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", open(path));
        result.put("fileName", path.substring(path.lastIndexOf('/') + 1));
        return result;
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        if (resHeader != null) {
            resHeader.put("Content-Length", String.valueOf(getFileSize(path)));
        }
        return open(path);
    }

    @Override
    public InputStream getInputStream(String path) {
        return open(path);
    }

    @Override
    public long getFileSize(String path) {
        try {
            return Files.size(file(realPath(path)));
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void delete(String path) {
        try {
            Files.deleteIfExists(file(realPath(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
            addToZip(zip, "", request.getDirs(), request.getFiles());
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void addToZip(ZipOutputStream zip, String folder, BatchDownloadRequest.Dir[] dirs, BatchDownloadRequest.File[] files) throws IOException {
        for (BatchDownloadRequest.File f : files == null ? new BatchDownloadRequest.File[0] : files) {
            zip.putNextEntry(new ZipEntry(folder + f.getName()));
            try (InputStream in = open(f.getUrl())) {
                in.transferTo(zip);
            }
            zip.closeEntry();
        }
        for (BatchDownloadRequest.Dir d : dirs == null ? new BatchDownloadRequest.Dir[0] : dirs) {
            addToZip(zip, folder + d.getName() + "/", d.getDirs(), d.getFiles());
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String userAgent) {
        try {
            batchDownload(request, response.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> list(String key) {
        String value = HostSettings.get(key, "");
        return value.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.trim().split("\\s*,\\s*")));
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return list("fileservice.forbiddenExtensions");
    }

    @Override
    public List<String> getAllowExtensions() {
        return list("fileservice.allowExtensions");
    }

    @Override
    public int getMaxUploadSize() {
        return HostSettings.getInt("fileservice.maxUploadSize", 0);
    }

    @Override
    public String getTicket() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public boolean exists(String path) {
        return Files.isRegularFile(file(realPath(path)));
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return preview(fileName, open(path));
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return preview(fileName, cacheIn);
    }

    private static Map<String, Object> preview(String fileName, InputStream in) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        Map<String, Object> result = new HashMap<>();
        try {
            if (!FileUtil.isExtExist(ext)) {
                in.close();
                return error(String.format("文件类型不支持预览:%s", ext));
            }
            if (FileUtil.TEXT_EXT.contains(ext)) {
                byte[] data = in.readAllBytes();
                in.close();
                result.put(PreviewParams.CHARSET.getEnumName(), charsetOf(data));
                in = new ByteArrayInputStream(data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), in);
        return result;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), msg);
        result.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(msg));
        return result;
    }

    static String charsetOf(byte[] data) {
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    /** The document converter of the third-party preview is an outside server that this host has not. */
    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return error("no document converter is configured for this preview type");
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        return previewWPS(fileName, path, userAgent, config);
    }

    /** This service converts nothing, so it keeps no converted previews to remove. */
    @Override
    public void removePreview(String id) {
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
    }
}
