/*
 * Screens uploaded file streams before storage by extension: spreadsheets, archives and PDFs each
 * go to a content scan that looks for formula, link or script markers, and a refusal becomes a
 * KDException. Each scan reads its on/off flag from the cached bos_filesecurityparam public
 * parameter, or from a tenant system property when that map is empty. The Excel and PDF scans
 * share one BufferedInputStream, marked at the start and reset afterwards, so the caller can read
 * it again from byte zero. Archives are copied to a temp file, and every entry is checked
 * recursively against the attachment forbidden and white type lists. Separately,
 * addSecurityWaterMark stamps a text watermark on pictures.
 */
package kd.bos.file.security;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.impl.WatermarkService;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FileTypeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.tools.zip.ZipFile;

/**
 * All state is static: the lists below are filled once in the static block and only read
 * afterwards, so calls share no per-request data.
 */
public class FileChecker {

    private static Log log = LogFactory.getLog(FileChecker.class);

    /**
     * Extensions routed to checkExcelFile; csv and binary xls content is not a zip, so it ends up
     * in the chunked keyword scan rather than the entry walk.
     */
    private static List<String> excelFileTypeList = new ArrayList<>(5);

    /**
     * Extensions routed to checkZipFile, and also the entry extensions that checkZipSubFiles opens
     * and checks recursively.
     */
    private static List<String> zipFileTypeList = new ArrayList<>(2);

    private static List<String> pdfFileTypeList = new ArrayList<>(1);

    /**
     * Seed list that getCsvFormulaList copies before appending tenant-configured entries.
     */
    private static List<String> csvFormulaList = new ArrayList<>();

    /**
     * Used in the csv check to strip invisible and control characters from each cell before
     * testing its first character, so such characters in front of a formula sign do not hide it.
     */
    private static Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");

    /**
     * Only these picture extensions get a watermark in addSecurityWaterMark; any other extension
     * passes through unchanged.
     */
    private static final List<String> supportPicTypeList = Arrays.asList("bmp", "jpg", "png", "jpeg");
    static {
        excelFileTypeList.add("xls");
        excelFileTypeList.add("xlsx");
        excelFileTypeList.add("xlsm");
        excelFileTypeList.add("xlsb");
        excelFileTypeList.add("csv");

        zipFileTypeList.add("zip");
        zipFileTypeList.add("rar");

        pdfFileTypeList.add("pdf");
        // csv严重的恶意公式
        csvFormulaList.add("=1+cmd|' /C calc'!A0");
    }

    /**
     * Returns the stream the caller must read from now on. A null name, or an extension outside
     * the three lists, gives back the original in untouched. Otherwise the result is a buffered
     * stream rewound to its first byte, or for archives a new stream over a temp copy. The
     * original stream has been consumed in both cases.
     */
    public static InputStream fileSecurityVerification(InputStream in, String fileName) {
        if (fileName == null) {
            return in;
        }
        // Text after the last dot; a name without a dot yields the whole name, e.g. "report" stays
        // "report", matches no list and is returned unchecked; "Data.XLSX" becomes "xlsx".
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        if (!(excelFileTypeList.contains(fileExt) || zipFileTypeList.contains(fileExt) || pdfFileTypeList.contains(fileExt))) {
            return in;
        }

        FileCheckResult result = FileCheckResult.pass();
        // The buffer provides the mark/reset support that the Excel and PDF scans rely on to
        // rewind after reading.
        BufferedInputStream buffInputStream = new BufferedInputStream(in);
        if (excelFileTypeList.contains(fileExt)) {
            result = checkExcelFile(buffInputStream, fileExt);
        } else if (zipFileTypeList.contains(fileExt)) {
            // A one-element array lets checkZipFile hand back a replacement stream, because
            // copying to the temp file drains this one.
            BufferedInputStream[] bufferedInputStreams = new BufferedInputStream[] {buffInputStream};
            result = checkZipFile(bufferedInputStreams, fileName);
            // If the zip check is off, the array still holds the original buffered stream;
            // otherwise it holds a stream over the temp copy.
            buffInputStream = bufferedInputStreams[0];
        } else if (pdfFileTypeList.contains(fileExt)) {
            result = checkPdfFile(buffInputStream);
        }
        // Scans that hit an exception return pass, so only an explicit refusal reaches this throw,
        // carrying the result's message.
        if (!result.isCheckReuslt()) {
            throw new KDException(new ErrorCode("CHECK_FILE_ERROR", result.getErrorMsg()));
        }
        return buffInputStream;
    }

