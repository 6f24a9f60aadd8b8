/*
 * Lists picture resources limited by the current ISV and exports selected ones as a preset SQL
 * script. setFilter restricts and orders the rows. The toolbar either opens the batch import form,
 * whose close refreshes the list, or builds a script from the selected rows. The script begins
 * with a comment header. For an ISV other than the one tested literally, category statements
 * follow, then one delete-and-insert block per resource. It is then offered for download through a
 * temporary file URL.
 */
package kd.bos.designer.property.picture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PictureResourceListPlugin extends AbstractListPlugin implements ItemClickListener {

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	private static final String STATEMENT_END = ";\r\n";

	private static final String VALUES = " VALUES ";

	/**
	 * 非金蝶方仅可见本方isv的资源，金蝶方可见本方及空isv的资源
	 *
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// 当前isv
		String currentIsv = ISVService.getISVInfo().getId();
		if (!StringUtils.isEmpty(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {// 非金蝶方
			e.addCustomQFilter(new QFilter("isv", "=", currentIsv));
			// 创建时间倒序
			e.setOrderBy("fcreatedate desc");
		} else {

			// When the current ISV id is empty, both sides of the or test isv = "", so only rows
			// without an ISV are listed.
			e.addCustomQFilter(new QFilter("isv", "=", currentIsv).or("isv", "=", ""));

			// 创建时间倒序
			e.setOrderBy("fcreatedate desc");
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("barbatchimport".equals(evt.getItemKey())) {
			// 打开图片资源批量导入
			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCloseCallBack(new CloseCallBack(this, "batchinput"));
			param.setFormId("ide_importresource");
			getView().showForm(param);
		} else if ("bargensql".equals(evt.getItemKey())) {
			// 生成预置脚本
			BillList billList = this.getView().getControl("billlistap");
			// Nothing is exported without a selection; the user only gets a tip.
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
						"PictureResourceListPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]), 3000);
				return;
			}
			Object[] pkids = selectedRows.getPrimaryKeyValues();
			// Loads the full records for the selected primary keys; genResSql reads categoryid and
			// the stored columns from them.
			Map<Object,DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkids, "ide_pictureresediter");

			StringBuilder sb = new StringBuilder();
			sb.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
			sb.append(ResManager.loadKDString("本脚本为预插脚本，可放入安装部署包内部署到正式环境。\r\n",
					"PictureResourceListPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
			sb.append("********************************************************************* \r\n ");
			sb.append("*/ \r\n ");

			// 导出资源大类以及它的国际化信息 分为两部分,第一部分图标大类, 第二部分是资源图片信息
			String currentIsv = ISVService.getISVInfo().getId();
			// Only an ISV other than the literal one exports categories, and only those whose
			// number equals the ISV id. Their statements precede every resource statement in the
			// script.
			if (!StringUtils.isEmpty(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {// 非金蝶方
				QFilter filter = new QFilter("number", "=", currentIsv);
				DynamicObjectCollection categoryObjs = QueryServiceHelper.query("bos_resourcecategory",
						"id, name, number, enable, status, level, isleaf, parent, longnumber, modifytime, createtime,creator", new QFilter[] { filter });
				for (DynamicObject dynObj : categoryObjs) {
					String categoryString = genResCategorySql(dynObj);
					sb.append(categoryString);
				}
			}
			// 生成脚本
			for (DynamicObject obj : objs.values()) {
				String resourceSql = genResSql(obj);
				// genResSql returns "" for a resource without a category, and that resource is
				// left out of the script.
				if (StringUtils.isNotEmpty(resourceSql)) {
					sb.append(resourceSql);
				}
			}
			// getBytes uses the JVM default charset, so non-ASCII names are encoded in it.
			this.exportSql(sb.toString().getBytes());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the batch import form is opened with this action id; refreshing shows the imported
		// rows.
		if ("batchinput".equals(e.getActionId())) {
			((IListView) this.getView()).refresh();
		}
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(Object value) {
		// Doubling each quote keeps the value inside one SQL literal: it's becomes 'it''s'.
		// String.valueOf writes a null value as the text null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Emits, for one category, a delete by longnumber and an insert of the main row, then a delete
	 * by id and an insert of one zh_CN name row. Deleting first lets the script be run more than
	 * once, replacing the rows each time.
	 */
	private String genResCategorySql(DynamicObject obj) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM t_bas_resourcecategory WHERE flongnumber = ");
		sb.append("'").append(escapeSql(obj.getString("longnumber"))).append("'");
		sb.append(STATEMENT_END);
		sb.append(
				"INSERT INTO t_bas_resourcecategory(FID,FISLEAF,FLEVEL,FPARENTID,FLONGNUMBER,FNUMBER,fcreatetime,fmodifytime,fenable,fstatus, fcreatorid)");
		sb.append(VALUES);
		sb.append(" (");
		// The id is written bare as a number, while text columns are quoted and escaped.
		sb.append(obj.get("id")).append(" , "); // fid
		// fisleaf is always written as 0, and fstatus below always as 'C', whatever the stored
		// values are.
		sb.append("0").append(" , "); // fisleaf
		sb.append("'").append(escapeSql(obj.getString("level"))).append("'").append(" , "); // flevel
		sb.append("'").append(escapeSql(obj.get("parent"))).append("'").append(" , "); // fparentid
		sb.append("'").append(escapeSql(obj.getString("longnumber"))).append("'").append(" , "); // flongnumber
		sb.append("'").append(escapeSql(obj.getString("number"))).append("'").append(" , "); // fnumber

		// fcreatetime 空处理
		Date createtime  = obj.getDate("createtime") == null ? new Date() : obj.getDate("createtime");
		sb.append("{ts");
		sb.append("'").append(df.format(createtime)).append("'"); // fcreatetime
		sb.append("} , ");

		// fmodifytime 空处理
		Date modifyTime = obj.getDate("modifytime") == null ? new Date() : obj.getDate("modifytime");
		sb.append("{ts");
		sb.append("'").append(df.format(modifyTime)).append("'"); // fmodifytime
		sb.append("} , ");

		sb.append("'").append(escapeSql(obj.get("enable"))).append("'").append(" , "); // fenable

		sb.append("'C'").append(" , "); // fstatus
		sb.append("'").append(escapeSql(obj.get("creator"))).append("'");// fcreatorid
		sb.append(" );");
		sb.append("\r\n");
		// 大类国际化
		sb.append("DELETE FROM t_bas_resourcecategory_l WHERE fid =");
		sb.append(obj.get("id"));
		sb.append(STATEMENT_END);
		sb.append("INSERT INTO t_bas_resourcecategory_l (FPKID, FID, FLOCALEID, FNAME, FFULLNAME)");
		sb.append(VALUES);
		sb.append(" (");
		// A new string id is generated on each export for the locale row key, so two runs give the
		// same category different FPKID values.
		sb.append("'").append(DBServiceHelper.genStringId()).append("'").append(","); // FPKID
		sb.append(obj.get("id")).append(","); // fid
		sb.append("'zh_CN'").append(","); // FLOCALEID
		sb.append("'").append(escapeSql(obj.get("name"))).append("'").append(" , "); // FNAME
		sb.append("'").append(escapeSql(obj.get("name"))).append("'"); // FFULLNAME
		sb.append(" );");
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Emits the resource row and its zh_CN name row in the same delete-then-insert form. A
	 * resource without categoryid yields "".
	 */
	private String genResSql(DynamicObject obj) {

		if (obj.get("categoryid") == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		// The main row is deleted by URL, not by id, so any existing row with the same furl0 is
		// replaced; the locale row below is deleted by id.
		sb.append("DELETE FROM t_bas_pictureresource WHERE FURL0 =");
		sb.append("'").append(escapeSql(obj.getString("furl0"))).append("'");
		sb.append(STATEMENT_END);
		sb.append(
				"INSERT INTO t_bas_pictureresource (FID, FISV,FNUMBER,FURL0, FTYPE, FFORMAT, FPATH, FCREATEDATE, fcategoryid)");
		sb.append(VALUES);
		sb.append(" (");
		sb.append(obj.getPkValue()).append(" , ");// FID
		sb.append("'").append(escapeSql(obj.getString("isv"))).append("'").append(" , ");// fisv
		sb.append("'").append(escapeSql(obj.getString("fnumber"))).append("'").append(" , ");// fnumber
		sb.append("'").append(escapeSql(obj.getString("furl0"))).append("'").append(" , ");// FURL0
		sb.append("'").append(escapeSql(obj.getString("ftype"))).append("'").append(" , ");// FTYPE
		sb.append("'").append(escapeSql(obj.getString("fformat"))).append("'").append(" , ");// FFORMAT
		sb.append("'").append(escapeSql(obj.getString("fpath"))).append("'").append(" , ");// FPATH
		sb.append("{ts");
		// As in the category export, an empty fcreatedate takes the current time.
		Date createDate = obj.getDate("fcreatedate") == null ? new Date() : obj.getDate("fcreatedate");
		sb.append("'").append(df.format(createDate)).append("'"); // FCREATEDATE
		sb.append("} , ");

		// categoryid holds the referenced category object, so its primary key is written as the
		// numeric foreign key.
		sb.append(((DynamicObject) obj.get("categoryid")).getPkValue());// fcategoryid
		sb.append(" );");
		sb.append("\r\n");

		// 国际化
		sb.append("DELETE FROM t_bas_pictureresource_l WHERE fid =");
		sb.append(obj.getPkValue());
		sb.append(STATEMENT_END);
		sb.append("INSERT INTO t_bas_pictureresource_l (FPKID, FID, FLOCALEID, FDESCRIPTION, FNAME)");
		sb.append(VALUES);
		sb.append(" (");
		sb.append("'").append(DBServiceHelper.genStringId()).append("'").append(","); // FPKID
		sb.append(obj.getPkValue()).append(","); // fid
		sb.append("'zh_CN'").append(","); // FLOCALEID
		// The localized name fills both FDESCRIPTION and FNAME.
		sb.append("'").append(escapeSql(obj.getLocaleString("fname"))).append("'").append(" , "); // FDESCRIPTION
		sb.append("'").append(escapeSql(obj.getLocaleString("fname"))).append("'"); // FNAME
		sb.append(" );");
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * 导出为sql文件
	 */
	private void exportSql(byte[] sql) {
		// The script is stored in the temporary file cache under a fixed file name, and the
		// returned URL is opened so the browser downloads it.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_X.X.X_bos_image.sql", sql, 5000);
		this.getView().openUrl(url);
		this.getView().showSuccessNotification(ResManager.loadKDString("导出成功，默认导出路径为C:\\Users\\用户名\\Downloads。",
				"PictureResourceListPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]), 5000);
	}

	/**
	 * Deletes a single file, or a directory tree depth first: plain files are deleted at once,
	 * subdirectories recurse, and the directory itself is removed last. The boolean results of
	 * delete are not checked.
	 */
	public static void deleteKd(File file) {
		if (!file.isDirectory()) {
			// 如果是文件直接删除
			file.delete();
		} else if (file.isDirectory()) { // 如果是目录
			File[] fileList = file.listFiles(); // 声明目录下所有的文件 files[];
			for (int i = 0; i < fileList.length; i++) { // 遍历目录下所有的文件
				File delfile = fileList[i];
				if (!delfile.isDirectory()) { // 如果是文件
					delfile.delete();
				} else if (delfile.isDirectory()) { // 如果是目录
					deleteKd(fileList[i]); // 递规的方式删除文件夹
				}
			}
			file.delete(); // 删除目录本身
		}
	}

}
