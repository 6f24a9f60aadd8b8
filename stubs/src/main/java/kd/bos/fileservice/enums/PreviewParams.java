// Stand-in for the platform's file service: the keys and values of a preview result.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"), RESULT("result"), SUCCESS("success"), ERROR("error"), DESCRIPTION("description"),
    CHARSET("charset"), BAD_EXT("badExt"), SPREADJS_SUCCESS("spreadJsSuccess"), XLSX_SUCCESS("xlsxSuccess"),
    PDF_SUCCESS("pdfSuccess"), NOT_NEED_CHANGE("notNeedChange"), URL("url"),
    // charsets answered for a text preview (labels that browsers know)
    UNICODE("unicode"), UNICODE_BIG_ENDIAN("unicodeFFFE"), ANSI("gbk"), UTF_8("UTF-8");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
