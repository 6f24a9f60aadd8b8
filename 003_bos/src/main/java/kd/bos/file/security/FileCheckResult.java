/*
 * Holds the outcome of a file security check: a pass flag, an error message and, for forbidden
 * types, the real file name. Static factories build each outcome. The common and zip refusals load
 * a localized template from the bos-attachment bundle and fill it with String.format. Setters let
 * callers change a result after it is built.
 */
package kd.bos.file.security;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件安全校验结果
 */
public class FileCheckResult {
    private boolean checkReuslt; // 标记校验结果是否通过
    private String errorMsg;
    private String realFileName; // 文件为禁止类型时携带的真实文件名

    /**
     * Leaves realFileName null, while pass, refuse and forbidTypeRefuse set it to an empty string.
     */
    public FileCheckResult(boolean checkReuslt, String errorMsg) {
        this.checkReuslt = checkReuslt;
        this.errorMsg = errorMsg;
    }
    
    public FileCheckResult(boolean checkReuslt, String errorMsg, String realFileName) {
        this.checkReuslt = checkReuslt;
        this.errorMsg = errorMsg;
        this.realFileName = realFileName;
    }

    public static FileCheckResult pass() {
        return new FileCheckResult(true, "", "");
    }

    public static FileCheckResult refuse(String errMsg) {
        return new FileCheckResult(false, errMsg, "");
    }

    public static FileCheckResult forbidTypeRefuse(String realFileName) {
        // Carries an empty message; the refusal is described only by the file name.
        return new FileCheckResult(false, "", realFileName);
    }
    public static FileCheckResult commonRefuse() {
        String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。",
            "FileChecker_0", "bos-attachment");
        return new FileCheckResult(false, errMsg);
    }
    public static FileCheckResult zipEmptyFileRefuse(String zipSubFileName) {
        String errMsg = ResManager.loadKDString("%s文件内容为空，不允许上传。", "FileChecker_5",
            "bos-attachment");
        // Fills the template's single %s with the entry name, so "x.txt" leads the message.
        errMsg = String.format(errMsg, zipSubFileName);
        return new FileCheckResult(false, errMsg);
    }

    public static FileCheckResult zipSubFileRefuse(String zipFileName, String forbidFileName) {
        String errMsg = ResManager.loadKDString(
            "%1$s压缩包内包含%2$s文件在系统配置黑名单范围内，不支持上传。", "FileChecker_3",
            "bos-attachment");
        
        // Positional %1$s and %2$s let a translated template reorder the names; "a.zip" and
        // "b.exe" fill them in that order.
        errMsg = String.format(errMsg, zipFileName, forbidFileName);
        return new FileCheckResult(false, errMsg);
    }

    public boolean isCheckReuslt() {
        return checkReuslt;
    }

    public void setCheckReuslt(boolean checkReuslt) {
        this.checkReuslt = checkReuslt;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRealFileName() {
        return realFileName;
    }

    public void setRealFileName(String realFileName) {
        this.realFileName = realFileName;
    }
}
