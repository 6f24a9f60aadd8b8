/*
 * Sample watermark plugin that builds a watermark from the current user's name, the last four
 * digits of their phone and a fixed line of text. It picks a style type and a colour at random and
 * hands the result back through the event args.
 */
package kd.bos.form.testplugin;

import java.security.SecureRandom;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WaterMarkerCustomPluginTest extends AbstractFormPlugin implements IWaterMarkPlugin{
	
	/**
	 * HEX colour strings; one is chosen at random for each call.
	 */
	private String[] colorArray = {"#333", "#D0010A", "#F09913", "#FDF31C", "#149117", "#1998F1"};
	
	/**
	 * These match the TYPE_ values in WaterMarkCache, from invisible ("0") to picture left and
	 * text right ("4").
	 */
	private String[] typeArray = {"0", "1", "2", "3", "4"};
	
	@Override
	public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
		WaterMark waterMark = new WaterMark();
		// 需要动态显示的内容，在此进行填充。
		long userId = RequestContext.get().getCurrUserId();
		// If the user id is zero or less, an empty WaterMark is still set on the event.
		if(userId>0) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
			String name = dynamicObject.getString("name");
			String phone = dynamicObject.getString("phone");
			// A phone such as 13812345678 becomes 5678; numbers shorter than four characters are
			// kept whole.
			if(StringUtils.isNotBlank(phone) && phone.length() >= 4) {
				phone = phone.substring(phone.length() - 4);
			}
			waterMark.setText(name+"\n" + phone+"\n君不见黄河之水天上来");
			waterMark.setFontSize("12px");
			waterMark.setTextType("1");
			// 随机显示不同的水印样式。
			waterMark.setType(typeArray[new SecureRandom().nextInt(typeArray.length)]);
			waterMark.setGlobalAlpha(50);
			waterMark.setPicture("/images/pc/other/orange.png");
			// 随机字体颜色，支持HEX输入。
			waterMark.setColor(colorArray[new SecureRandom().nextInt(colorArray.length)]);
			// 显示下载水印。
			waterMark.setAddDownloadWatermark(true);
		}
		e.setWaterMark(waterMark);
	}

}
