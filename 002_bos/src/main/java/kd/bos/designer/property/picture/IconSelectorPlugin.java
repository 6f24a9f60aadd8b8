/*
 * Lets the user pick an icon for a property of the opening form and hands the icon's
 * domain-relative URL back to that form. The category listbox is filled from resource categories
 * under "icons.pc" or "icons.mobile". The chosen category id is kept in the page cache, so listbox
 * clicks, searches and the editor's close callback all reload the same grid through
 * showPictureGrid. The grid holds absolute URLs, and returnData strips them back to relative paths
 * before returning itemId, metaType, propertyName and value to the parent and closing.
 * afterCreateNewData seeds the cache and loads the first category before any of the other paths
 * can run.
 */
package kd.bos.designer.property.picture;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public class IconSelectorPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener,
		ListboxClickListener, SearchEnterListener {

	private static final String ENTRYKEY = "entryentity";
	private static final String KEY_SEARCH = "btnsearch";
	/**
	 * Page cache key for the selected category id. It is written on create and on each listbox
	 * click, and read by search, the editor and closedCallBack.
	 */
	private static final String ICON_PAGE_CACHE_ITEM_ID = "icon_pageCacheitemId";
	private static final String FNAME = "fname";

	@Override
	public void initialize() {
		// Only these four keys are registered, so click receives events from these buttons; each
		// case in click matches the lower-cased key.
		addClickListeners("btnok", "btnedit", "btnreset", "btncancel");
		Listbox listbox = this.getView().getControl("listboxap");
		listbox.addListboxClickListener(this);
		Search search = this.getView().getControl(KEY_SEARCH);
		search.addEnterListener(this);
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		grid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// 初始化资源大类
		String level = "unit";
		String visible = "all";
		String deploystatus = "all";
		getPageCache().put("level", level);
		getPageCache().put("visible", visible);
		getPageCache().put("deploystatus", deploystatus);
		Listbox listbox = getControl("listboxap");
		List<ListboxItem> listboxItems = this.getCategoryNodes();
		listbox.addItems(listboxItems);
		// With no categories nothing is cached, so later reloads pass a null id, which
		// showPictureGrid treats as the whole icon root.
		if (listboxItems != null && listboxItems.size() > 0) {
			ListboxItem firstItem = listboxItems.get(0);
			String firstItemId = firstItem.getId();
			getPageCache().put(ICON_PAGE_CACHE_ITEM_ID, firstItemId);
			showPictureGrid(firstItemId, "");
		}
	}

	@Override
	public void click(EventObject evt) {
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		// The focus row is -1 when nothing is selected; btnok and btnedit check this.
		int rowIndex = grid.getEntryState().getFocusRow();
		Button btn = (Button) evt.getSource();
		switch (btn.getKey().toLowerCase()) {
		case "btnnew":
			this.showPictureEditor(null);
			break;
		case "btnedit":
			if (rowIndex > -1) {
				Object id = this.getModel().getValue("id", rowIndex);
				this.showPictureEditor(id);
			}
			break;
		case "btnok":
			if (rowIndex > -1) {
				// url0 holds the absolute URL built in showPictureGrid; returnData turns it back
				// into a path relative to the domain root.
				Object newValue = this.getModel().getValue("url0", rowIndex);
				this.returnData(newValue);
			} else {

				// 关闭图标选择器
				getView().close();
			}
			break;
		case "btnreset":
			// A blank value skips the URL trimming, so the parent receives value "" for the
			// property.
			this.returnData("");
			break;
		case "btncancel":

			// 关闭图标选择器
			getView().close();
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A close without return data leaves the grid as it is. Otherwise the grid reloads the
		// cached category with no search text, which drops any earlier search filter.
		if (e.getReturnData() == null) {
			return;
		}
		String itemId = getPageCache().get(ICON_PAGE_CACHE_ITEM_ID);
		showPictureGrid(itemId, "");
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		AbstractGrid grid = this.getView().getControl(ENTRYKEY);
		// Uses the grid's focused row, not the event's row; a blank url0 shows no preview.
		int rowIndex = grid.getEntryState().getFocusRow();
		Object url = this.getModel().getValue("url0", rowIndex);
		if (StringUtils.isNotBlank(url)) {
			String[] urls = { (String) url };
			this.getView().showPictureView(urls, 1);
		}
	}

	/**
	 * Opens the picture editor modally with the current category and a "from" marker. An empty id
	 * opens a new record under action id "add"; any other id opens that record in view status
	 * under action id "view". Both close into closedCallBack.
	 */
	private void showPictureEditor(Object id) {
		// 打开图片资源编辑器
		String categoryId = getPageCache().get(ICON_PAGE_CACHE_ITEM_ID);
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("id", id);
		parameter.setCustomParam("categoryid", categoryId);
		// selector代表从图标选择器打开图片编辑页
		parameter.setCustomParam("from", "selector");
		parameter.setFormId("ide_pictureresediter");
		String type = "view";
		if (ObjectUtils.isEmpty(id)) {
			parameter.setStatus(OperationStatus.ADDNEW);
			type = "add";
		} else {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.setPkId(id);
		}
		parameter.setCloseCallBack(new CloseCallBack(this, type));
		getView().showForm(parameter);
	}

	private void returnData(Object value) {
		String newValue = "";
		if (StringUtils.isNotBlank(value)) {
			if (value.toString().contains("?")) {
				String[] arrValue = value.toString().split("\\?");
				if (arrValue.length > 1) {
					newValue = arrValue[0];
				}
			} else {
				newValue = value.toString();
			}
			String rootUrl = UrlService.getDomainContextUrl();
			// Trimming a trailing slash from the root keeps the leading slash on the returned
			// path.
			if (rootUrl.endsWith("/")) {
				rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
			}
			newValue = StringUtils.substringAfter(newValue, rootUrl);
		}
		Map<String, Object> para = new HashMap<>(16);
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put("value", newValue);
		this.getView().returnDataToParent(para);
		this.getView().close();
	}

	/**
	 * Rebuilds the grid for one category and an optional comma-separated search text. Existing
	 * rows are always cleared first, so an empty result leaves an empty grid.
	 */
	private void showPictureGrid(String categoryId, String searchtxt) {
		IDataModel model = this.getModel();
		model.beginInit();
		model.deleteEntryData(ENTRYKEY);
		model.getDataEntity(true);
		model.endInit();
		List<QFilter> filters = new ArrayList<>();

		QFilter pathFilter;
		// A null or "root" id matches every picture under the root path: for icons.pc, fpath
		// values starting with /icons/pc/.
		if (categoryId == null || StringUtils.equals(categoryId, "root")) {
			String rootNumber = getLongNumber();
			String path = "/" + rootNumber.replace(".", "/") + "/";
			pathFilter = new QFilter("fpath", "like", path + "%");
		} else {
			// Any category id other than "root" must parse as a long, so a non-numeric cached id
			// throws NumberFormatException here; a null one, left when there are no categories,
			// takes the root path above.
			pathFilter = new QFilter("categoryid", "=", Long.parseLong(categoryId));
		}

		filters.add(pathFilter);

		// 若有标题或标签
		if (StringUtils.isNotBlank(searchtxt) && searchtxt.split(",").length > 0) {
			if (searchtxt.contains(",")) {// 说明是多关键字搜索
				List<QFilter> searchFilters = new ArrayList<>(10);
				String[] arrSearchTxt = searchtxt.split(",");
				for (int i = 0; i < arrSearchTxt.length; i++) {
					QFilter nameFilter = new QFilter(FNAME, "like", "%" + arrSearchTxt[i] + "%");
					QFilter tagFilter = new QFilter("ftag", "like", "%" + arrSearchTxt[i] + "%");
					searchFilters.add(nameFilter);
					searchFilters.add(tagFilter);
				}
				// split drops trailing empty strings; input made only of commas has no keywords and
				// does not reach here, so searchFilters is never empty.
				QFilter combinedFilter = searchFilters.get(0);
				for (int i = 1; i < searchFilters.size(); i++) {
					combinedFilter = combinedFilter.or(searchFilters.get(i));
				}
				filters.add(combinedFilter);
			} else {
				QFilter nameFilter = new QFilter(FNAME, "like", "%" + searchtxt + "%");
				QFilter tagFilter = new QFilter("ftag", "like", "%" + searchtxt + "%");
				filters.add(nameFilter.or(tagFilter));
			}
		}

		String orderBy = FNAME + " asc";

		Map<Object, DynamicObject> pics = BusinessDataServiceHelper.loadFromCache("ide_pictureresediter",
				"id, fname, furl0", filters.toArray(new QFilter[filters.size()]), orderBy);
		if (pics.size() > 0) {
			int i = 0;
			String rootUrl = UrlService.getDomainContextUrl();
			if (rootUrl.endsWith("/")) {
				rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
			}
			model.beginInit();
			// Rows are created in one batch of pics.size() and filled by position: row i takes the
			// i-th value the map iterates.
			model.batchCreateNewEntryRow(ENTRYKEY, pics.size());
			for (DynamicObject obj : pics.values()) {
				model.setValue("id", obj.get("id"), i);
				model.setValue("name", obj.getLocaleString(FNAME), i);
				Object url0 = obj.get("furl0");
				// Joining adds exactly one slash: icons/a.png and /icons/a.png both give
				// root/icons/a.png. A blank furl0 leaves url0 empty, so btnok then returns "" and
				// a double-click shows nothing.
				if (StringUtils.isNotBlank(url0)) {
					if (url0.toString().startsWith("/")) {
						model.setValue("url0", rootUrl + url0, i);
					} else {
						model.setValue("url0", rootUrl + "/" + url0, i);
					}
				}
				i++;
			}
			model.endInit();
		}
		// Runs even when nothing was found, so the cleared grid is shown too.
		this.getView().updateView(ENTRYKEY);
	}

	/**
	 * Loads categories whose longnumber starts with the icon root plus a dot, e.g. icons.pc.a but
	 * not icons.pc itself, sorted by name. Rows with a blank number or name are left out. Each
	 * item's id is the category id as text.
	 */
	private List<ListboxItem> getCategoryNodes() {
		List<ListboxItem> nodes = new ArrayList<>();
		String longNumber = getLongNumber();
		QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber + ".%");
		QFilter[] filters = new QFilter[] { longNumberFilter };
		String orderby = "name asc";
		Map<Object, DynamicObject> categories = BusinessDataServiceHelper.loadFromCache("bos_resourcecategory", "*",
				filters, orderby);
		Iterator<DynamicObject> rows = categories.values().iterator();
		while (rows.hasNext()) {
			DynamicObject row = rows.next();
			Object id = row.get("id");
			Object number = row.get("number");
			Object name = row.getString("name");
			if (StringUtils.isNotBlank(number) && StringUtils.isNotBlank(name)) {
				ListboxItem node = new ListboxItem();
				node.setId(id.toString());
				node.setContent(row.getString("name"));
				nodes.add(node);
			}
		}
		return nodes;
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String itemId = getPageCache().get(ICON_PAGE_CACHE_ITEM_ID);
		Search search = (Search) evt.getSource();
		// Only the box keyed btnsearch reloads the grid; blank text shows a prompt and keeps the
		// current rows.
		if (StringUtils.equals(KEY_SEARCH, search.getKey())) {
			String searchText = evt.getText();
			if (StringUtils.isBlank(searchText)) {
				this.getView().showMessage(ResManager.loadKDString("请输入标题或标签",
						"IconSelectorPlugin_0", "bos-designer-plugin", new Object[0]));
			} else {
				showPictureGrid(itemId, searchText);
			}
		}
	}

	/**
	 * Gives icons.mobile for MobileBillFormModel and MobileFormModel whatever isPC says. For other
	 * models it gives icons.pc when isPC is absent or true, and icons.mobile when it is false. The
	 * result is the category longnumber prefix and, with dots turned into slashes, the picture
	 * path prefix.
	 */
	private String getLongNumber() {
		Object modelType = this.getView().getFormShowParameter().getCustomParams().get("modelType");
		Object isPc = this.getView().getFormShowParameter().getCustomParams().get("isPC");
		StringBuilder sb = new StringBuilder();
		sb.append("icons");
		sb.append(".");
		if ("MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType)) {
			sb.append("mobile");
		} else {
			if (isPc == null || (Boolean) isPc) {
				sb.append("pc");
			} else {
				sb.append("mobile");
			}
		}
		return sb.toString();
	}

	@Override
	public void listboxClick(ListboxEvent evt) {
		String itemId = evt.getItemId();

		// Caching the id before loading lets later searches, the editor and closedCallBack work on
		// the category the user picked.
		getPageCache().put(ICON_PAGE_CACHE_ITEM_ID, itemId);

		showPictureGrid(itemId, "");
	}

}
