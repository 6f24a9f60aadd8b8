/*
 * Static helpers for picture resources: a character check and a folder check on a resource path, a
 * test of whether the current ISV counts as the platform vendor, and the dotted category key for a
 * picture dialog, built from the picture type and the form's custom parameters.
 */
package kd.bos.designer.property.picture.common;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;

public class PictureResourceKit
{
    private final static String IMAGE = "image";
    /**
     * Allows only word characters, whitespace, hyphens and slashes; with the trailing star an
     * empty string also matches.
     */
    private static String ALLOW_SAVE_REGEX = "[\\w\\s\\-\\/]*";
    
    public static boolean checkPathValidity(String path)
    {
        if (!path.matches(ALLOW_SAVE_REGEX))
        {
            return false;
        }
        return true;
    }
    
    public static boolean checkPathCategoryValidity(String path)
    {
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        // After a slash is prepended, split[0] is empty and split[1] is the first folder, e.g.
        // "kingdee/app/images/a.png" gives ["", "kingdee", "app", "images", "a.png"].
        String[] split = path.split("/");
        String firstLevel = split[1];
        if (!"images".equals(firstLevel) && !"icons".equals(firstLevel) && !"kingdee".equals(firstLevel))
        {
            return false;
        }
        // Checked before split[3] is read so a short kingdee path returns false rather than going
        // out of bounds.
        if ("kingdee".equals(firstLevel) && split.length < 4)
        {
            return false;
        }
        if ("kingdee".equals(firstLevel) && !"images".equals(split[3]))
        {
            return false;
        }
        return true;
    }
    
    public static boolean isKingdeeIsv()
    {
        // A blank ISV id is treated as "kingdee", so an unset ISV counts as the vendor.
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv))
        {
            currentIsv = "kingdee";
        }
        if ("kingdee".equalsIgnoreCase(currentIsv))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns "images" or "icons" plus ".mobile" or ".pc", e.g. type "image" with modelType
     * "MobileFormModel" gives "images.mobile"; any type other than "image" gives "icons".
     */
    public static String getLongNumber(IFormView view, String type)
    {
        Object modelType = view.getFormShowParameter().getCustomParams().get("modelType");
        Object isPc = view.getFormShowParameter().getCustomParams().get("isPC");
        StringBuilder sb = new StringBuilder();
        if (IMAGE.equals(type))
        {
            sb.append("images");
        }
        else
        {
            sb.append("icons");
        }
        sb.append(".");
        if ("MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType)
            || "MobUserGuideFormModel".equals(modelType))
        {
            sb.append("mobile");
        }
        else
        {
            // 考虑兼容避免都不传的情况按照pc来处理
            if (isPc != null && !((boolean)isPc))
            {
                sb.append("mobile");
            }
            else
            {
                sb.append("pc");
            }
        }
        return sb.toString();
    }
}