    /**
     * Parses the whole PDF with PDFBox and inspects the values of the document catalog dictionary,
     * one level deep. A value whose string form names JS or JavaScript is refused. Parse errors
     * pass, and the stream is rewound in every case.
     */
    private static FileCheckResult checkPdfFile(BufferedInputStream in) {
        // 获取pdfsecurity
        IParameterReaderService paramReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam =
            paramReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
        // A missing pdfsecurity key gives String.valueOf(null) = "null", which parseBoolean reads
        // as false, so the check is off; the tenant property is consulted only when the whole map
        // is empty.
        Boolean checkPdf = securityParam.size() == 0
            ? SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.pdf", false)
            : Boolean.parseBoolean(String.valueOf(securityParam.get("pdfsecurity")));
        if (!checkPdf) {
            return FileCheckResult.pass();
        }
        // markBuffInputSteam
        in.mark(Integer.MAX_VALUE);
        PDDocument document = null;
        try {
            document = PDDocument.load(in);
            COSDictionary cosDictionary = document.getDocumentCatalog().getCOSObject();
            Collection<COSBase> cosBases = cosDictionary.getValues();
            for (COSBase curCosBase : cosBases) {
                String toStringValue = curCosBase.toString();
                // Indirect references are resolved so the test sees the target object's content
                // rather than just a reference.
                if (curCosBase instanceof COSObject) {
                    toStringValue = ((COSObject)curCosBase).getObject().toString();

                }
                if (toStringValue.contains("COSName{JS}") || toStringValue.contains("COSName{JavaScript}")) {
                    String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0", "bos-attachment",
                        new Object[0]);
                    return FileCheckResult.refuse(errMsg);
                }
            }
        } catch (Exception e) {
            log.error("checkPdfFile bufferedInputStream error is ", e);
            return FileCheckResult.pass();
        } finally {
            // The finally block runs on the refuse return as well, so the document is always
            // closed and the stream rewound before the caller reads it.
            IOUtils.closeQuietly(document);
            // 最后reset buffinputstream
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkPdfFile bufferedInputStream reset error is ", e);
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * Copies the stream into a temp file with a random name and a .zip suffix. Setting the minimum
     * inflate ratio changes a static POI value that affects every later POI zip read in this JVM.
     * On IOException it logs and returns whatever File exists, possibly null or partly written.
     */
    private static File writeToTempFile(InputStream sourceInputStream, String fileExt) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            ZipSecureFile.setMinInflateRatio(-1);
            FileUtils.copyInputStreamToFile(sourceInputStream, tempFile);
        } catch (IOException e) {
            log.error("excelSecurityVerification writeToTempFile error is " + e);
        }
        return tempFile;
    }

    /**
     * Checks whether the stream parses as a zip. Non-zip content (csv, binary xls) goes to the
     * chunked keyword scan. Zip-based workbooks are walked entry by entry, and external-link,
     * worksheet and workbook XML parts are read line by line for DDE, HYPERLINK/IMPORTXML formulas
     * or an onerror payload. Errors pass, and the stream is rewound in finally.
     */
    private static FileCheckResult checkExcelFile(BufferedInputStream in, String fileExt) {
        // 获取excelsecurity
        IParameterReaderService paramReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam = paramReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
        Boolean checkExcel = securityParam.size() == 0 ?
            SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.security", false) :
            Boolean.parseBoolean(String.valueOf(securityParam.get("excelsecurity")));
        log.info("check.file.security is " + checkExcel);
        if (!checkExcel) {
            return FileCheckResult.pass();
        }

        FileCheckResult fileCheckResult = FileCheckResult.pass();
        // markBuffInputSteam
        in.mark(Integer.MAX_VALUE);
        log.info("zipEntry checkExcelFile ---- isCsvOrXls begin ");
        // 判断压缩流为空就是csv或xls
        if (isCsvOrXls(in)) {
            // csv校验单独校验，读取csv时,bufferinputstream会自动做缓存，特别大的csv文件会OOM
            return checkCsvAndXlsFile(in, fileExt);
        }
        log.info("zipEntry checkExcelFile ---- isCsvOrXls end ");
        // 100 * 1024 * 1024
        int byteCount = 104857600;

        try {
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (null != zipEntry) {
                // getSize returns -1 when the local header does not record the size, which is
                // below the limit, so such entries are still scanned.
                long size = zipEntry.getSize();
                // 对于大于100M的条目直接跳过
                if (size >= byteCount) {
                    zipEntry = zipIn.getNextEntry();
                    continue;
                }
                String fileName = zipEntry.getName();
                log.info("zipEntry begin ---- fileName is " + fileName + " , zipEntry size is " + size);
                // Matches part names such as "xl/externalLinks/externalLink1.xml"; the sheet
                // branch below matches e.g. "xl/worksheets/sheet2.xml".
                if (!zipEntry.isDirectory() && fileName.contains("xl/externalLinks/externalLink") && fileName.endsWith(".xml")) {
                    // The reader is not closed on purpose: closing it would close zipIn and the
                    // caller's buffered stream. ZipInputStream returns data for the current entry
                    // only, so reading stops at its end.
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String externalLinkFileContent;
                    while ((externalLinkFileContent = bufferedReader.readLine()) != null) {
                        if (externalLinkFileContent.contains("ddeService=\"cmd\"")
                            || externalLinkFileContent.contains("ddeService=\"calc\"")) {
                            // This return leaves from inside the try, so finally still rewinds the
                            // stream.
                            return FileCheckResult.commonRefuse();
                        }
                    }
                    zipIn.closeEntry();
                } else if (!zipEntry.isDirectory() && fileName.contains("xl/worksheets/sheet") && fileName.endsWith(".xml")) {
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String sheetFileContent;
                    while ((sheetFileContent = bufferedReader.readLine()) != null) {
                        if (sheetFileContent.contains("<f>HYPERLINK") || sheetFileContent.contains("<f ca=\"1\">IMPORTXML")) {
                            return FileCheckResult.commonRefuse();
                        }
                    }
                    zipIn.closeEntry();
                } else if (!zipEntry.isDirectory() && fileName.equals("xl/workbook.xml")) {
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String sheetFileContent;
                    while ((sheetFileContent = bufferedReader.readLine()) != null) {
                        if (sheetFileContent.contains("onerror=alert(")) {
                            return FileCheckResult.commonRefuse();
                        }
                    }
                    zipIn.closeEntry();
                }
                log.info("zipEntry end ----  ,next Entry");
                zipEntry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            log.error("checkExcelFile bufferedInputStream read excel error is ", e);
            return fileCheckResult;
        } finally {
            try {
                // 最后reset buffinputstream
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
        return fileCheckResult;
    }

    /**
     * Needs a mark already set by the caller. ZipInputStream finds no entry header at the start of
     * plain-text csv or binary xls content, so getNextEntry returns null and the result is true.
     * An IOException gives false, sending the stream to the zip walk, which then fails and passes.
     * The stream is rewound either way, and the zip stream is not closed because that would close
     * in.
     */
    public static boolean isCsvOrXls(BufferedInputStream in) {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(in);
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            return nextEntry == null;
        } catch (IOException e) {
            log.warn("checkExcelFile bufferedInputStream isCsvOrXls error is ", e);
            return false;
        } finally {
            try {
                // 最后reset buffinputstream
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
    }

    /**
     * csv和xls文件按5M分块读取并扫描恶意公式
     */
    private static FileCheckResult checkCsvAndXlsFile(BufferedInputStream in, String fileExt) {
        try {
            // csv 5 * 1024 * 1024
            int byteCount = 5242880;
            int len = 0;
            byte[] bufArr = new byte[byteCount];

            int readByte;
            while ((readByte = in.read()) != -1) {
                bufArr[len] = (byte)readByte;
                len++;
                if (len == byteCount) {
                    String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
                    if (checkCsvAndXlsFormula(fileExt, content)) {
                        return FileCheckResult.commonRefuse();
                    } else {
                        bufArr = new byte[byteCount];
                        len = 0;
                    }
                }
            }
            String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
            if (checkCsvAndXlsFormula(fileExt, content)) {
                return FileCheckResult.commonRefuse();
            }
        } catch (Exception e) {
            log.warn("checkExcelFile checkCsvFile error is ", e);
            return FileCheckResult.pass();
        } finally {
            try {
                // 最后reset buffinputstream
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * For xls, any keyword anywhere in the decoded chunk refuses it. For csv, a keyword hit in the
     * chunk triggers a per-cell test: the cell, once trimmed, must start with + - = @ or < and
     * itself contain a keyword. Any other extension, such as non-zip content named .xlsx, returns
     * false.
     */
    private static boolean checkCsvAndXlsFormula(String fileExt, String content) {
        for (String csvFormula : getCsvFormulaList()) {
            if ("xls".equals(fileExt) && contentContainFormulaKeyForXls(content)) {
                log.info("checkExcelFile .xls file contains csvFormula : " + csvFormula);
                return true;
            }
            if ("csv".equals(fileExt)) {
                if (contentContainFormulaKeyForCsv(content)) {
                    String[] cellValues;
                    // Cells are split on every comma, CR and LF, so "a,=CMD|x" gives cells "a" and
                    // "=CMD|x"; the second starts with "=" and contains CMD, so it is refused. A
                    // cell "cmd notes" has the keyword but no leading sign and passes.
                    if (content.contains(",") || content.contains("\n") || content.contains("\r")) {
                        cellValues = content.split("[,\r\n]");
                    } else {
                        cellValues = new String[] {content};
                    }
                    for (int i = 0; i < cellValues.length; i++) {
                        String cellValue = cellValues[i];
                        // Stripping and trimming first means "  \t=cmd..." still starts with "="
                        // when tested.
                        cellValue = NotPrintCharPattern.matcher(cellValue).replaceAll("").trim();
                        // 过滤掉缩进和创建而行造成鉴别不出
                        boolean startWithFormulaTag = cellValue.startsWith("+") || cellValue.startsWith("-") || cellValue.startsWith("=")
                            || cellValue.startsWith("@") || cellValue.startsWith("<");
                        if (startWithFormulaTag && contentContainFormulaKeyForCsv(cellValue)) {
                            log.info("checkExcelFile .csv file contains csvFormula : " + cellValue);
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 补充提升excel效果检查
     */
    private static boolean contentContainFormulaKeyForXls(String content) {
        // Case-sensitive, unlike the csv check, because these bytes are tested as decoded binary
        // content.
        return content.contains("cmd") || content.contains("_PID_HLINKS") || content.contains("IMPORTXML") || content.contains("onerror=alert(");
    }

    /**
     * 补充提升excel效果检查
     */
    private static boolean contentContainFormulaKeyForCsv(String content) {
        // onerror=alert( is tested on the original text, because the upper-cased copy could never
        // contain that lowercase literal.
        String contentUpperCase = content.toUpperCase();
        return contentUpperCase.contains("CMD") || contentUpperCase.contains("HYPERLINK") || contentUpperCase.contains("IMPORTXML")
            || content.contains("onerror=alert(");
    }

    /**
     * 一直允许传参，初始化为list就是上面初始化代码
     */
    private static List<String> getCsvFormulaList() {
        // 运维可配，按当前租户的配置加在初始化的公式之后
        List<String> formulaList = new ArrayList<>(csvFormulaList);
        // The tenant property is split on commas and appended; a value with no comma at all is not
        // added.
        String csvFormulaString =
            SystemPropertyUtils.getProptyByTenant("csv.formula.list", RequestContext.get().getTenantId());
        if (csvFormulaString != null && csvFormulaString.contains(",")) {
            String[] csvFormulaArray = csvFormulaString.split(",");
            formulaList.addAll(Arrays.asList(csvFormulaArray));
        }
        return formulaList;
    }

    /**
     * 进行递归解压检查
     */
    private static FileCheckResult checkZipFile(BufferedInputStream[] in, String zipFileName) {
        FileCheckResult checkResult;
        // 获取zipsecurity
        IParameterReaderService paramReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam = paramReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
        Boolean checkZip = securityParam.size() == 0
            ? SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.zip", true)
            : Boolean.parseBoolean(String.valueOf(securityParam.get("compresssecurity")));
        if (!checkZip) {
            return FileCheckResult.pass();
        }
        // 进行递归解压检查
        ZipFile zipFile = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "zip");
            // The copy drains in[0] to its end, which is why the next line replaces it with a
            // stream over the temp file.
            FileUtils.copyInputStreamToFile(in[0], tempFile);
            // 用临时文件重新生成供后续读取的输入流
            in[0] = new BufferedInputStream(new FileInputStream(tempFile));
            zipFile = new ZipFile(tempFile);
            checkResult = checkZipSubFiles(zipFile, zipFileName);
            if (!checkResult.isCheckReuslt()) {
                return checkResult;
            }
        } catch (IOException e) {
            log.error("checkZipFile bufferedInputStream error is ", e);
            return FileCheckResult.pass();
        } finally {
            ZipFile.closeQuietly(zipFile);
            if (tempFile != null) {
                if (!tempFile.delete()) {
                    log.error("delete error");
                }
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * Walks every non-directory entry. It refuses zero-byte entries and any running total whose
     * original-to-compressed ratio exceeds 100. Each entry's name and content type is checked with
     * isForbidUpload, and nested zip or rar entries recurse through checkZipFile. Entries of
     * Integer.MAX_VALUE bytes or more are skipped after the ratio test.
     */
    private static FileCheckResult checkZipSubFiles(ZipFile zipFile, String zipFileName) throws IOException {
        long originalSize = 0L;
        long compressedSize = 0L;
        boolean ratioTooHigh;
        Enumeration<?> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            org.apache.tools.zip.ZipEntry zipEntry = (org.apache.tools.zip.ZipEntry)entries.nextElement();
            String zipSubFileName = zipEntry.getName();
            if (!zipEntry.isDirectory()) {
                long zipEntrySize = zipEntry.getSize();
                // 0字节的子文件直接拒绝
                if (zipEntrySize == 0L) {
                    return FileCheckResult.zipEmptyFileRefuse(zipSubFileName);
                }
                originalSize += zipEntrySize;
                compressedSize += zipEntry.getCompressedSize();
                // 压缩后超过100倍判为zip炸弹
                ratioTooHigh = originalSize / compressedSize > 100;
                if (ratioTooHigh) {
                    log.info("checkZipFile find zipboom : file originalSize is " + originalSize + " , compressedSize is "
                        + compressedSize);
                    return FileCheckResult.commonRefuse();
                }
                InputStream zipSubFileInputStream = zipFile.getInputStream(zipEntry);
                // InputStream to bufIn
                if (zipEntrySize >= Integer.MAX_VALUE) {
                    zipSubFileInputStream.close();
                    continue;
                }
                // The buffer is sized to the whole entry plus one byte so it can hold the complete
                // content; the size check above keeps the int from overflowing.
                int bufferSize = Integer.parseInt(String.valueOf(zipEntrySize)) + 1;
                BufferedInputStream bufferedZipSubFileInputStream =
                    new BufferedInputStream(zipSubFileInputStream, bufferSize);
                // A null control list and zipSubFile = true mean only the forbidden list applies
                // to entries.
                FileCheckResult fileCheckResult = FileChecker.isForbidUpload(bufferedZipSubFileInputStream, null,
                    zipSubFileName, true);
                if (!fileCheckResult.isCheckReuslt()) {
                    // The refusal names the outer archive and the name that the failed check
                    // reports.
                    return FileCheckResult.zipSubFileRefuse(zipFileName, fileCheckResult.getRealFileName());
                } else {
                    String fileExt = zipSubFileName.substring(zipSubFileName.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
                    if (zipFileTypeList.contains(fileExt)) {
                        BufferedInputStream[] subFileInputStreams = new BufferedInputStream[] {bufferedZipSubFileInputStream};
                        // The outermost archive name is passed down, so a refusal deep in nested
                        // archives still names the uploaded file.
                        fileCheckResult = checkZipFile(subFileInputStreams, zipFileName);
                        subFileInputStreams[0].close();
                        if (!fileCheckResult.isCheckReuslt()) {
                            return fileCheckResult;
                        }
                    }
                }
                zipSubFileInputStream.close();
                bufferedZipSubFileInputStream.close();
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * First checks the declared name's extension against the attachment settings. If the name has
     * an extension, FileTypeUtil.getFileRealName derives a name from the content; ERROR_FILE means
     * content and name disagree and is refused. Otherwise the derived name is checked again. An
     * IOException from the detection passes.
     */
    public static FileCheckResult isForbidUpload(BufferedInputStream buffInputStream, List<String> controlWhiteTypeList,
        String fileName, boolean zipSubFile) {
        FileCheckResult fileCheckResult = isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);

        if (!fileCheckResult.isCheckReuslt()) {
            return fileCheckResult;
        }
        // Names without an extension skip content detection: "README" splits into one part, and so
        // does "a." because split drops trailing empty strings.
        String[] splits = fileName.trim().split("\\.");
        if (splits.length < 2) {
            return FileCheckResult.pass();
        }
        // 比对文件名和实际文件的扩展名是否一致
        try {
            fileName = FileTypeUtil.getFileRealName(fileName, buffInputStream);
        } catch (IOException e) {
            log.error("FileTypeUtil.getFileRealName error : " + e);
            return FileCheckResult.pass();
        }
        // 文件名和实际文件的扩展名不一致时拒绝
        if (FileTypeUtil.ERROR_FILE.equals(fileName)) {
            return FileCheckResult.refuse(ResManager.loadKDString("禁止上传非法文件。", "AttachmentAction_18", "bos-webactions", new Object[0]));
        }
        return isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);
    }

    /**
     * Reads the forbidden and white type lists from the attachment settings; a non-Map setting
     * leaves both empty and allows everything. A forbidden extension (case-insensitive) is
     * refused. Otherwise an empty white list allows it, and a non-empty one must contain it.
     */
    private static FileCheckResult isForbidUpload(List<String> controlWhiteTypeList, String fileName, boolean zipSubFile) {
        List<String> forbiddenFileTypeList = new ArrayList<>();
        List<String> whiteTypeList = new ArrayList<>();

        Object setting =
            DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttSetting", new Object[0]);
        if (setting instanceof Map) {
            forbiddenFileTypeList = (List)((Map)setting).get("forbidfiletype");
            whiteTypeList = ((Map)setting).get("whitelist") != null ? (List)((Map)setting).get("whitelist") : new ArrayList<>();
        }
        if (CollectionUtils.isNotEmpty(controlWhiteTypeList)) {
            // 取和原始白名单的交集
            whiteTypeList.retainAll(controlWhiteTypeList);
            // 交集为空时使用传入的白名单
            if (whiteTypeList.isEmpty()) {
                whiteTypeList = controlWhiteTypeList;
            }
        }

        // 压缩包子文件禁止名单外的都允许上传
        if (zipSubFile) {
            // Archive entries ignore every white list, so only the forbidden list can refuse them.
            whiteTypeList = new ArrayList<>();
        }

        String[] splits = fileName.trim().split("\\.");
        if (splits.length < 2) {
            return FileCheckResult.pass();
        }

        // The last dot-separated part, e.g. "archive.tar.gz" gives "gz".
        String fileType = splits[splits.length - 1];
        long occurCounts = forbiddenFileTypeList.stream().filter(s -> s.equalsIgnoreCase(fileType)).count();
        boolean enableUpload = false;
        if (occurCounts == 0) {
            if (whiteTypeList.isEmpty()) {
                enableUpload = true;
            } else {
                enableUpload = whiteTypeList.stream().filter(s -> s.equalsIgnoreCase(fileType)).count() > 0;
            }
        }

        if (!enableUpload) {
            return FileCheckResult.forbidTypeRefuse(fileName);
        }
        return FileCheckResult.pass();
    }

    /**
     * Acts only when the tenant flag check.file.picture is true and the extension is bmp, jpg, png
     * or jpeg. The stream is put under RESULT in a status map that WatermarkService.addWatermark
     * works on, and whatever stream the map holds afterwards is returned. A service exception is
     * logged and swallowed, so the caller gets the map's stream as it stands.
     */
    public static InputStream addSecurityWaterMark(String fileName, InputStream inputStream) throws IOException {
        // available() is only an estimate of readable bytes and is logged for diagnosis; it does
        // not consume the stream.
        log.info("before cache.saveAsUrl InputStream.available() " + inputStream.available());
        Boolean checkPic =
            SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.picture", false);
        if (!checkPic) {
            return inputStream;
        }
        if (!fileName.contains(".")) {
            return inputStream;
        }
        // 图片type限制
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        //  只允许水印bmp jpg png jpeg
        if (!supportPicTypeList.contains(fileExt)) {
            return inputStream;
        }
        WatermarkService watermarkService = new WatermarkService();

        WatermarkParameter.Builder builder = new WatermarkParameter.Builder(1, "安全水印");
        WatermarkParameter watermarkParameter =
            builder.setColor(Color.BLACK).setAlpha(0).setSize(12).setRotation(0).setPosition("").build();
        Map<String, Object> result = new HashMap<>(16);
        // Status is preset to success so the service treats the map as a ready input carrying the
        // stream under RESULT.
        result.put(PreviewParams.STATUS.getEnumName(),
            PreviewParams.SUCCESS.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), inputStream);
        try {
            watermarkService.addWatermark(result, fileName, watermarkParameter);
        } catch (Exception e) {
            log.error(e);
        }
        return (InputStream)result.get(PreviewParams.RESULT.getEnumName());
    }

}
